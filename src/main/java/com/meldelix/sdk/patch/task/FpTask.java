package com.meldelix.sdk.patch.task;

import android.util.Log;

import com.meldelix.core.localstorage.fileaccess.FileAccess;
import com.meldelix.sdk.patch.digest.Adler32Helper;
import com.meldelix.sdk.patch.model.AdlerChecksum;
import com.meldelix.sdk.patch.model.MD5Checksum;
import com.meldelix.sdk.patch.model.PatcherFile;
import com.meldelix.sdk.patch.model.PatcherRange;
import com.meldelix.sdk.patch.model.ZFPFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Patches a file from a ZFP fingerprint. Blocks of the existing local file that match the
 * fingerprint are copied into a scratch file, and only the unmatched blocks are requested. If
 * fingerprinting cannot be used, the whole file is fetched.
 */
public class FpTask extends BaseTask {

    static private final String LOG_TAG = "FpTask";

    // rwd is important here because it will also write to disk
    private static final String READ_WRITE_TO_FS = "rwd";

    private static final String MD5_DIGEST = "md5";

    private File mLocalFile;
    private int mBlockSize;
    private int mDestSize;
    /**
     * Adler value, then MD5, then block index in the destination. Matched entries are removed, so
     * whatever is left is exactly what must be fetched.
     */
    private HashMap <AdlerChecksum, HashMap <MD5Checksum, Integer> > mChecksums;
    private RandomAccessFile mScratchFile;

    public FpTask(byte[] entityData,
                  PatcherFile patchFile,
                  FileAccess fileAccessManager,
                  PatcherDelegate delegate) {
        super(entityData, patchFile, fileAccessManager, delegate);
    }

    /*
     * Cancels the task and reports the file as failed.
     */
    private void notifyError() {
        cancel();
        getDelegate().onFileFailed(getPatcherFile());
    }

    /*
     * Checks that the local file exists and is at least one block in size.
     */
    private boolean isValidForPatching() {

        boolean result = true;

        if ((mLocalFile == null) || (mLocalFile.exists() == false)){
            Log.d(LOG_TAG, "local file doesnt exist");
            result = false;
        } else  if(mLocalFile.length() < mBlockSize){
            Log.d(LOG_TAG, "local file < blocksize");
            result = false;
        }

        return result;
    }

    /*
     * Setup a file handle to the scratch file, sized to the destination length.
     */
    private void prepareScratch() throws IOException {
        File scratchFile = getFileAccessManager()
                .getFileObject(getPatcherFile().getLocalScratchPath(), FileAccess.FileType.INTERNAL);
        mScratchFile = new RandomAccessFile(scratchFile, READ_WRITE_TO_FS);
        // The scratch file must be exactly the destination length so any block index can be
        // written in place. A file that already has that length is kept as is.
        if (scratchFile.exists() == false || (scratchFile.length() != mDestSize)) {
            mScratchFile.setLength(mDestSize);
        }
    }

    private byte[] getMD5DigestFromAdlerHelper(Adler32Helper adlerHelper) throws NoSuchAlgorithmException {
        final MessageDigest md5 = MessageDigest.getInstance(MD5_DIGEST);
        int index = adlerHelper.getIndex();
        // The helper's buffer wraps around. Hashing from index to the end and then from 0 to index
        // gives the window in file order. With index 3, bytes 3 onward come first, then bytes 0 to
        // 2.
        md5.update(adlerHelper.getBuffer(), index, adlerHelper.getLength());
        if (index > 0) {
            md5.update(adlerHelper.getBuffer(), 0, index);
        }
        return md5.digest();
    }

    /*
     * Check fingerprint parsed zfp file against existing local file.
     * If a block is found, write it to the scratch file and drop it from the checksums still to fetch.
     */
    private boolean lookupAdler(int val, long byteIndex, Adler32Helper adlerHelper)
            throws NoSuchAlgorithmException, IOException {

        final AdlerChecksum adlerKey = new AdlerChecksum(val);
        final HashMap<MD5Checksum, Integer> md5Table = mChecksums.get(adlerKey);
        if (md5Table != null) {
            // The MD5 is computed only after the cheap Adler value hits, which keeps the per-byte
            // scan fast.
            MD5Checksum md5 = new MD5Checksum(getMD5DigestFromAdlerHelper(adlerHelper), 0);
            Integer index = md5Table.get(md5);
            if (index != null) {
                // Seek to "index" in the fetchedFile RAF and write current Adler block.
                // This updates scratch file with correct bytes from local file.
                mScratchFile.seek(index * mBlockSize);
                final int adlerHelperIndex = adlerHelper.getIndex();
                mScratchFile.write(adlerHelper.getBuffer(), adlerHelperIndex, adlerHelper.getLength());
                if (adlerHelperIndex > 0) {
                    mScratchFile.write(adlerHelper.getBuffer(), 0, adlerHelperIndex);
                }
                // Removing the match keeps the block from being written twice or requested later.
                // Dropping empty tables makes later lookups for that Adler value fail immediately.
                md5Table.remove(md5);
                if (md5Table.size() == 0) {
                    mChecksums.remove(adlerKey);
                }
                return true;
            }
        }
        return false;
    }

    /*
     * Scan the local file with a rolling checksum. Any block of the local file that matches the
     * fingerprint is stored in the scratch file; the remaining blocks are left to be requested.
     */
    private void patchFile()
            throws Exception {

        final FileInputStream stream = new FileInputStream(mLocalFile);

        try {
            Adler32Helper myAdler = new Adler32Helper(mBlockSize) {
                @Override
                public boolean initBuffer(byte buffer[]) {
                    try {
                        stream.read(buffer);
                        return true;
                    } catch (final Exception e) {
                    }
                    return false;
                }
            };

            int val = myAdler.getValue();
            // The first full window is checked before any byte is rolled in.
            lookupAdler(val, 0, myAdler);

            // Read once after the first window is filled. Each iteration then rolls the window forward
            // by exactly one byte.
            int available = stream.available();
            for (long i = 0; i < available; i += 1) {
                // Check if we have been canceled and thus can exit.
                if (isCancelled()) {
                    return;
                }
                val = myAdler.bump(stream.read());
                // i + 1 is the file offset at which the new window starts.
                lookupAdler(val, i + 1, myAdler);
            }
        } finally {
            stream.close();
        }
    }

    /*
     * After matching up parts of local file and our fingerprint fetch the rest of the needed
     * information by fetching the resulting ranges.
     */
    private void requestSegments() throws IOException {
        // Adds these ranges to the list of pending ranges.
        ArrayList<PatcherRange> pendingRanges = new ArrayList<PatcherRange>();
        for (HashMap<MD5Checksum, Integer> md5Table : mChecksums.values()) {
            for (Integer segmentIndex : md5Table.values()) {
                // End is inclusive, so block 3 with a block size of 1024 requests 3072 to 4095.
                // The last block ends at the file's last byte, mDestSize - 1.
                pendingRanges.add(new PatcherRange(segmentIndex * mBlockSize,
                                                Math.min(mDestSize - 1, (segmentIndex + 1) * mBlockSize - 1)));
            }
        }

        // The delegate receives the open scratch file and fills the remaining ranges into it. When
        // every block was found locally, the scratch file is already complete.
        if (pendingRanges.isEmpty()) {
            mScratchFile.close();
            getDelegate().onFileUpdated(getPatcherFile());
        } else {
            getDelegate().fetchRange(getPatcherFile(), pendingRanges, mScratchFile);
        }
    }

    @Override
    public void run() {
        if (getDelegate() != null) {

            mLocalFile = getFileAccessManager()
                    .getFileObject(getPatcherFile().getLocalPathWithoutZFP(),
                            FileAccess.FileType.INTERNAL);

            ZFPFile zfpFile = null;
            try {
                zfpFile = new ZFPFile(getEntityData());
                mBlockSize = zfpFile.getBlockSize();
                mDestSize = zfpFile.getFileLength();
                mChecksums = zfpFile.getChecksums();
            } catch (Exception e) {
                // Cancelling here makes the else branch below return early, so a fingerprint that
                // cannot be parsed is reported as failed rather than downloaded in full.
                notifyError();
            }

            if ((zfpFile != null) && isValidForPatching()) {
                try{
                    // Creates a file on disk for scratch operations. Upated with origin file
                    // contents and fetched patches.
                    if (isCancelled()) {
                        return;
                    }

                    prepareScratch();

                    if (isCancelled()) {
                        return;
                    }
                    // Local file is read and scanned for patching parts in the fp file.
                    patchFile();

                    if (isCancelled()) {
                        return;
                    }
                    requestSegments();
                } catch (Exception e) {
                    Log.d(LOG_TAG, "Failed to use fingerprint. While process full download.");
                    if (mScratchFile != null) {
                        try {
                            mScratchFile.close();
                        } catch (IOException closeError) {
                        }
                    }

                    // Any read, write or digest failure falls back to a full download, unless the
                    // task was cancelled.
                    if(isCancelled() == false) {
                        getDelegate().fetch(getPatcherFile().getServerZFPSource(), getPatcherFile());
                    }
                }
            } else {

                if (isCancelled()) {
                    return;
                }
                getDelegate().fetch(getPatcherFile().getServerZFPSource(), getPatcherFile());
            }
        }
    }
}
