/*
 * Brings the game data up to date, then hands off to MainActivity. If the game is already running,
 * it forwards at once; otherwise it builds its screen in code and uses GpuProbe to pick a texture
 * variant. It then creates a DataDownloader over the external files dir, and connect fetches the
 * index and manifest and checks the disk on a worker thread. Either everything is present and the
 * game starts, or a ready screen offers a download, which runs begin, download and finish on
 * another worker. The activity is also the downloader's Progress: callbacks arrive off the main
 * thread and post view updates through runOnUiThread, while the volatile cancel flag carries the
 * Cancel button's click to the worker that polls cancelled().
 */
package de.telvavan.client;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Launcher: brings the game data up to date from the patch server, then starts the game.
 */
public class DownloadActivity extends Activity implements DataDownloader.Progress {
    /**
     * The views are built in onCreate and stay null when onCreate forwards straight to a running
     * game, which is why startGame tests statusText before using it.
     */
    private TextView statusText;
    private TextView detailText;
    private ProgressBar bar;
    private CheckBox extrasBox;
    private LinearLayout buttons;

    private DataDownloader downloader;
    private String variant;
    /**
     * Written on the worker thread and read on the main thread only after runOnUiThread posts
     * ready, so each screen sees the plan of the check that led to it.
     */
    private DataDownloader.Manifest manifest;
    private DataDownloader.Plan plan;
    /**
     * Set by the Cancel button on the main thread and read through cancelled() by the downloader
     * on the worker; volatile so the worker sees the click. Cleared at the start of each job and
     * again after a cancel.
     */
    private volatile boolean cancel;
    /**
     * Written by phase() and read by bytes() on the worker; only "verify" changes how progress
     * text is built.
     */
    private volatile String phase = "";

    /**
     * Like Runnable, but may throw IOException so work can show the failure instead of losing it
     * on the thread.
     */
    private interface Job {
        void run() throws IOException;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (MainActivity.sGameRunning) { // the game is up: bring it forward, touch no data
            // Returning here skips every view and the downloader, so nothing below may run in this
            // case.
            startGame();
            return;
        }
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Converts 16 dp to pixels, e.g. 32 px at density 2.0.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        TextView textureText = new TextView(this);
        statusText = new TextView(this);
        detailText = new TextView(this);
        bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // A range of 1000 lets bytes() set the bar in tenths of a percent.
        bar.setMax(1000);
        extrasBox = new CheckBox(this);
        buttons = new LinearLayout(this);
        // Screen order top to bottom: texture set, status, detail, progress bar, extras box,
        // button row.
        for (View view : new View[] {textureText, statusText, detailText, bar, extrasBox, buttons}) root.addView(view);
        setContentView(root);

        File dataDir = getExternalFilesDir(null);
        // getExternalFilesDir gives null when shared storage is unavailable; only Close is offered
        // and no downloader is made, so usable() must not be reached from here.
        if (dataDir == null) {
            screen(getString(R.string.dl_storage_missing), "", R.string.dl_close);
            return;
        }
        // The probed variant decides which texture set's manifest is fetched in connect.
        GpuProbe probe = GpuProbe.parse(GpuProbe.probeRaw());
        Log.i(DataDownloader.TAG, "[android-downloader] gpu " + probe);
        variant = probe.variant();
        textureText.setText(getString(R.string.dl_texture_set, variant));
        downloader = new DataDownloader(dataDir, getString(R.string.app_name) + "/" + packageInfo().versionName);
        // Loads the saved state before any check, so hasUsableData and firstDownloadIncomplete
        // answer from what the last run recorded.
        downloader.loadState();
        connect();
    }

    private void connect() {
        NetworkInfo network = connectivity().getActiveNetworkInfo();
        // No active network gives a trouble screen with Retry, which calls connect again.
        if (network == null || !network.isConnected()) {
            trouble(getString(R.string.dl_offline), true);
            return;
        }
        screen(getString(R.string.dl_connecting), "");
        work(() -> {
            DataDownloader.Index index = downloader.fetchIndex(new URL(getString(R.string.m2_patch_url)));
            // An app older than the index requires cannot be helped by retrying, so the screen
            // gets no Retry button.
            if (index.minAppVersionCode > packageInfo().versionCode) {
                runOnUiThread(() -> trouble(getString(R.string.dl_app_old), false));
                return;
            }
            manifest = downloader.fetchManifest(index, variant);
            // The check compares the disk with the manifest and reports its progress through this
            // activity.
            plan = downloader.check(manifest, this);
            boolean extras = extrasOnDisk();
            // Starts without asking when no base file is missing and the extras are either not on
            // disk or complete. Example: base empty and extras wholly absent gives extras false,
            // so the game starts without offering them, and finish records that no extras are
            // kept.
            if (plan.base.isEmpty() && (!extras || plan.extras.isEmpty())) {
                downloader.finish(manifest, extras);
                runOnUiThread(this::startGame);
            } else {
                runOnUiThread(this::ready);
            }
        });
    }

    /** Part of the extras group is on disk, so an update keeps it unless the user unticks it. */
    private boolean extrasOnDisk() {
        // extrasBytes is what the extras still need and extrasTotal their full size. Example:
        // total 5 and still 5 needed gives false (nothing on disk); no extras at all gives 0 < 0,
        // also false.
        return plan.extrasBytes < plan.extrasTotal;
    }

    private void ready() {
        boolean resume = downloader.firstDownloadIncomplete();
        // An entry with less remaining than its size has a part file from an earlier run, which
        // makes this a resume even when the state file says nothing.
        for (DataDownloader.Entry entry : plan.base) resume |= entry.remaining < entry.size;
        for (DataDownloader.Entry entry : plan.extras) resume |= entry.remaining < entry.size;
        // Resume wins over first install, which wins over update.
        int title = resume ? R.string.dl_ready_resume : plan.firstInstall ? R.string.dl_ready_first : R.string.dl_ready_update;
        // usable() returns 0 without usable data, and screen skips a 0, so Play anyway only
        // appears when there is something to play.
        screen(getString(title), "", resume ? R.string.dl_continue : R.string.dl_start, usable(), R.string.dl_close);
        // screen hid the box; it comes back only when the manifest has extras, ticked if some of
        // them are already on disk.
        if (plan.extrasTotal > 0) {
            extrasBox.setText(getString(R.string.dl_extras, size(plan.extrasTotal)));
            extrasBox.setChecked(extrasOnDisk());
            // Recomputes the size line on each tick, so the total follows the choice.
            extrasBox.setOnCheckedChangeListener((box, checked) -> detailText.setText(readyDetail()));
            extrasBox.setVisibility(View.VISIBLE);
        }
        detailText.setText(readyDetail());
    }

    private String readyDetail() {
        // Extras count only when ticked; e.g. 5 base bytes plus 5 extras bytes show 10 once
        // ticked.
        long bytes = plan.baseBytes + (extrasBox.isChecked() ? plan.extrasBytes : 0);
        StringBuilder text = new StringBuilder(getString(R.string.dl_size, size(bytes)));
        if (connectivity().isActiveNetworkMetered()) text.append("\n\n").append(getString(R.string.dl_metered));
        long free = downloader.dataDir.getUsableSpace();
        // The metered and space warnings are only shown; neither blocks the Start button.
        if (bytes > free) text.append("\n\n").append(getString(R.string.dl_no_space, size(bytes), size(free)));
        return text.toString();
    }

    private void download() {
        // The box's checked state counts only while it is visible, so a manifest without extras
        // never fetches them.
        boolean extras = extrasBox.getVisibility() == View.VISIBLE && extrasBox.isChecked();
        List<DataDownloader.Entry> files = new ArrayList<>(plan.base);
        if (extras) files.addAll(plan.extras);
        screen(getString(R.string.dl_downloading), "", R.string.dl_cancel);
        bar.setVisibility(View.VISIBLE);
        work(() -> {
            // begin comes before the transfer and finish after it. finish gets the extras choice,
            // so extras left unticked are removed from disk.
            downloader.begin(manifest);
            downloader.download(manifest, files, this);
            downloader.finish(manifest, extras);
            runOnUiThread(this::startGame);
        });
    }

    /** Runs a job off the main thread; a cancel returns to the ready screen, any other failure is shown. */
    private void work(Job job) {
        // Clears a cancel left over from an earlier job, which would otherwise stop this one at
        // its first poll.
        cancel = false;
        new Thread(() -> {
            try {
                // The nested try lets a cancel go back to the ready screen, while any IOException,
                // including one from the re-check in the cancel branch, reaches the failure
                // screen.
                try {
                    job.run();
                } catch (DataDownloader.CancelledException e) {
                    // The re-check gets this activity as its Progress, so the flag must be false
                    // before it runs.
                    cancel = false;
                    plan = downloader.check(manifest, this); // the part files left make it a resume
                    runOnUiThread(this::ready);
                }
            } catch (IOException e) {
                Log.w(DataDownloader.TAG, "[android-downloader] failed: " + e);
                // Failures offer Retry, plus Play anyway when the data on disk is usable.
                runOnUiThread(() -> trouble(getString(R.string.dl_failed, e.getMessage()), true));
            }
        }, "m2-download").start();
    }

    private void startGame() {
        // Skipped when onCreate forwarded to a running game before any view existed.
        if (statusText != null) screen(getString(R.string.dl_starting), "");
        // REORDER_TO_FRONT brings an existing MainActivity forward instead of stacking a new one,
        // and finish removes the launcher behind it.
        startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        finish();
    }

    /** A screen that stops the start: Play anyway where usable data is on disk, else the no-data message. */
    private void trouble(String message, boolean retry) {
        int play = usable();
        // Without usable data the detail line explains that, in place of a Play anyway button.
        screen(message, play != 0 ? "" : getString(R.string.dl_no_data), retry ? R.string.dl_retry : 0, play, R.string.dl_close);
    }

    private int usable() {
        return downloader.hasUsableData() ? R.string.dl_play_anyway : 0;
    }

    /** Shows a status, a detail and the given buttons (0 for none); the progress bar and extras hide. */
    private void screen(String status, String detail, int... actions) {
        statusText.setText(status);
        detailText.setText(detail);
        bar.setVisibility(View.GONE);
        extrasBox.setVisibility(View.GONE);
        buttons.removeAllViews();
        for (int action : actions) {
            if (action == 0) continue;
            Button button = new Button(this);
            button.setText(action);
            button.setOnClickListener(view -> act(action));
            buttons.addView(button);
        }
    }

    private void act(int action) {
        // Cancel only raises the flag; the downloader stops when it next polls cancelled(), and
        // work then returns to the ready screen. The last branch serves both Start and Continue.
        if (action == R.string.dl_close) finish();
        else if (action == R.string.dl_retry) connect();
        else if (action == R.string.dl_play_anyway) startGame();
        else if (action == R.string.dl_cancel) cancel = true;
        else download(); // dl_start, dl_continue
    }

    // --- DataDownloader.Progress, called off the main thread -----------------

    @Override
    public void phase(String name) {
        phase = name;
        // The label is chosen on the worker, and only the view changes are posted; any name not
        // listed shows the plain downloading text.
        int text = switch (name) {
            case "verify" -> R.string.dl_verify;
            case "retry" -> R.string.dl_retrying;
            case "resume" -> R.string.dl_resuming;
            default -> R.string.dl_downloading;
        };
        runOnUiThread(() -> {
            statusText.setText(text);
            bar.setVisibility(View.VISIBLE);
        });
    }

    @Override
    public void bytes(long done, long total, String detail) {
        // A total of 0 shows 0 instead of dividing by zero. Example: 250 of 1000 bytes gives 25
        // percent and bar position 250.
        int percent = total > 0 ? (int) (done * 100 / total) : 0;
        // Verifying counts hashed bytes, not download sizes: only the percent is shown then.
        String text = "verify".equals(phase) ? getString(R.string.dl_progress_simple, percent)
                : getString(R.string.dl_progress, size(done), size(total), percent, detail);
        runOnUiThread(() -> {
            // Per-mille to match the bar's maximum of 1000.
            bar.setProgress(total > 0 ? (int) (done * 1000 / total) : 0);
            detailText.setText(text);
        });
    }

    @Override
    public boolean cancelled() {
        // Polled by the downloader on the worker thread.
        return cancel;
    }

    // --- helpers --------------------------------------------------------------

    private String size(long bytes) {
        // Formats a byte count as a short size in the device's locale, e.g. 9 bytes as a small
        // byte figure.
        return Formatter.formatShortFileSize(this, bytes);
    }

    private ConnectivityManager connectivity() {
        return (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    }

    private PackageInfo packageInfo() {
        try {
            // Looks up this app's own package, so the checked exception is rethrown unchecked.
            return getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
