/*
 * Runs each launcher flow from a fresh DownloadActivity built by Robolectric against a
 * PatchServer. A test waits for a text to appear by idling the main looper while the worker thread
 * runs, clicks buttons found by their label, and then checks files in the app's external files
 * dir, the saved state and the server's request log. The screen is read as the text of every shown
 * TextView, buttons and the extras box included.
 */
package de.telvavan.client;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/** The launcher's flows, each from its start against a local patch server. */
@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest {
    /**
     * The activity stores its data in the same external files dir these tests read.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private PatchServer server;
    private File dataDir;

    @Before
    public void setUp() throws Exception {
        server = new PatchServer();
        dataDir = app.getExternalFilesDir(null);
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void firstInstallLandsVerifiedFilesAndStartsTheGame() throws Exception {
        server.publish("1", "base", "pack/a.pck", "alpha", "base", "b.txt", "beta");
        DownloadActivity activity = start();
        await(activity, text(R.string.dl_ready_first));
        // No native GPU library runs under Robolectric, so the probe falls back to bc.
        assertTrue(shown(activity).contains(text(R.string.dl_texture_set, "bc")));
        // 9 bytes: "alpha" is 5 and "beta" 4.
        assertTrue(shown(activity).contains(text(R.string.dl_size, Formatter.formatShortFileSize(app, 9))));
        click(activity, R.string.dl_start);
        awaitGame(activity);
        assertEquals("alpha", read("pack/a.pck"));
        assertEquals("beta", read("b.txt"));
        // A second downloader reads the state file the activity wrote.
        DataDownloader state = new DataDownloader(dataDir, "");
        state.loadState();
        assertTrue(state.stateComplete());
        assertEquals("1", state.stateVersion());
    }

    @Test
    public void upToDateDataStartsTheGameWithoutHashingOrDownloading() throws Exception {
        install("base", "pack/a.pck", "alpha");
        File file = new File(dataDir, "pack/a.pck");
        long mtime = file.lastModified();
        // Same length and the mtime restored, so the record still matches and the file is never
        // hashed; one download from the install and ALPHA left untouched prove it.
        write("pack/a.pck", "ALPHA"); // same size and mtime: trusted unread
        file.setLastModified(mtime);
        awaitGame(start());
        assertEquals(1, server.downloads().size());
        assertEquals("ALPHA", read("pack/a.pck"));
    }

    @Test
    public void updateFetchesChangedFilesAndRemovesDroppedButNotAdoptedOnes() throws Exception {
        // c.txt matches its entry before the install, so the install downloads only a and b.
        write("c.txt", "gamma"); // on disk before the first install: adopted
        install("base", "pack/a.pck", "alpha", "base", "b.txt", "beta", "base", "c.txt", "gamma");
        assertEquals(2, server.downloads().size());
        // Version 2 changes a and drops b and c: a is the third download, b is removed because it
        // was downloaded, and c stays because it was adopted.
        server.publish("2", "base", "pack/a.pck", "alpha2");
        DownloadActivity activity = start();
        await(activity, text(R.string.dl_ready_update));
        click(activity, R.string.dl_start);
        awaitGame(activity);
        assertEquals(3, server.downloads().size());
        assertEquals("alpha2", read("pack/a.pck"));
        assertFalse(new File(dataDir, "b.txt").exists());
        assertEquals("gamma", read("c.txt"));
    }

    @Test
    public void cancelledDownloadContinuesFromItsPartFileOnTheNextStart() throws Exception {
        // 500,000 bytes, a body large enough to be cut short by the cancel.
        String big = "0123456789".repeat(50_000);
        server.publish("1", "base", "pack/a.pck", big);
        CountDownLatch stall = new CountDownLatch(1);
        // The latch is released only after Cancel is clicked, so the cancel lands while the first
        // request is open.
        server.stall = stall;
        DownloadActivity activity = start();
        await(activity, text(R.string.dl_ready_first));
        click(activity, R.string.dl_start);
        while (server.downloads().isEmpty()) Thread.sleep(10);
        click(activity, R.string.dl_cancel);
        stall.countDown();
        // The part file left behind makes the ready screen a resume.
        await(activity, text(R.string.dl_ready_resume));

        // A new activity instance still finds the part file and offers Continue.
        activity = start(); // as after the process died
        await(activity, text(R.string.dl_ready_resume));
        click(activity, R.string.dl_continue);
        awaitGame(activity);
        // The second request asks for a range from a nonzero offset, so the part file was
        // continued and not restarted.
        assertTrue(server.downloads().get(1).matches(".* bytes=[1-9][0-9]*-"));
        assertEquals(big, read("pack/a.pck"));
    }

    @Test
    public void extrasTickedAreFetchedAndUntickedAreRemoved() throws Exception {
        server.publish("1", "base", "pack/a.pck", "alpha", "extras", "x.pck", "extra");
        DownloadActivity activity = start();
        await(activity, text(R.string.dl_ready_first));
        // The label carries the extras size, 5 bytes of "extra".
        CheckBox extras = find(activity.getWindow().getDecorView(), CheckBox.class, text(R.string.dl_extras, Formatter.formatShortFileSize(app, 5)));
        // Nothing of the extras is on disk at first install, so the box starts unticked.
        assertFalse(extras.isChecked());
        extras.performClick();
        // 10 bytes: 5 base plus 5 extras once ticked.
        assertTrue(shown(activity).contains(text(R.string.dl_size, Formatter.formatShortFileSize(app, 10))));
        click(activity, R.string.dl_start);
        awaitGame(activity);
        assertEquals("extra", read("x.pck"));

        server.publish("2", "base", "pack/a.pck", "alpha2", "extras", "x.pck", "extra");
        activity = start();
        await(activity, text(R.string.dl_ready_update));
        extras = find(activity.getWindow().getDecorView(), CheckBox.class, text(R.string.dl_extras, Formatter.formatShortFileSize(app, 5)));
        assertTrue(extras.isChecked()); // on disk: an update keeps them unless unticked
        // Unticking before Start makes finish remove x.pck.
        extras.performClick();
        click(activity, R.string.dl_start);
        awaitGame(activity);
        assertFalse(new File(dataDir, "x.pck").exists());
    }

    @Test
    public void offlineWithoutDataShowsNoDataAndRetries() throws Exception {
        server.publish("1", "base", "pack/a.pck", "alpha");
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // A null active network makes the activity show the offline screen.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        DownloadActivity activity = start();
        await(activity, text(R.string.dl_offline));
        assertTrue(shown(activity).contains(text(R.string.dl_no_data)));
        // With no data on disk there is no Play anyway button.
        assertFalse(shown(activity).contains(text(R.string.dl_play_anyway)));
        // The network is restored before Retry so connect gets through.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        click(activity, R.string.dl_retry);
        await(activity, text(R.string.dl_ready_first));
    }

    @Test
    public void brokenServerCopyIsFetchedOnceMoreThenReportedWithPlayAnyway() throws Exception {
        install("base", "pack/a.pck", "alpha");
        server.publish("2", "base", "pack/a.pck", "alpha2");
        // Serves wrong content of the same length under version 2's hash.
        server.files.put("/bc/files/" + PatchServer.sha("alpha2".getBytes(UTF_8)), "ALPHA2".getBytes(UTF_8));
        DownloadActivity activity = start();
        await(activity, text(R.string.dl_ready_update));
        click(activity, R.string.dl_start);
        await(activity, text(R.string.dl_failed, "hash mismatch for pack/a.pck (server copy is broken)"));
        // One download from the install and two tries of the broken file: it is fetched once more
        // after the mismatch, then reported.
        assertEquals(3, server.downloads().size());
        // No part file is left after the failure.
        assertEquals(0, new File(dataDir, "pack").list((dir, name) -> name.endsWith(".part")).length);
        assertTrue(shown(activity).contains(text(R.string.dl_retry)));
        // Version 1 data is still usable, so Play anyway starts the game on it unchanged.
        click(activity, R.string.dl_play_anyway);
        awaitGame(activity);
        assertEquals("alpha", read("pack/a.pck"));
    }

    @Test
    public void appOlderThanTheIndexAsksForAnUpdate() throws Exception {
        server.publish("1", "base", "pack/a.pck", "alpha");
        // Requires a versionCode of 2 in the index, above the test app's.
        server.minAppVersionCode = 2;
        DownloadActivity activity = start();
        await(activity, text(R.string.dl_app_old));
        assertTrue(shown(activity).contains(text(R.string.dl_no_data)));
        // Retry is not offered for an app that is too old.
        assertFalse(shown(activity).contains(text(R.string.dl_retry)));
    }

    @Test
    public void readyScreenWarnsOfMeteredNetworkAndMissingSpace() throws Exception {
        server.publish("1", "base", "pack/a.pck", "alpha");
        // 2^50 bytes put into the manifest as a.pck's size, more than any free space.
        long huge = 1L << 50;
        server.put(PatchServer.MANIFEST, server.get(PatchServer.MANIFEST).replace("\"size\":5", "\"size\":" + huge));
        DownloadActivity activity = start();
        await(activity, text(R.string.dl_ready_first));
        assertTrue(shown(activity).contains(text(R.string.dl_metered))); // Robolectric's default network is mobile
        assertTrue(shown(activity).contains(text(R.string.dl_no_space, Formatter.formatShortFileSize(app, huge),
                Formatter.formatShortFileSize(app, dataDir.getUsableSpace())).split(",")[0]));
    }

    @Test
    public void missingExternalStorageSaysSo() {
        // Makes getExternalFilesDir yield null, so the activity stops at the storage message.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);
        DownloadActivity activity = start();
        assertTrue(shown(activity).contains(text(R.string.dl_storage_missing)));
        assertTrue(shown(activity).contains(text(R.string.dl_close)));
    }

    @Test
    public void runningGameIsBroughtForwardTouchingNoData() {
        // A live MainActivity sets sGameRunning.
        ActivityController<MainActivity> game = Robolectric.buildActivity(MainActivity.class).setup();
        DownloadActivity activity = start();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        assertTrue(activity.isFinishing());
        // No request reached the server and no state file was written.
        assertTrue(server.requests.isEmpty());
        assertFalse(new File(dataDir, DataDownloader.STATE_FILE).exists());
        // Destroying the game clears the flag, so later tests see it unset.
        game.destroy();
    }

    // --- helpers --------------------------------------------------------------

    private DownloadActivity start() {
        // setup runs the activity through create, start and resume.
        return Robolectric.buildActivity(DownloadActivity.class).setup().get();
    }

    /** Publishes version 1 of the given triples and plays a first install through to the game. */
    private void install(String... entries) throws Exception {
        server.publish("1", entries);
        DownloadActivity activity = start();
        await(activity, text(R.string.dl_ready_first));
        click(activity, R.string.dl_start);
        awaitGame(activity);
    }

    private void awaitGame(DownloadActivity activity) throws InterruptedException {
        // Waits for the starting text, then checks that MainActivity was the activity started.
        await(activity, text(R.string.dl_starting));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /** Runs the main looper until the text is on screen. */
    private static void await(DownloadActivity activity, String text) throws InterruptedException {
        // Gives up after 20 seconds. Idling the main looper runs the tasks the worker posted
        // through runOnUiThread.
        long end = System.currentTimeMillis() + 20000;
        while (!shown(activity).contains(text)) {
            if (System.currentTimeMillis() > end) fail("not shown: " + text + "\non screen:\n" + shown(activity));
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private String text(int id, Object... args) {
        return app.getString(id, args);
    }

    private static String shown(DownloadActivity activity) {
        StringBuilder all = new StringBuilder();
        collect(activity.getWindow().getDecorView(), all);
        return all.toString();
    }

    private static void collect(View view, StringBuilder all) {
        // isShown leaves out GONE views such as a hidden bar or extras box.
        if (view instanceof TextView && view.isShown()) all.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), all);
    }

    private static <T extends TextView> T find(View view, Class<T> type, String label) {
        // contentEquals compares the label with the view's CharSequence text.
        if (type.isInstance(view) && view.isShown() && label.contentEquals(((TextView) view).getText())) return type.cast(view);
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type, label);
                if (found != null) return found;
            }
        return null;
    }

    private void click(DownloadActivity activity, int label) {
        Button button = find(activity.getWindow().getDecorView(), Button.class, text(label));
        // On a miss, fails with the whole screen text to show what was there.
        if (button == null) fail("no button " + text(label) + "\non screen:\n" + shown(activity));
        button.performClick();
    }

    private String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(dataDir, path).toPath()), UTF_8);
    }

    private void write(String path, String content) throws Exception {
        // Does not create parent directories, so the parent must already exist.
        Files.write(new File(dataDir, path).toPath(), content.getBytes(UTF_8));
    }
}
