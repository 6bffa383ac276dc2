/*
 * Extends the SDL activity to keep a static volatile flag true from before its creation until
 * after its teardown finishes.
 */
package de.telvavan.client;

import android.os.Bundle;

import org.libsdl.app.SDLActivity;

public class MainActivity extends SDLActivity {
    /**
     * True while the game Activity is alive.
     */
    static volatile boolean sGameRunning;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the flag already reads true while SDL starts up.
        sGameRunning = true;
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        sGameRunning = false;
    }
}
