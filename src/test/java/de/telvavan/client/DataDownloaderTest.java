/*
 * Exercises DataDownloader directly against a PatchServer, with a fresh temporary folder as its
 * data dir. Each test publishes versions of files, drives fetchIndex, fetchManifest, check,
 * download and finish itself, and asserts on file contents, plan fields, the saved state and the
 * server's download log. Progress goes to QUIET, so no run is ever cancelled.
 */
package de.telvavan.client;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** DataDownloader's rules against a local patch server. */
@RunWith(RobolectricTestRunner.class)
public class DataDownloaderTest {
    /**
     * Discards all progress and never cancels, so every call runs to its end.
     */
    private static final DataDownloader.Progress QUIET = new DataDownloader.Progress() {
        @Override
        public void bytes(long done, long total, String detail) {
        }

        @Override
        public void phase(String name) {
        }

        @Override
        public boolean cancelled() {
            return false;
        }
    };

    /**
     * Gives each test an empty data dir that is deleted afterwards.
     */
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    private PatchServer server;
    private File dir;
    private DataDownloader downloader;

    @Before
    public void setUp() throws Exception {
        server = new PatchServer();
        dir = folder.getRoot();
        downloader = new DataDownloader(dir, "test");
        // Loads state before any other call, as the activity does.
        downloader.loadState();
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void checkTrustsRecordsWhileSizeAndMtimeMatchAndAdoptsFilesFoundWithout() throws Exception {
        // publish takes a version, then triples of group, path and content.
        server.publish("1", "base", "a.pck", "alpha", "base", "b.pck", "beta", "base", "s.pck", "seed");
        // Marks s.pck as a seed file by editing the published manifest JSON.
        server.put(PatchServer.MANIFEST, server.get(PatchServer.MANIFEST).replace("\"path\":\"s.pck\"", "\"path\":\"s.pck\",\"mode\":\"seed\""));
        write("b.pck", "beta");
        write("s.pck", "any seed content");
        DataDownloader.Manifest manifest = manifest();
        DataDownloader.Plan plan = downloader.check(manifest, QUIET);
        // b.pck matches by hash and the seed file counts by existing whatever its content, so only
        // a.pck is planned.
        assertEquals(1, plan.base.size()); // a.pck; the seed file counts as it exists
        // 4 is the length of "beta": the seed file is not read and a.pck does not exist yet.
        assertEquals(4, plan.hashedBytes); // b.pck only
        downloader.download(manifest, plan.base, QUIET);
        downloader.finish(manifest, false);

        File a = new File(dir, "a.pck");
        // finish recorded size and mtime; moving only the mtime forces a re-hash of the 5 bytes of
        // "alpha", which still match.
        a.setLastModified(a.lastModified() - 5000); // touched: hashed again, still good
        plan = downloader.check(manifest, QUIET);
        assertEquals(5, plan.hashedBytes);
        assertTrue(plan.base.isEmpty());
        // Same size but different content, with a moved mtime: the hash fails and a.pck is planned
        // again.
        write("a.pck", "ALPHA");
        a.setLastModified(a.lastModified() - 9000);
        assertEquals("a.pck", downloader.check(manifest, QUIET).base.get(0).path);

        // Version 2 drops b.pck, which was on disk before any download, so finish keeps it.
        server.publish("2", "base", "a.pck", "alpha");
        downloader.finish(manifest(), false);
        assertTrue(new File(dir, "b.pck").exists()); // adopted: never deleted
    }

    @Test
    public void serverThatIgnoresRangeRestartsTheFile() throws Exception {
        server.publish("1", "base", "a.pck", "alpha");
        // The server then answers a range request with the whole file.
        server.ignoreRange = true;
        DataDownloader.Manifest manifest = manifest();
        DataDownloader.Entry entry = manifest.files.get(0);
        // A part file is named after the path and the first 16 hex digits of the file's sha256.
        write("a.pck." + entry.sha256.substring(0, 16) + ".part", "XX"); // not a prefix: appending breaks it
        downloader.download(manifest, manifest.files, QUIET);
        assertEquals("alpha", read("a.pck"));
        // Content is exact after one request, so the full body replaced the part file instead of
        // being appended to it.
        assertEquals(1, server.downloads().size());
    }

    @Test
    public void missingFileIsNotRetried() throws Exception {
        server.publish("1", "base", "a.pck", "alpha");
        // Removes the file bodies but leaves the index and manifest.
        server.files.keySet().removeIf(path -> path.contains("/files/"));
        DataDownloader.Manifest manifest = manifest();
        DataDownloader.HttpException e = assertThrows(DataDownloader.HttpException.class,
                () -> downloader.download(manifest, manifest.files, QUIET));
        assertEquals(404, e.code);
        // A 404 is thrown with its code after a single request, without a retry.
        assertEquals(1, server.downloads().size());
    }

    @Test
    public void finishRemovesStalePartFilesAndCompletesTheState() throws Exception {
        server.publish("1", "base", "pack/a.pck", "alpha");
        // A part file with no download behind it; finish alone must remove it and mark the state
        // complete.
        write("pack/a.pck.0123456789abcdef.part", "old");
        DataDownloader.Manifest manifest = manifest();
        downloader.finish(manifest, false);
        assertFalse(new File(dir, "pack/a.pck.0123456789abcdef.part").exists());
        downloader.loadState();
        assertTrue(downloader.stateComplete());
        assertEquals("1", downloader.stateVersion());
    }

    @Test
    public void indexAndManifestOfAnotherKindOrWithBadEntriesAreRejected() throws Exception {
        server.publish("1", "base", "a.pck", "alpha");
        DataDownloader.Index index = downloader.fetchIndex(base());
        server.publish("2", "base", "a.pck", "alpha2"); // uploaded between index and manifest
        // The manifest now belongs to version 2 while the index names version 1, so it is
        // rejected.
        assertThrows(IOException.class, () -> downloader.fetchManifest(index, "bc"));

        String good = server.get(PatchServer.MANIFEST);
        String sha = PatchServer.sha("alpha2".getBytes(UTF_8));
        // Three corruptions: another kind, a path climbing with "..", and a sha one digit short.
        for (String bad : new String[] {good.replace("m2-android-manifest", "other"),
                good.replace("\"a.pck\"", "\"../a.pck\""), good.replace(sha, sha.substring(1))}) {
            server.put(PatchServer.MANIFEST, bad);
            assertThrows(IOException.class, this::manifest);
        }
        // An index of format 2 is rejected.
        server.put("/index.json", "{\"format\":2,\"kind\":\"m2-android-index\",\"version\":\"1\",\"variants\":{}}");
        assertThrows(IOException.class, () -> downloader.fetchIndex(base()));

        // Rejects empty, absolute, backslash, empty-segment, "." and ".." paths.
        for (String path : new String[] {"", "/a", "a\\b", "a//b", "./a", "a/../b"})
            assertFalse(path, DataDownloader.safePath(path));
        assertTrue(DataDownloader.safePath("pack/a.pck"));
    }

    @Test
    public void usableDataNeedsAKnownStateOrPacksWithoutAnyState() throws Exception {
        // No state and no files: nothing usable. A pack file without any state counts as usable
        // data.
        assertFalse(downloader.hasUsableData());
        write("pack/x.pck", "seed install");
        assertTrue(downloader.hasUsableData());

        // A state marked incomplete is an aborted first download, so the pack on disk no longer
        // counts.
        write(DataDownloader.STATE_FILE, "{\"format\":1,\"complete\":false,\"files\":{},\"target_version\":\"1\"}");
        downloader.loadState();
        assertFalse(downloader.hasUsableData()); // an aborted first download

        // A state of format 2 is treated as unknown, as if none existed.
        write(DataDownloader.STATE_FILE, "{\"format\":2,\"complete\":true,\"version\":\"1\"}");
        downloader.loadState();
        assertFalse(downloader.stateKnown()); // another format starts over
    }

    /**
     * Reads the same patch URL resource the activity uses.
     */
    private URL base() throws Exception {
        return new URL(RuntimeEnvironment.getApplication().getString(R.string.m2_patch_url));
    }

    private DataDownloader.Manifest manifest() throws Exception {
        // Fetches a fresh index on each call and always asks for the bc variant.
        return downloader.fetchManifest(downloader.fetchIndex(base()), "bc");
    }

    private String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(dir, path).toPath()), UTF_8);
    }

    private void write(String path, String content) throws Exception {
        File file = new File(dir, path);
        // Creates parent directories so nested paths such as pack/... can be written.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(UTF_8));
    }
}
