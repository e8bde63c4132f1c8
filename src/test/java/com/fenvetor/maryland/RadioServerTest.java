/*
 * Exercises RadioServer itself over real HTTP. While one client holds the stream open, the status
 * page must count it. The feed's enclosure elements must match the server's episode list in order,
 * and each enclosure URL must download to exactly that episode's bytes.
 */
package com.fenvetor.maryland;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import javax.xml.parsers.DocumentBuilderFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import stubs.RadioServer;

public class RadioServerTest {
    private RadioServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        server = RadioServer.start(0);
        base = "http://localhost:" + server.getPort();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void statusCountsAStreamClientAndFeedListsEveryEpisode() throws Exception {
        try (InputStream stream = new URL(base + "/stream/radio131060").openStream()) {
            // Reading the first byte (expected 0xFF) makes the stream connection live before the
            // status page is fetched inside the same try block.
            assertEquals(0xFF, stream.read());
            String body = new String(new URL(base + "/7.html").openStream().readAllBytes(), StandardCharsets.UTF_8);
            // The text after "<body>" is a comma-separated list whose first field must be "1", the
            // one stream client this try block holds open.
            assertEquals("1", body.substring(body.indexOf("<body>") + 6).split(",")[0]);
        }

        NodeList enclosures = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(base + "/feed/radio131060.xml").getElementsByTagName("enclosure");
        assertEquals(server.getEpisodes().size(), enclosures.getLength());
        for (int i = 0; i < enclosures.getLength(); i++) {
            Element enclosure = (Element) enclosures.item(i);
            RadioServer.Episode episode = server.getEpisodes().get(i);
            assertEquals(base + "/episodes/" + episode.file, enclosure.getAttribute("url"));
            // The length attribute must equal the episode's byte count, and fetching the url
            // attribute must return those exact bytes.
            assertEquals(String.valueOf(episode.data.length), enclosure.getAttribute("length"));
            assertArrayEquals(episode.data, new URL(enclosure.getAttribute("url")).openStream().readAllBytes());
        }
    }
}
