package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for SDL's Java glue, which loads and runs the native game; neither is in this repo.
 * Only what MainActivity calls: the lifecycle passes straight through to Activity.
 */
public class SDLActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
