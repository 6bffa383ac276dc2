/*
 * Keeps a local data directory in step with a remote index and manifest: fetchIndex and
 * fetchManifest load and validate the JSON, check compares disk against the manifest and returns a
 * Plan of needed entries, download streams them into .part files and renames each one after its
 * SHA-256 matches, and finish prunes leftovers. All methods share one JSON state object persisted
 * as STATE_FILE, holding per-file size, mtime and hash records plus the complete, version and
 * target_version markers. loadState must run before any other state method, because files() and
 * the writers dereference state without a null check. The expected sequence is loadState,
 * fetchIndex, fetchManifest, check, begin, download for each group wanted, then finish.
 */
package de.telvavan.client;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Streaming, resumable, hash-verifying downloader for the split data.
 *
 *   index.json      (kind m2-android-index: variants + where manifests live)
 *   manifest.json   (kind m2-android-manifest: files + size + sha256 + group)
 *   files/<sha256>  (content addressed, unless an entry names its own url)
 *
 * Downloads land in .part files next to their target, are verified against the
 * manifest sha256 before they are renamed into place, and every completed file is
 * recorded in a small local state file together with its size and mtime. On the
 * next start a file is only re-hashed when that state says it changed.
 */
final class DataDownloader {
    static final String TAG = "M2DL";
    static final String STATE_FILE = ".m2_download_state.json";
    /**
     * Index, manifest and state file must all carry this format number; loadState discards a state
     * file with any other value.
     */
    static final int FORMAT = 1;

    private static final int CONNECT_MS = 8000;
    private static final int READ_MS = 30000;
    /**
     * Failed requests allowed per download attempt of one entry before the error is passed on.
     */
    private static final int NET_RETRIES = 5;
    /**
     * Size cap of 16 MiB for index, manifest and state bodies read through readAll.
     */
    private static final int MAX_JSON = 16 << 20;

    /**
     * Callback for the caller; cancelled() is polled at every buffer of hashing or downloading and
     * during backoff sleeps, and a true result ends the work with CancelledException.
     */
    interface Progress {
        /** Byte progress summed over the current pass; total is the bytes of the whole pass. */
        void bytes(long done, long total, String detail);

        /** "verify", "download", "retry" or "resume". */
        void phase(String name);

        boolean cancelled();
    }

    /**
     * Extends IOException so it travels through the IOException signatures; downloadEntry rethrows
     * it before its generic retry handler so a cancel is never retried.
     */
    static final class CancelledException extends IOException {
        CancelledException() {
            super("cancelled");
        }
    }

    /**
     * Parsed index.json; variants maps a variant name to an object with a relative "manifest" URL
     * and an optional "sha256", and url is the base those URLs are resolved against.
     */
    static final class Index {
        String version;
        long minAppVersionCode;
        JSONObject variants;
        URL url;
    }

    /**
     * Parsed manifest; url is the base for entries that name their own url, filesUrl the base for
     * content-addressed ones.
     */
    static final class Manifest {
        String version;
        String variant;
        URL url;
        URL filesUrl;
        final List<Entry> files = new ArrayList<>();
    }

    /**
     * One manifest file: path is relative to dataDir and passed safePath, sha256 is lowercase with
     * 64 characters, group defaults to "base", and seed is set only by mode "seed".
     */
    static final class Entry {
        String path;
        long size;
        String sha256;
        String group;
        boolean seed;
        String url; // relative to the manifest; empty = filesUrl + sha256
        long remaining; // bytes still to download (plan only)
    }

    /** What would be downloaded for which group (base or extras). */
    static final class Plan {
        final List<Entry> base = new ArrayList<>();
        final List<Entry> extras = new ArrayList<>();
        /**
         * Sums remaining, not size, so partly downloaded files count only their missing bytes.
         */
        long baseBytes;
        long extrasBytes;
        long extrasTotal; // size of the whole extras group of the manifest
        /**
         * Count of all manifest entries, including those accepted without hashing.
         */
        int checkedFiles;
        long hashedBytes; // bytes re-hashed across all groups
        boolean firstInstall;
    }

    final File dataDir;
    private final String userAgent;
    /**
     * Parsed state file; null until loadState runs, and replaced wholesale on each loadState call.
     */
    private JSONObject state;

    DataDownloader(File dataDir, String userAgent) {
        this.dataDir = dataDir;
        this.userAgent = userAgent;
    }

    // --- state --------------------------------------------------------------

    void loadState() {
        // Reset first so that an unreadable file or one with a foreign format both fall through to
        // a fresh state below.
        state = null;
        File file = new File(dataDir, STATE_FILE);
        if (file.isFile()) {
            try {
                JSONObject parsed = new JSONObject(new String(readAll(new FileInputStream(file), MAX_JSON), StandardCharsets.UTF_8));
                if (parsed.optInt("format") == FORMAT) state = parsed;
            } catch (IOException | JSONException e) {
                Log.w(TAG, "[android-downloader] state unreadable, starting over: " + e);
            }
        }
        // A fresh state has no "version", so stateKnown is false and check treats the next run as
        // a first install.
        if (state == null) {
            state = new JSONObject();
            try {
                state.put("format", FORMAT);
                state.put("complete", false);
                state.put("files", new JSONObject());
            } catch (JSONException ignored) {
            }
        }
    }

    boolean stateComplete() {
        return state != null && state.optBoolean("complete");
    }

    /**
     * Empty when no finish has recorded a version yet.
     */
    String stateVersion() {
        return state == null ? "" : state.optString("version");
    }

    boolean stateKnown() {
        // "version" is only written by finish, so this turns true once any download completed.
        return state != null && state.has("version");
    }

    /** A previous download started a version but did not finish downloading. */
    boolean firstDownloadIncomplete() {
        // begin writes target_version and finish removes it; having it without a version means the
        // first download was started but never finished.
        return state != null && !stateKnown() && state.has("target_version");
    }

    /** True for a complete or known state, or when pack archives are present without one. */
    boolean hasUsableData() {
        // The order matters: a finished state wins, an aborted first download rules out adopting
        // pack files, and only then are .pck archives in dataDir/pack taken as an existing
        // install.
        if (stateComplete() || stateKnown()) return true;
        if (firstDownloadIncomplete()) return false; // aborted download: start over
        File[] packs = new File(dataDir, "pack").listFiles((d, name) -> name.endsWith(".pck"));
        // listFiles returns null when the pack directory does not exist, which counts as no usable
        // data.
        return packs != null && packs.length > 0; // adopted seed install
    }

    private JSONObject files() {
        // Recreates the map when it is missing or not an object, so callers always get a live map
        // stored in state.
        JSONObject files = state.optJSONObject("files");
        if (files == null) {
            files = new JSONObject();
            try {
                state.put("files", files);
            } catch (JSONException ignored) {
            }
        }
        return files;
    }

    private void record(Entry entry, File file, boolean adopted) throws IOException {
        // Stores the file's actual length and mtime at recording time; check later skips hashing
        // only while both still match, and the adopted flag keeps finish from deleting the file.
        try {
            JSONObject record = new JSONObject();
            record.put("sha256", entry.sha256);
            record.put("size", file.length());
            record.put("mtime", file.lastModified());
            if (adopted) record.put("adopted", true);
            files().put(entry.path, record);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    void saveState() throws IOException {
        // Written to a temp file, synced, then renamed over the old one, so a crash while writing
        // leaves the previous state file in place.
        File file = new File(dataDir, STATE_FILE);
        File tmp = new File(dataDir, STATE_FILE + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(state.toString().getBytes(StandardCharsets.UTF_8));
            out.getFD().sync();
        }
        moveReplace(tmp, file);
    }

    // --- network --------------------------------------------------------------

    private HttpURLConnection open(URL url, boolean noCache) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(CONNECT_MS);
        connection.setReadTimeout(READ_MS);
        // Index and manifest are also sent Cache-Control no-cache when noCache is set; part
        // downloads leave that header off.
        connection.setUseCaches(false);
        connection.setInstanceFollowRedirects(true);
        connection.setRequestProperty("User-Agent", userAgent);
        // Identity encoding keeps byte counts and Range offsets in raw file bytes rather than
        // compressed stream bytes.
        connection.setRequestProperty("Accept-Encoding", "identity");
        if (noCache) connection.setRequestProperty("Cache-Control", "no-cache");
        return connection;
    }

    private byte[] fetchSmall(URL url) throws IOException {
        HttpURLConnection connection = open(url, true);
        try {
            int code = connection.getResponseCode();
            // Any status other than 200, redirects aside since they are followed, becomes an
            // HttpException carrying the code.
            if (code != 200) throw new HttpException(code, url.toString());
            return readAll(connection.getInputStream(), MAX_JSON);
        } finally {
            connection.disconnect();
        }
    }

    Index fetchIndex(URL base) throws IOException {
        Index index = new Index();
        // Resolved relative to base, so a base path ending in "/data/" gives
        // ".../data/index.json", while one without the trailing slash replaces its last segment.
        index.url = new URL(base, "index.json");
        try {
            JSONObject json = new JSONObject(new String(fetchSmall(index.url), StandardCharsets.UTF_8));
            // Both the format number and the kind string must match, so a manifest served in place
            // of the index is rejected here.
            if (json.optInt("format") != FORMAT || !"m2-android-index".equals(json.optString("kind")))
                throw new IOException("unsupported index format " + json.optInt("format"));
            index.version = json.getString("version");
            // A missing minimum app version reads as 0.
            index.minAppVersionCode = json.optLong("min_app_version_code", 0);
            index.variants = json.getJSONObject("variants");
            return index;
        } catch (JSONException e) {
            throw new IOException("bad index.json: " + e.getMessage());
        }
    }

    Manifest fetchManifest(Index index, String variant) throws IOException {
        try {
            // An unknown variant throws JSONException here, reported as "bad manifest".
            JSONObject variantInfo = index.variants.getJSONObject(variant);
            Manifest manifest = new Manifest();
            manifest.url = new URL(index.url, variantInfo.getString("manifest"));
            byte[] bytes = fetchSmall(manifest.url);
            // The hash is optional; when the index gives one, the raw manifest bytes are compared
            // before parsing, catching a manifest replaced after the index was read.
            String expected = variantInfo.optString("sha256");
            if (!expected.isEmpty() && !expected.equals(hex(sha256().digest(bytes))))
                throw new IOException("manifest " + manifest.url + " does not match the index (upload in progress?)");
            JSONObject json = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            if (json.optInt("format") != FORMAT || !"m2-android-manifest".equals(json.optString("kind")))
                throw new IOException("unsupported manifest format " + json.optInt("format"));
            manifest.version = json.getString("version");
            manifest.variant = json.optString("variant", variant);
            // Without files_url the content-addressed files live in "files/" next to the manifest.
            manifest.filesUrl = new URL(manifest.url, json.optString("files_url", "files/"));
            JSONArray files = json.getJSONArray("files");
            for (int i = 0; i < files.length(); i++) {
                JSONObject element = files.getJSONObject(i);
                Entry entry = new Entry();
                entry.path = element.getString("path");
                entry.size = element.getLong("size");
                // Lowercased so it compares equal to hex(), which only emits lowercase digits.
                entry.sha256 = element.getString("sha256").toLowerCase();
                entry.group = element.optString("group", "base");
                // Any mode other than "seed", including a missing one, means the file is replaced.
                entry.seed = "seed".equals(element.optString("mode", "replace"));
                entry.url = element.optString("url", "");
                // One bad entry rejects the whole manifest rather than skipping that file.
                if (!safePath(entry.path) || entry.sha256.length() != 64)
                    throw new IOException("bad manifest entry " + entry.path);
                manifest.files.add(entry);
            }
            return manifest;
        } catch (JSONException e) {
            throw new IOException("bad manifest: " + e.getMessage());
        }
    }

    // --- check ---------------------------------------------------------------

    private File target(Entry entry) {
        return new File(dataDir, entry.path);
    }

    private File part(Entry entry) {
        File target = target(entry);
        // The hash prefix ties the part to one content version: "a.pck" with a hash starting
        // "0123456789abcdef" gives "a.pck.0123456789abcdef.part", so a new hash for the same path
        // never resumes old bytes, and finish later removes the orphan.
        return new File(target.getParentFile(), target.getName() + "." + entry.sha256.substring(0, 16) + ".part");
    }

    /** Compares disk to the manifest: every file is either accepted via state or hashed and recorded. */
    Plan check(Manifest manifest, Progress progress) throws IOException {
        Plan plan = new Plan();
        // A state without "version" marks this run as the first install.
        plan.firstInstall = !stateKnown();
        JSONObject recorded = files();
        List<Entry> toHash = new ArrayList<>();
        long totalHash = 0;
        for (Entry entry : manifest.files) {
            // Counts every extras entry, needed or not, so callers know the full size of that
            // group.
            if ("extras".equals(entry.group)) plan.extrasTotal += entry.size;
            File file = target(entry);
            boolean have;
            // Seed files are accepted on presence alone, at any size or content, and are never
            // hashed.
            if (entry.seed) {
                have = file.isFile();
            } else if (!file.isFile() || file.length() != entry.size) {
                have = false;
            } else {
                JSONObject record = recorded.optJSONObject(entry.path);
                // Both recorded size and mtime must equal the file's current values; any change
                // sends the file to the hashing pass.
                if (record != null && record.optLong("size") == file.length() && record.optLong("mtime") == file.lastModified()) {
                    // unchanged since the record was taken; its checksum only counts
                    // when it matches what the manifest wants
                    have = entry.sha256.equals(record.optString("sha256"));
                } else {
                    toHash.add(entry);
                    totalHash += entry.size;
                    // Hashing is deferred to the second pass so totalHash is known and progress
                    // can report a whole-pass total.
                    continue;
                }
            }
            if (!have) addNeed(plan, entry);
        }
        long hashed = 0;
        for (Entry entry : toHash) {
            if (progress.cancelled()) throw new CancelledException();
            progress.phase("verify");
            File file = target(entry);
            MessageDigest digest = sha256();
            // Copies into effectively final locals for the lambda, which turns per-file offsets
            // into pass-wide progress.
            long base = hashed;
            long total = totalHash;
            // Hashes file.length() bytes, which equals entry.size because the first pass only
            // defers files of that size.
            hashFile(file, file.length(), digest, done -> progress.bytes(base + done, total, entry.path), progress);
            hashed += entry.size;
            plan.hashedBytes += entry.size;
            if (hex(digest.digest()).equals(entry.sha256)) {
                JSONObject record = recorded.optJSONObject(entry.path);
                // files found without a record, or already adopted, stay marked as adopted
                record(entry, file, record == null || record.optBoolean("adopted"));
            } else {
                Log.i(TAG, "[android-downloader] " + entry.path + " differs from the manifest, will download");
                // A mismatch leaves any old record untouched; the file is queued and downloading
                // it replaces the record.
                addNeed(plan, entry);
            }
        }
        plan.checkedFiles = manifest.files.size();
        // Saves only when hashing ran, since only that pass writes new records.
        if (!toHash.isEmpty()) saveState();
        return plan;
    }

    private void addNeed(Plan plan, Entry entry) {
        File partFile = part(entry);
        // Resume is capped at the entry size: with size 1000 a 400-byte part leaves 600 to fetch,
        // a 1200-byte part gives 0, and downloadEntry later deletes that oversized part.
        long resume = partFile.isFile() ? Math.min(partFile.length(), entry.size) : 0;
        entry.remaining = entry.size - resume;
        if ("extras".equals(entry.group)) {
            plan.extras.add(entry);
            plan.extrasBytes += entry.remaining;
        } else {
            plan.base.add(entry);
            plan.baseBytes += entry.remaining;
        }
    }

    // --- download -------------------------------------------------------------

    void begin(Manifest manifest) throws IOException {
        try {
            // Marks the state incomplete and saves it before any byte is fetched, so an
            // interrupted run is detectable on the next start.
            state.put("complete", false);
            state.put("target_version", manifest.version);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        saveState();
    }

    /** Downloads files in order; progress bytes are summed over the list. */
    void download(Manifest manifest, List<Entry> files, Progress progress) throws IOException {
        long grandTotal = 0;
        // Uses full sizes, not remaining, because downloadEntry reports resumed bytes too while
        // re-hashing the existing part.
        for (Entry entry : files) grandTotal += entry.size;
        long finished = 0;
        for (Entry entry : files) {
            if (progress.cancelled()) throw new CancelledException();
            long base = finished;
            long total = grandTotal;
            downloadEntry(manifest, entry, done -> progress.bytes(base + done, total, entry.path), progress);
            finished += entry.size;
            // Saved after each entry so completed files keep their records if a later entry fails
            // or is cancelled.
            saveState();
        }
    }

    /**
     * Receives the absolute byte offset within the current entry, not a delta.
     */
    private interface Counter {
        void at(long done);
    }

    /**
     * The outer loop allows one full re-download after a hash mismatch, and the inner loop retries
     * network failures with backoff; the digest must cover every byte in the part file, so each
     * resume re-hashes what is already there.
     */
    private void downloadEntry(Manifest manifest, Entry entry, Counter bytes, Progress progress) throws IOException {
        File target = target(entry);
        File parent = target.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) throw new IOException("cannot create " + parent);
        File partFile = part(entry);
        // An empty url means the content-addressed location filesUrl plus the hash; otherwise the
        // url is resolved against the manifest.
        URL url = entry.url.isEmpty() ? new URL(manifest.filesUrl, entry.sha256) : new URL(manifest.url, entry.url);
        for (int attempt = 0; ; attempt++) {
            MessageDigest digest = sha256();
            long resume = partFile.isFile() ? partFile.length() : 0;
            // A part longer than the entry cannot be a prefix of it and is discarded.
            if (resume > entry.size) {
                partFile.delete();
                resume = 0;
            }
            if (resume > 0) {
                progress.phase("resume");
                // Re-hashing the existing bytes rebuilds the digest state that an appended
                // download continues from.
                hashFile(partFile, resume, digest, bytes::at, progress);
                Log.i(TAG, "[android-downloader] resume " + entry.path + " at " + resume + " of " + entry.size);
            }
            // Counts failures within this attempt only; it starts again at 0 after a hash
            // mismatch.
            int retry = 0;
            while (resume < entry.size) {
                try {
                    progress.phase("download");
                    resume = fetchInto(url, partFile, resume, entry.size, digest, bytes, progress);
                } catch (CancelledException e) {
                    throw e;
                } catch (IOException e) {
                    if (progress.cancelled())
                        throw new CancelledException();
                    // A missing file will not appear by retrying, so 404 ends the entry at once.
                    if (e instanceof HttpException && ((HttpException) e).code == 404) throw e; // not transient
                    retry++;
                    if (retry > NET_RETRIES) throw e;
                    // Doubling backoff capped at 30 s: retries 1 to 5 wait 2, 4, 8, 16 and 30
                    // seconds, and a sixth failure throws.
                    long wait = Math.min(30000L, 1000L << retry);
                    Log.w(TAG, "[android-downloader] " + entry.path + ": " + e + ", retry " + retry + " in " + wait + " ms");
                    progress.phase("retry");
                    sleep(wait, progress);
                    digest.reset();
                    // fetchInto may have appended bytes before failing, so the part file length is
                    // re-read and its contents re-hashed into a reset digest.
                    resume = partFile.isFile() ? Math.min(partFile.length(), entry.size) : 0;
                    if (resume > 0) hashFile(partFile, resume, digest, bytes::at, progress);
                }
            }
            String actual = hex(digest.digest());
            // The rename happens only after the full hash matches, so the target path never holds
            // unverified content.
            if (actual.equals(entry.sha256)) {
                moveReplace(partFile, target);
                record(entry, target, entry.seed); // seed files are recorded as adopted
                return;
            }
            partFile.delete(); // broken server copy must never survive into the next start
            Log.w(TAG, "[android-downloader] " + entry.path + ": sha256 " + actual + " != " + entry.sha256 + ", downloading again");
            // The first mismatch retries from zero because the part was deleted; a second one
            // throws, so an entry is fully downloaded at most twice.
            if (attempt >= 1) throw new IOException("hash mismatch for " + entry.path + " (server copy is broken)");
        }
    }

    /** Appends from offset to the part file and returns the new size; a connection closed early throws. */
    private long fetchInto(URL url, File partFile, long offset, long size, MessageDigest digest, Counter bytes, Progress progress) throws IOException {
        HttpURLConnection connection = open(url, false);
        try {
            // An open-ended range asks for everything from the current part length to the end.
            if (offset > 0) connection.setRequestProperty("Range", "bytes=" + offset + "-");
            int code = connection.getResponseCode();
            boolean append;
            if (code == 206) {
                String range = connection.getHeaderField("Content-Range");
                // The partial response must start exactly at the requested offset, for example
                // "bytes 4096-" for offset 4096, or appending would corrupt the file.
                if (range == null || !range.startsWith("bytes " + offset + "-"))
                    throw new IOException("unexpected Content-Range " + range);
                append = true;
            } else if (code == 200) {
                if (offset > 0) Log.i(TAG, "[android-downloader] server ignored Range, restarting " + partFile.getName());
                offset = 0;
                digest.reset();
                append = false;
                bytes.at(0);
            } else {
                // Other codes, such as 416, surface as HttpException and are retried by the caller
                // unless 404.
                throw new HttpException(code, url.toString());
            }
            byte[] buffer = new byte[256 << 10];
            try (InputStream in = connection.getInputStream();
                 FileOutputStream file = new FileOutputStream(partFile, append);
                 BufferedOutputStream out = new BufferedOutputStream(file, 1 << 20)) {
                int read;
                while ((read = in.read(buffer)) > 0) {
                    offset += read;
                    // Checked before writing, so excess bytes never reach the part file.
                    if (offset > size) throw new IOException("server sent more than " + size + " bytes");
                    out.write(buffer, 0, read);
                    digest.update(buffer, 0, read);
                    bytes.at(offset);
                    // On cancel the received bytes are flushed and synced so the next run can
                    // resume from them.
                    if (progress.cancelled()) {
                        out.flush();
                        file.getFD().sync();
                        throw new CancelledException();
                    }
                }
                out.flush();
                file.getFD().sync();
            }
            // A body that ends early throws, and the caller retries with a Range starting at the
            // new part length.
            if (offset < size) throw new IOException("connection closed at " + offset + " of " + size);
            return offset;
        } finally {
            connection.disconnect();
        }
    }

    /** Deletes recorded files the manifest no longer names and stale part files, then marks the state complete. */
    void finish(Manifest manifest, boolean extras) throws IOException {
        // Only entries of the selected groups are kept, so with extras false the recorded extras
        // files count as stale and are deleted.
        Set<String> keepFiles = new HashSet<>();
        Set<String> keepParts = new HashSet<>();
        Set<File> dirs = new HashSet<>();
        for (Entry entry : manifest.files) {
            if ("extras".equals(entry.group) && !extras) continue;
            keepFiles.add(entry.path);
            keepParts.add(part(entry).getName());
            dirs.add(target(entry).getParentFile());
        }
        JSONObject recorded = files();
        List<String> stale = new ArrayList<>();
        for (Iterator<String> iterator = recorded.keys(); iterator.hasNext(); ) {
            String path = iterator.next();
            if (!keepFiles.contains(path)) stale.add(path);
        }
        for (String path : stale) {
            JSONObject record = recorded.optJSONObject(path);
            // Adopted files and unsafe paths are dropped from the record but left on disk.
            if (record != null && !record.optBoolean("adopted") && safePath(path)) {
                File file = new File(dataDir, path);
                if (file.isFile() && file.delete())
                    Log.i(TAG, "[android-downloader] removed " + path + " (no longer in the manifest)");
            }
            recorded.remove(path);
        }
        // Only directories holding a kept entry are scanned, and any .part there not belonging to
        // a kept entry is removed.
        for (File dir : dirs) {
            File[] staleParts = dir.listFiles((d, n) -> n.endsWith(".part") && !keepParts.contains(n));
            if (staleParts == null) continue;
            for (File stalePart : staleParts)
                if (stalePart.delete()) Log.i(TAG, "[android-downloader] removed stale " + stalePart.getName());
        }
        try {
            // Sets the finished markers and removes target_version, so firstDownloadIncomplete
            // turns false and stateKnown true.
            state.put("complete", true);
            state.put("version", manifest.version);
            state.put("variant", manifest.variant);
            state.put("extras", extras);
            state.remove("target_version");
        } catch (JSONException e) {
            throw new IOException(e);
        }
        saveState();
    }

    private static final int HASH_CHUNK = 1 << 20;

    /** Running hash of the first length bytes of a file. */
    private static void hashFile(File file, long length, MessageDigest digest, Counter bytes, Progress progress) throws IOException {
        byte[] buffer = new byte[HASH_CHUNK];
        long done = 0;
        try (FileInputStream in = new FileInputStream(file)) {
            int read;
            while (done < length) {
                // Reads exactly length bytes; for a resume this is the part file's prefix, not
                // necessarily the whole file.
                int want = (int) Math.min(buffer.length, length - done);
                // A file that shrank below length after its size was read ends here as an
                // IOException.
                if ((read = in.read(buffer, 0, want)) <= 0) throw new IOException("short read in " + file);
                digest.update(buffer, 0, read);
                bytes.at(done += read);
                if (progress.cancelled()) throw new CancelledException();
            }
        }
    }

    private static void sleep(long millis, Progress progress) throws CancelledException {
        long deadline = System.currentTimeMillis() + millis;
        // Sleeps in 200 ms steps so a cancel is noticed within about that time; an interrupt is
        // treated as a cancel.
        while (System.currentTimeMillis() < deadline) {
            if (progress.cancelled()) throw new CancelledException();
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                throw new CancelledException();
            }
        }
    }

    // --- helpers --------------------------------------------------------------

    /** Rename over any previous file, atomically where the file system allows it. */
    static void moveReplace(File source, File target) throws IOException {
        try {
            // The atomic move is tried first; file systems without it fall back to a plain
            // replacing move.
            Files.move(source.toPath(), target.toPath(),
                    StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException unsupported) {
            Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Only relative, forward-slash paths: the manifest is server data. */
    static boolean safePath(String path) {
        // "pack/a.pck" passes, while "/a", "a\\b", "../a", "./a" and "a//b" are rejected.
        if (path.isEmpty() || path.startsWith("/") || path.contains("\\")) return false;
        for (String part : path.split("/"))
            if (part.isEmpty() || part.equals("..") || part.equals(".")) return false;
        return true;
    }

    static MessageDigest sha256() {
        try {
            // Java platforms are required to provide SHA-256, so the checked exception is turned
            // into an unchecked one.
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length << 1);
        for (byte b : bytes) {
            // Two lowercase hex digits per byte, high nibble first, so byte 0x0f becomes "0f".
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }

    private static byte[] readAll(InputStream raw, int limit) throws IOException {
        // Closes the given stream when done, also on error.
        try (InputStream in = raw) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[64 << 10];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
                // Checked after each write, so a body of exactly limit bytes is accepted and
                // anything larger fails.
                if (out.size() > limit) throw new IOException("response larger than " + limit + " bytes");
            }
            return out.toByteArray();
        }
    }

    static final class HttpException extends IOException {
        /**
         * Lets downloadEntry treat a 404 as final while retrying other codes.
         */
        final int code;

        HttpException(int code, String url) {
            super("HTTP " + code + " for " + url);
            this.code = code;
        }
    }
}
