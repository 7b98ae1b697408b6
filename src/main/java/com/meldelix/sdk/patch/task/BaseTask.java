/*
 * Base for the patch tasks, which run as Runnables and share the entity bytes, target PatcherFile,
 * file access object and delegate given at construction. Subclasses send every result and
 * follow-up request back through the delegate's callbacks. They poll isCancelled() between steps
 * so that cancel(), called from another thread, stops the work.
 */
package com.meldelix.sdk.patch.task;

import android.util.Log;

import com.meldelix.core.localstorage.fileaccess.FileAccess;
import com.meldelix.sdk.patch.model.PatcherFile;
import com.meldelix.sdk.patch.model.PatcherRange;

import java.io.RandomAccessFile;
import java.util.List;

public abstract class BaseTask implements Runnable {

    static private final String LOG_TAG = "BaseTask";
    protected static final int PATCH_BUFFER_SIZE = 1024;

    /**
     * Callbacks through which a task reports outcomes (validated, updated, failed) and hands work
     * back: fetching whole files or byte ranges, patching nested TOCs and processing fingerprints.
     */
    public interface PatcherDelegate{
        void patchToc(PatcherFile patchFile);
        void processFingerprint(PatcherFile patchFile);
        void saveNestedToc(PatcherFile patchFile, String data);
        void onEntriesFound(int entryCount);
        void onTocComplete();
        void fetch(String source, PatcherFile file);
        void fetchRange(PatcherFile patchFile, List<PatcherRange> pendingRanges, RandomAccessFile scratchFile);
        void onFileValidated(PatcherFile patchFile);
        void onFileUpdated(PatcherFile patchFile);
        void onFileFailed(PatcherFile patchFile);
    }

    private final PatcherFile mPatcherFile;
    private final PatcherDelegate mDelegate;
    private final FileAccess mFileAccessManager;
    private final byte[] mEntityData;
    /**
     * Volatile so that a cancel() from another thread is seen by the running task's next
     * isCancelled() check.
     */
    private volatile boolean mIsCancelled = false;

    public BaseTask(byte[] entityData,
                    PatcherFile patchFile,
                    FileAccess fileAccessManager,
                    PatcherDelegate delegate) {

        mEntityData = entityData;
        mPatcherFile = patchFile;
        mFileAccessManager = fileAccessManager;
        mDelegate = delegate;
    }

    protected FileAccess getFileAccessManager() {
        return mFileAccessManager;
    }

    protected byte[] getEntityData() {
        return mEntityData;
    }

    protected PatcherFile getPatcherFile() {
        return mPatcherFile;
    }

    /**
     * A null delegate is only logged, and null is still returned, so callers must check the result
     * before using it.
     */
    protected PatcherDelegate getDelegate() {
        if (mDelegate == null) {
            Log.e(LOG_TAG, "Patcher base task delegate is null");
        }
        return mDelegate;
    }

    protected boolean isCancelled(){
        return mIsCancelled;
    }

    public void cancel(){
        mIsCancelled = true;
    }
}
