/*
 * Checks AndromoActivity.ActivityHelper.isReachable against a minimal subclass whose parent class
 * names each test sets: the names in the activity_000_classes array count as reachable, and a
 * class name that cannot be found does not.
 */
package com.fenvetor.maryland;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest {

    /** A screen whose parent classes the test names. */
    public static class Child extends AndromoActivity {
        /**
         * Static so that reachable can set it before Robolectric builds the activity; each call
         * overwrites it.
         */
        static String[] parents;

        @Override
        protected void setContentView() {
        }

        @Override
        public String[] getParentClassNamesArray() {
            return parents;
        }
    }

    private boolean reachable(String... parents) {
        Child.parents = parents;
        return new AndromoActivity.ActivityHelper().isReachable(Robolectric.buildActivity(Child.class).get(), "material");
    }

    @Test
    public void theHomeActivityIsAReachableParent() {
        assertTrue(reachable(RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.activity_000_classes)));
    }

    @Test
    public void aParentClassThatDoesNotExistIsNotReachable() {
        assertFalse(reachable("com.fenvetor.maryland.NoSuchHome"));
    }
}
