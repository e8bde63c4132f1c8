/*
 * STREAM is the only constant, so every station uses it.
 */
package com.fenvetor.maryland;

/** How a station screen plays its tracks. */
public enum PlayerType {
    STREAM
}
