/*
 * Runs the shared Patcher.INSTANCE against a local GameServer serving a temporary folder, and
 * checks the copies it writes under data/ in the app's files folder. A test writes files and TOC
 * lines into the served folder, calls patch with the root TOC's URL, then polls the recording
 * Listener, since patching ends on other threads and reports through callbacks. The patcher is a
 * singleton, so setUp clears its cached root by reflection, re-inits it and switches its three
 * options off. tearDown stops each test's server.
 */
package com.meldelix.sdk.patch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.meldelix.TestServer;

import java.io.File;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;
import java.util.zip.Adler32;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import server.GameServer;

@RunWith(RobolectricTestRunner.class)
public class PatcherTest {
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();
    private File mServed;
    private GameServer mServer;
    private Context mContext;
    private final Listener mListener = new Listener();
    private final Patcher mPatcher = Patcher.INSTANCE;

    /** Keeps every callback; onReady, when set, runs once on the first ready file. */
    static class Listener implements PatcherListener {
        /**
         * Synchronized because callbacks arrive off the test thread while the test reads these
         * lists.
         */
        final List<String> progress = Collections.synchronizedList(new ArrayList<String>());
        final List<String> ready = Collections.synchronizedList(new ArrayList<String>());
        final List<String> errors = Collections.synchronizedList(new ArrayList<String>());
        final List<String> ends = Collections.synchronizedList(new ArrayList<String>());
        /**
         * Volatile so the callback thread sees an action the test sets, and the test sees it
         * cleared.
         */
        volatile Runnable onReady;

        public void onPatchingComplete() { ends.add("complete"); }
        public void onPatcherCancelled() { ends.add("cancelled"); }
        public void onDeferredPatchApplied() { ends.add("applied"); }
        public void onPatchingProgressUpdate(String file, int progress, int total) { this.progress.add(file); }
        public void onPatchingCopyFailed(String file) { }
        public void onPatchingError(PatcherError error) { errors.add(error.getCode() + " " + error.getMessage()); }
        public void onPatcherFileReady(String file) {
            ready.add(file);
            // Cleared before it runs, so a callback the action itself causes finds nothing to run,
            // and the test can wait for null to know it ran.
            Runnable action = onReady;
            onReady = null;
            if (action != null) {
                action.run();
            }
        }
    }

    @Before
    public void setUp() throws Exception {
        mServed = mTmp.newFolder();
        mServer = TestServer.start(mServed.getPath());
        mContext = RuntimeEnvironment.getApplication();
        // Each test has its own files folder, but Patcher keeps the first one it looked up.
        Field root = Patcher.class.getDeclaredField("mAbsoluteRoot");
        root.setAccessible(true);
        root.set(mPatcher, null);
        // init follows the reset so the folder is looked up again for this test; the options are
        // set off because the singleton keeps what the last test chose.
        mPatcher.init(mContext, mListener);
        mPatcher.setAllOrNothing(false);
        mPatcher.setDeferredCleanUp(false);
        mPatcher.setFetchHashedFiles(false);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static String md5(byte[] data) throws Exception {
        // %032x restores the leading zeros BigInteger drops, so every hash has 32 hex digits.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
    }

    /** Serves data at path and returns its TOC line, naming it by name. */
    private String put(String path, String name, byte[] data) throws Exception {
        File file = new File(mServed, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        // A TOC line is hash, tab, name, tab, byte length; for "ay" listed as a.txt the name and
        // length are a.txt and 2. path and name differ where a nested TOC names files relative to
        // its own folder.
        return md5(data) + "\t" + name + "\t" + data.length + "\n";
    }

    /** root.toc lists a.txt, the nested sub/sub.toc (b.txt, d.txt) and c.txt; b.txt holds b, c.txt c. */
    private void serveTree(String b, String c) throws Exception {
        // The puts run in order, so root.toc lists a.txt, sub/sub.toc, c.txt, and sub.toc lists
        // b.txt and d.txt relative to sub.
        String sub = put("sub/b.txt", "b.txt", bytes(b)) + put("sub/d.txt", "d.txt", bytes("dee"));
        put("root.toc", "root.toc", bytes(put("a.txt", "a.txt", bytes("ay"))
                + put("sub/sub.toc", "sub/sub.toc", bytes(sub)) + put("c.txt", "c.txt", bytes(c))));
    }

    private void patch(String toc) {
        mListener.progress.clear();
        mListener.ready.clear();
        mListener.ends.clear();
        // errors is not cleared here, so it gathers across every patch in a test.
        assertTrue(mPatcher.patch("http://127.0.0.1:" + mServer.port() + "/files/" + toc, "data"));
    }

    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Up to 1000 polls 10 ms apart, about ten seconds, then fails if still not done.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private void patchAndWait(String toc) throws Exception {
        patch(toc);
        waitUntil(() -> mListener.ends.contains("complete"));
    }

    private File file(String path) {
        return new File(mContext.getFilesDir(), "data/" + path);
    }

    private String local(String path) throws Exception {
        return new String(Files.readAllBytes(file(path).toPath()), StandardCharsets.UTF_8);
    }

    private List<String> names(String folder) {
        return Arrays.asList(file(folder).list()).stream().sorted().toList();
    }

    private static TreeSet<String> set(String... items) {
        return new TreeSet<String>(Arrays.asList(items));
    }

    @Test
    public void patchFetchesTheTreeIntoTheFolder() throws Exception {
        serveTree("bee", "see");
        patchAndWait("root.toc");
        assertEquals(set("/data/root.toc", "/data/a.txt", "/data/c.txt", "/data/sub/sub.toc", "/data/sub/b.txt",
                "/data/sub/d.txt"), new TreeSet<String>(mListener.progress));
        assertEquals("ay", local("a.txt"));
        assertEquals("bee", local("sub/b.txt"));
        assertEquals("dee", local("sub/d.txt"));
        assertEquals(Arrays.asList("b.txt", "d.txt", "sub.toc"), names("sub"));
        // A run without a listener completes too.
        serveTree("buzz", "see");
        // With no listener nothing is reported, so completion is seen by b.txt reaching the 4
        // bytes of buzz.
        mPatcher.init(mContext, null);
        patch("root.toc");
        waitUntil(() -> file("sub/b.txt").length() == 4);
    }

    @Test
    public void secondPatchFetchesOnlyTheChangedFile() throws Exception {
        serveTree("bee", "see");
        patchAndWait("root.toc");
        serveTree("buzz", "see");
        patchAndWait("root.toc");
        // A new b.txt changes sub.toc's hash and so root.toc's: those three are fetched while
        // a.txt, c.txt and d.txt are only reported ready.
        assertEquals(set("/data/root.toc", "/data/sub/sub.toc", "/data/sub/b.txt"), new TreeSet<String>(mListener.progress));
        assertEquals(set("/data/a.txt", "/data/c.txt", "/data/sub/d.txt"), new TreeSet<String>(mListener.ready));
        assertEquals("buzz", local("sub/b.txt"));
        assertEquals("ay", local("a.txt"));
        // Only a root file changed: the unchanged nested TOC's files are validated, not purged.
        serveTree("buzz", "sea");
        patchAndWait("root.toc");
        assertEquals(set("/data/root.toc", "/data/sub/sub.toc", "/data/c.txt"), new TreeSet<String>(mListener.progress));
        assertEquals(set("/data/a.txt", "/data/sub/b.txt", "/data/sub/d.txt"), new TreeSet<String>(mListener.ready));
        assertEquals(Arrays.asList("b.txt", "d.txt", "sub.toc"), names("sub"));
    }

    private static byte[] zfp(byte[] file, int blockSize) throws Exception {
        // Big-endian block size and file length, then 20 bytes per block (4 Adler-32, 16 MD5);
        // 16484 bytes at 1024 is 17 blocks, so 8 + 17 × 20 = 348 bytes.
        ByteBuffer out = ByteBuffer.allocate(8 + (file.length + blockSize - 1) / blockSize * 20);
        out.putInt(blockSize).putInt(file.length);
        for (int at = 0; at < file.length; at += blockSize) {
            Adler32 adler = new Adler32();
            adler.update(file, at, Math.min(blockSize, file.length - at));
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(file, at, Math.min(blockSize, file.length - at));
            out.putInt((int) adler.getValue()).put(md5.digest());
        }
        return out.array();
    }

    private void serveBig(byte[] big) throws Exception {
        put("big.bin.zfp", "big.bin.zfp", zfp(big, 1024));
        // The TOC entry is named big.bin.zfp yet carries big's hash and length; the fingerprint is
        // served under that name, the data at big.bin, and the local copy lands at big.bin.
        put("root.toc", "root.toc", bytes(put("big.bin", "big.bin.zfp", big)));
    }

    @Test
    public void fingerprintFetchesOnlyTheChangedBlocks() throws Exception {
        // 16 KiB is exactly 16 blocks of 1024; fixed seeds repeat the data each run.
        byte[] old = new byte[16 * 1024];
        new Random(7).nextBytes(old);
        serveBig(old);
        patchAndWait("root.toc");
        assertArrayEquals(old, Files.readAllBytes(file("big.bin").toPath()));

        // 100 new bytes in front: block 0 and the short last block are new, the rest moved.
        byte[] changed = new byte[old.length + 100];
        // changed is 100 fresh bytes then old, 16484 bytes. Its block k, 1 to 15, equals old's
        // bytes from 1024k - 100, which the local copy holds; block 0 holds the new bytes and the
        // 100-byte last block, 16384 to 16483, is requested too.
        new Random(8).nextBytes(changed);
        System.arraycopy(old, 0, changed, 100, old.length);
        serveBig(changed);
        ShadowLog.clear();
        patchAndWait("root.toc");
        List<String> ranges = new ArrayList<String>();
        // Each requested range is logged as name: first to last, both inclusive.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Patcher")) {
            if (item.msg.startsWith("big.bin.zfp: ")) {
                ranges.add(item.msg);
            }
        }
        assertEquals(set("big.bin.zfp: 0 to 1023", "big.bin.zfp: 16384 to 16483"), new TreeSet<String>(ranges));
        assertArrayEquals(changed, Files.readAllBytes(file("big.bin").toPath()));

        // Every block of old is in changed: nothing is requested.
        serveBig(old);
        patchAndWait("root.toc");
        assertArrayEquals(old, Files.readAllBytes(file("big.bin").toPath()));
        // Both ranges fail: the file is reported once and kept.
        serveBig(changed);
        // Only the data goes, so both range requests fail while TOC and fingerprint still load;
        // the sleep lets late errors show.
        new File(mServed, "big.bin").delete();
        patchAndWait("root.toc");
        Thread.sleep(300);
        assertEquals(Arrays.asList("PROCESSING_ERROR /data/big.bin"), mListener.errors);
        assertArrayEquals(old, Files.readAllBytes(file("big.bin").toPath()));
    }

    @Test
    public void hashedFilesAreFetchedByTheirMd5Names() throws Exception {
        byte[] a = bytes("ay");
        // Served under its MD5 plus .txt, while the TOC still names it a.txt.
        Files.write(new File(mServed, md5(a) + ".txt").toPath(), a);
        put("root.toc", "root.toc", bytes(md5(a) + "\ta.txt\t2\n"));
        mPatcher.setFetchHashedFiles(true);
        patchAndWait("root.toc");
        assertEquals("ay", local("a.txt"));
    }

    @Test
    public void pauseThenResumeFinishesAndCancelIsReported() throws Exception {
        serveTree("bee", "see");
        patchAndWait("root.toc");
        serveTree("buzz", "see");
        // a.txt comes first in root.toc and is unchanged: pausing on it leaves the rest undone.
        mListener.onReady = () -> mPatcher.pause();
        patch("root.toc");
        // onReady turning null shows pause ran; the sleep checks that no end event follows while
        // paused.
        waitUntil(() -> mListener.onReady == null);
        Thread.sleep(300);
        assertEquals(Arrays.asList(), mListener.ends);
        assertEquals("bee", local("sub/b.txt"));
        mPatcher.resume();
        waitUntil(() -> mListener.ends.contains("complete"));
        assertEquals("buzz", local("sub/b.txt"));

        serveTree("bzz", "see");
        // Cancelling on the first ready file ends with cancelled alone, and b.txt keeps buzz, not
        // bzz.
        mListener.onReady = () -> mPatcher.cancel();
        patch("root.toc");
        waitUntil(() -> mListener.ends.contains("cancelled"));
        Thread.sleep(300);
        assertEquals(Arrays.asList("cancelled"), mListener.ends);
        assertEquals("buzz", local("sub/b.txt"));
    }

    @Test
    public void deferredCleanUpLeavesTheCopyForApplyPatch() throws Exception {
        serveTree("bee", "see");
        mPatcher.setDeferredCleanUp(true);
        patchAndWait("root.toc");
        // Completion leaves sub/b.txt absent; applyPatch has reported applied by the time it
        // returns.
        assertFalse(file("sub/b.txt").exists());
        mPatcher.applyPatch();
        assertEquals(Arrays.asList("complete", "applied"), mListener.ends);
        assertEquals("bee", local("sub/b.txt"));
        assertEquals(Arrays.asList("b.txt", "d.txt", "sub.toc"), names("sub"));
    }

    @Test
    public void purgeDeletesByGlobInFolders() throws Exception {
        file("sub").mkdirs();
        for (String name : new String[] {"a.png", "b.txt", "sub/c.png", "sub/d.png.bak"}) {
            Files.write(file(name).toPath(), bytes(name));
        }
        // The glob matches whole names: a.png and sub/c.png go, d.png.bak and b.txt stay.
        mPatcher.purgePatchedFiles("data", Arrays.asList("*.png"));
        assertEquals(Arrays.asList("b.txt", "sub"), names(""));
        assertEquals(Arrays.asList("d.png.bak"), names("sub"));
    }

    @Test
    public void missingFilesAndTocsAreReported() throws Exception {
        // missing.txt is listed but never served: one PROCESSING_ERROR, while a.txt is still
        // fetched.
        put("root.toc", "root.toc", bytes(put("a.txt", "a.txt", bytes("ay")) + md5(bytes("x")) + "\tmissing.txt\t1\n"));
        patchAndWait("root.toc");
        assertEquals(Arrays.asList("PROCESSING_ERROR /data/missing.txt"), mListener.errors);
        assertEquals("ay", local("a.txt"));

        mListener.errors.clear();
        // An unserved TOC gives ERROR_TOC_DOWNLOAD_FAILED with the HTTP status as message.
        patch("nowhere.toc");
        waitUntil(() -> !mListener.errors.isEmpty());
        assertEquals(Arrays.asList("ERROR_TOC_DOWNLOAD_FAILED HTTP error 404"), mListener.errors);

        // All-or-nothing turns that unserved entry into a cancelled run that never completes.
        mPatcher.setAllOrNothing(true);
        patch("root.toc");
        waitUntil(() -> mListener.ends.contains("cancelled"));
        assertFalse(mListener.ends.contains("complete"));
    }
}
