package org.libsdl.app;

import android.app.Activity;

/**
 * Stand-in for SDL's Java glue, which loads and runs the native game; neither is in this repo.
 * MainActivity's onCreate and onDestroy reach Activity's own lifecycle through it.
 */
public class SDLActivity extends Activity {
}
