/*
 * Checks that MainActivity.sGameRunning holds while a game activity built by Robolectric lives and
 * clears once it is paused, stopped and destroyed. DownloadActivity relies on this flag to forward
 * to a running game.
 */
package de.telvavan.client;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void gameRunningHoldsWhileTheGameScreenLives() {
        ActivityController<MainActivity> game = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(MainActivity.sGameRunning);
        game.pause().stop().destroy();
        assertFalse(MainActivity.sGameRunning);
    }
}
