package com.meldelix.sdk.patch;

import android.content.Context;

import com.meldelix.core.localstorage.LocalStorage;
import com.meldelix.core.localstorage.fileaccess.FileAccess;
import com.meldelix.core.localstorage.fileaccess.FileAccess.FileType;
import com.meldelix.core.net.BaseClient;
import com.meldelix.core.net.request.BaseRequest;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.net.request.simple.HttpGetRequest;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.patch.model.DeferredParams;
import com.meldelix.sdk.patch.model.PatcherFile;
import com.meldelix.sdk.patch.model.PatcherRange;
import com.meldelix.sdk.patch.task.BaseTask;
import com.meldelix.sdk.patch.task.FpTask;
import com.meldelix.sdk.patch.task.TocTask;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;

/**
 * Core entry-point class for Patcher
 * 
 * Primary usage calls:
 * 
 * init()
 * patch()
 * 
 * 
 * Optional calls:
 * 
 * setDeferredCleanUp()    [default FALSE]
 * setFetchHashedFiles()   [default FALSE]
 * setAllOrNothing()       [default FALSE]
 * 
 * pause(), resume() and cancel() are self-explanatory.
 * 
 *
 */
public enum Patcher implements BaseTask.PatcherDelegate {
  INSTANCE;
  
  private static final String LOG_TAG = "Patcher";
  private static final int PATCH_BUFFER_SIZE = 1024;
  
  private static final String PAUSED_TOC_LOCATION = "/patch/paused-toc";
  private static final String DEFERRED_PARAM_LOCATION = "/patch/deferred-items";
  
  private static final int POOL_SIZE = 5;
  
  private PatcherHttpClient mClient;
  private PatcherListener mListener;
  private Executor mThreadPool;
  private Context mContext;
  private FileAccess mFileAccess;
  private String mAbsoluteRoot;
  
  private int mTotalEntries = 0;
  private int mProcessedEntries = 0;
  
  private PatcherFile mRootToc;
  
  private final HashMap<String, PatcherFile> mCompleteFileList = new HashMap<String, PatcherFile>();
  private final List<PatcherFile> mReadyFiles = new ArrayList<PatcherFile>();
  private final List<PatcherTask> mQueue = new ArrayList<PatcherTask>();
  
  private int mNestedTocCount = 0;
  private boolean mIsCancelled = false;
  private boolean mAllOrNothing = false;
  private boolean mInProgress = false;
  private boolean mIsFetchingHashedFiles = false;
  private boolean mShouldDeferCleanUp = false;
  private boolean mCanDeferPatch = true;
  private boolean mIsPatchApplying = false;
  
  /**
   * Initializes the patcher class with an Android context and a listener. 
   * @param context: Android Context (must be valid)
   * @param listener: PatcherListener object which handles completion/error callbacks.
   */
  public void init(Context context, PatcherListener listener) {
    if (context != null) {
      // The application context is kept, so this singleton holds no shorter-lived context.
      mContext = context.getApplicationContext();
      // The first init call creates the pool of five threads and the client; later calls keep them.
      if (mThreadPool == null)
        mThreadPool = Executors.newFixedThreadPool(POOL_SIZE);
      mFileAccess = LocalStorage.INSTANCE.getFileAccessManager();
      mFileAccess.init(mContext);

      if (mClient == null)
        mClient = new PatcherHttpClient(mContext);
      mListener = listener;
    } else {
      Log.e(LOG_TAG, "Valid context is necessary for patching");
    }
  }
  
  /**
   * Sets the Patcher to hold on clean-up and file copy operations.
   * Useful when application will not need the patched resources immediately.
   * @param enable
   */
  public void setDeferredCleanUp(boolean enable) {
    mShouldDeferCleanUp = enable;
  }
  
  /**
   * Fetches fingerprints for deployed assets and performs assets validation
   * when applicable.
   * @param enable: True to enable, false otherwise.
   */
  public void setFetchHashedFiles(boolean enable) {
    mIsFetchingHashedFiles = enable;
  }
  
  /**
   * If set to true, any patching error cancels the whole operation and
   * prevents the patch from being deferred.
   * 
   * If set to false, errors are reported and processing continues.
   * 
   * @param enable: True for all-or-nothing behavior, false for default mix-and-match
   */
  public void setAllOrNothing(boolean enable) {
    mAllOrNothing = enable;
  }
  
  /**
   * Resumes a paused Patcher operation.
   */
  public synchronized void resume() {
    // Resume is ignored when uninitialized or when a run is already in progress.
    if (!this.isInitialized()) {
      //do nothing, uninitialized
    } else if (mInProgress) {
      //do nothing, operation in progress.
    } else {
      PatcherFile toc = (PatcherFile)mFileAccess.readObject(PAUSED_TOC_LOCATION, FileType.INTERNAL_CACHE);
      if (toc == null) {
        Log.e(LOG_TAG, "Unable to resume patch, ToC invalid");
      } else {
        mInProgress = true;
        // patchToc does nothing unless mInProgress is already set, so the flag must be raised
        // first.
        this.patchToc(toc);
        Log.i(LOG_TAG, "resuming patch operations");
      }
    }
  }
  
  /**
   * Pauses the current Patcher operation.
   */
  public synchronized void pause() {
    if (mRootToc == null) {
      Log.e(LOG_TAG, "Root ToC is invalid or patch is not in progress, cannot pause patcher");
    } else {
      if (mFileAccess.writeObject(PAUSED_TOC_LOCATION, mRootToc, FileType.INTERNAL_CACHE)) {
        Log.i(LOG_TAG, "pausing patch operations");
        // The root ToC is persisted first; the listener is not told of a cancel, and resume later
        // reads this ToC back.
        this.cancel(false);
      } else {
        Log.e(LOG_TAG, "Unable to persist root ToC on pause");
      }
    }
  }
  
  private synchronized void cancel(boolean notify) {
    // A copy is iterated because tasks are removed here and PatcherTask.done also removes them
    // from mQueue.
    for (PatcherTask task : new ArrayList<PatcherTask>(mQueue)) {
      task.cancel();
      mQueue.remove(task);
    }

    mIsCancelled = true;
    if (mListener != null && notify)
      mListener.onPatcherCancelled();
    
    this.reset();
  }
  
  /**
   * Cancels the current Patcher operation and notifies the listener.
   */
  public synchronized void cancel() {
    this.cancel(true);
  }
  
  private synchronized void incrementNestedTocCount() {
    mNestedTocCount++;
  }
  
  private synchronized void decrementNestedTocCount() {
    mNestedTocCount--;
  }
  
  private synchronized void addToQueue(PatcherTask task) {
    mQueue.add(task);
  }
  
  private synchronized void removeFromQueue(PatcherTask task) {
    mQueue.remove(task);
  }

  private synchronized int getTotalEntries() {
    return mTotalEntries;
  }
  
  private synchronized void addTotalEntries(int amount) {
    mTotalEntries += amount;
  }
  
  private synchronized int getProcessedEntries() {
    return mProcessedEntries;
  }
  
  private synchronized void incrementProcessedEntries() {
    mProcessedEntries ++;
  }
  
  private boolean isInitialized() {
    boolean ready = true;
    
    if (mContext == null) {
      Log.e(LOG_TAG, "Valid context is required for patching");
      ready = false;
    }
    
    return ready;
  }
  
  /** Saves a nested ToC to its scratch path and marks it as processed */
  @Override
  public void saveNestedToc(PatcherFile toc, String data) {
    if (this.isInitialized() && toc != null && data != null) {
      if (!mFileAccess.saveToFile(toc.getLocalScratchPath(), data, FileType.INTERNAL)) {
        Log.e(LOG_TAG, "Error saving file via delegate");
      }
      
      // The pending ToC count drops even when saving fails, so a failed save cannot hold
      // completion back.
      this.decrementNestedTocCount();
      this.checkComplete();
    }
  }
  
  /** Recursively download a table of contents */
  @Override
  public void patchToc(final PatcherFile toc) {
    if (this.isInitialized() && mInProgress) {
      if (!toc.isToc()) {
        //file is not a table of contents, cannot be patched this way.
        Log.d(LOG_TAG, "Not toc");
        this.notifyPatcherError(new PatcherError(PatcherError.CODE.ERROR_NOT_A_TOC_FILE, "Not a TOC file"));

        this.reset();
      } else {
        // A null root ToC marks a fresh run, so this call resets all counters and lists; later
        // calls are nested ToCs and only raise the pending count.
        if (mRootToc == null) {
          mRootToc = toc;
          mCompleteFileList.clear();
          mReadyFiles.clear();
          // The root ToC itself counts as one pending nested ToC, and the total starts at 1 so
          // that checkComplete cannot pass (0 >= 0) before any entry has been counted.
          mTotalEntries = 1;
          mProcessedEntries = 0;
          mNestedTocCount = 1;
        } else {
          this.incrementNestedTocCount();
        }
        
        mClient.get(toc.getServerPath(), new ResponseListener<HttpEntity>() {

          @Override
          public void onSuccess(int responseCode, Header[] headers, HttpEntity content) {
            if (responseCode != 200) {
              //download error, oh noes!
              Log.d(LOG_TAG, "not OK");
              notifyPatcherError(new PatcherError(PatcherError.CODE.ERROR_TOC_DOWNLOAD_FAILED, "TOC response code of " + responseCode));
              reset();
            } else if (content == null) {
              //oh noes!
              Log.d(LOG_TAG, "content null");
              notifyPatcherError(new PatcherError(PatcherError.CODE.ERROR_TOC_DOWNLOAD_FAILED, "TOC content is null"));
              reset();
            } else {
              //we got the file, now we can go back to work
              try {
                TocTask task = new TocTask(EntityUtils.toByteArray(content), toc, mFileAccess, Patcher.this, mIsFetchingHashedFiles);
                execute(new PatcherTask(task));
              } catch (IllegalStateException e) {
                Log.e(LOG_TAG, "Illegal state on response stream: " + e.getMessage());
                notifyPatcherError(new PatcherError(PatcherError.CODE.ERROR_TOC_DOWNLOAD_FAILED, "TOC content is unreadable"));
                reset();
              } catch (IOException e) {
                Log.e(LOG_TAG, "IOException on response stream: " + e.getMessage());
                notifyPatcherError(new PatcherError(PatcherError.CODE.ERROR_TOC_DOWNLOAD_FAILED, "TOC content is unreadable"));
                reset();
              }
            }
          }

          @Override
          public void onError(int responseCode, String error,
              HttpEntity content) {
            //oh noes, fail fail fail
            Log.d(LOG_TAG, "toc error");
            notifyPatcherError(new PatcherError(PatcherError.CODE.ERROR_TOC_DOWNLOAD_FAILED, "HTTP error " + responseCode));
            reset();
          }
          
        });
      }
    }
  }
  
  /**
   * Begins patching operation
   * @param source: source ToC URL for file system assets
   * @param destination: Directory on the Android local data directory where patcher will copy files.
   * @return: true if successfully queued, false otherwise.
   */
  public boolean patch(String source, String destination) {
    boolean success = false;
    
    if (!this.isInitialized()) {
      Log.e(LOG_TAG, "patcher uninitialized or patch in-progress");
    } else if (mInProgress) {
      Log.e(LOG_TAG, "patcher uninitialized or patch in-progress");
    } else if (source == null || destination == null) {
      Log.e(LOG_TAG, "Could not begin patching, url and/or destingation folder is null");
    } else {
      // Set before patchToc for the same reason as in resume; patchToc ignores the call otherwise.
      mInProgress = true;
      success = true;
      PatcherFile toc = new PatcherFile(source, destination);
      this.patchToc(toc);
    }
    
    return success;
  }

  /** Fetch a generic file(must have been previously saved to the server) */
  @Override
  public void fetch(String url, final PatcherFile file) {
    if (this.isInitialized()) {
      Log.i(LOG_TAG, "Fetching file: " + url);
      mClient.get(url, new ResponseListener<HttpEntity>() {

        @Override
        public void onSuccess(int responseCode, Header[] headers, HttpEntity content) {
          //get the file now, save it
          try {
            mFileAccess.saveToFile(file.getLocalScratchPath(), content.getContent(), FileType.INTERNAL);
            onFileUpdated(file);
          } catch (Exception ex) {
            //write failed
            onFileFailed(file);
          }
        }

        @Override
        public void onError(int responseCode, String error,
            HttpEntity content) {
          //download failed
          onFileFailed(file);
        }
        
      });
    }
  }
  
  /**
   * Fetches byte ranges of remote ZFP files into the scratch file
   * */
  @Override
  public void fetchRange(final PatcherFile file, List<PatcherRange> ranges, final RandomAccessFile scratch) {
    if (this.isInitialized()) {
      // Starts at the number of ranges; the response that brings it to zero closes scratch and,
      // unless a range failed, reports the file updated (the first failed range reports it
      // failed). With an empty list no request is sent, so the file is neither reported nor closed
      // here.
      final Counter requestsRemaining = new Counter(ranges.size());
      
      //fetch differing chunks
      for (PatcherRange range : ranges) {
        // Each range gets its own buffer, so responses never share one.
        final byte[] buffer = new byte[PATCH_BUFFER_SIZE];
        final long start = range.getFrom();
        Log.i(LOG_TAG, file.getFileName() + ": " + range.getFrom() + " to " + range.getTo());
        
        mClient.getRange(file.getServerZFPSource(), range, new ResponseListener<HttpEntity>() {

          @Override
          public void onSuccess(int responseCode, Header[] headers,
              HttpEntity content) {
            InputStream is= null;
            requestsRemaining.decrement();

            try {
              // Each response writes at its own range offset, so ranges may arrive in any order.
              scratch.seek(start);
              
              is = content.getContent();
              int readAmount = 0;
              while ((readAmount = is.read(buffer)) > 0) {
                scratch.write(buffer, 0, readAmount);
              }
              
              //post-process only once the last range has arrived, and only if none failed
              if (requestsRemaining.intValue() <= 0 && !requestsRemaining.hasFailed()) {
                onFileUpdated(file);
              }
            } catch (Exception ex) {
              if (requestsRemaining.fail())
                onFileFailed(file);
            } finally {
              if (is != null) {
                try {
                  is.close();
                } catch (IOException io) {
                  Log.e(LOG_TAG, "IO Exception closing inputstream on fetch range: " + io.getMessage());
                }
              }
              
              //always close scratch file when no more requests
              if (requestsRemaining.intValue() <= 0) {
                try {
                  scratch.close();
                } catch (IOException io) {
                  Log.e(LOG_TAG, "IO Exception closing scratch file on fetch range: " + io.getMessage());
                }
              }
            }
          }

          @Override
          public void onError(int responseCode, String error,
              HttpEntity content) {
            requestsRemaining.decrement();
            if (requestsRemaining.fail())
              onFileFailed(file);
            if (requestsRemaining.intValue() <= 0) {
              try {
                scratch.close();
              } catch (IOException io) {
                Log.e(LOG_TAG, "IO Exception closing scratch file on fetch range: " + io.getMessage());
              }
            }
          }
          
        });
      }
    }
  }

  /** Parse a deploy fingerprint file */
  @Override
  public void processFingerprint(final PatcherFile file) {
    if (this.isInitialized()) {
      mClient.get(file.getServerPath(), new ResponseListener<HttpEntity>() {

        @Override
        public void onSuccess(int responseCode, Header[] headers, HttpEntity content) {
          try {
            FpTask task = new FpTask(EntityUtils.toByteArray(content), file, mFileAccess, Patcher.this);
            execute(new PatcherTask(task));
          } catch (Exception ix) {
            //re-dl on fail
            fetch(file.getServerZFPSource(), file);
          }
        }

        @Override
        public void onError(int responseCode, String error, HttpEntity content) {
          //re-dl on fail
          fetch(file.getServerZFPSource(), file);
        }
        
      });
    }
  }
  
  /**
   * Adds a given task to the threadpool for execution
   * @param task
   */
  private void execute(PatcherTask task) {
    if (mThreadPool != null) {
      this.addToQueue(task);
      mThreadPool.execute(task);
    }
  }
  
  private void notifyPatcherError(PatcherError error) {
    if (mListener != null)
      mListener.onPatchingError(error);
    
    if (mAllOrNothing)
      cancel();
  }
  
  private void notifyCopyFailed(PatcherFile file) {
    if (file != null) {
      String path = file.getLocalPathWithoutZFP();
      
      if (mListener != null)
        mListener.onPatchingCopyFailed(path);
    }
  }
  
  private void copyFiles(List<PatcherFile> copyList) {
    if (copyList != null && mFileAccess != null) {
      for (PatcherFile entry : copyList) {
        Log.d(LOG_TAG, "Copy: " + entry.getLocalScratchPath() + " -> " + entry.getLocalPathWithoutZFP());
        mFileAccess.moveFile(entry.getLocalScratchPath(), entry.getLocalPathWithoutZFP(), 
                                true, FileType.INTERNAL);
        // Success is judged by the target existing after the move, not by the move call itself.
        File target = mFileAccess.getFileObject(entry.getLocalPathWithoutZFP(), FileType.INTERNAL);
        if (target == null || !target.exists()) {
          this.notifyCopyFailed(entry);
        }
      }
    }
  }
  
  /**
   * Deletes every file under dir whose path is not a key of validMap, and every folder left empty;
   * returns whether dir was emptied, and so deleted. This mutates validMap.
   */
  private boolean cleanDirectory(File dir, Map<String, PatcherFile> validMap) {
    boolean deleteThis = false;
    
    if (dir != null && validMap != null) {
      File[] files = dir.listFiles();
      if (files != null) {
        deleteThis = true;
        for (File file : files) {
          if (file.isDirectory()) {
            if (!this.cleanDirectory(file, validMap)) {
              deleteThis = false;
            }
          } else {
            String path = file.getPath();
            // Keys are the absolute root plus the local path (see addToCompleteList), so they
            // compare directly with File.getPath().
            PatcherFile container = validMap.get(file.getPath());
            
            if (container == null) {
              file.delete();
            } else {
              //keep listed file
              validMap.remove(path);
              deleteThis = false;
            }
          }
        }
        
        if (deleteThis) {
          dir.delete();
        }
      }
    }
    
    return deleteThis;
  }
  
  private void forceRemoveScratchFiles(File dir) {
    try {
      if (dir != null && dir.isDirectory()) {
        File[] files = dir.listFiles();
        if (files != null) {
          for (File file : files) {
            if (file.isFile()) {
              //delete scratch files in the dir
              if (file.getAbsolutePath().toLowerCase().contains(PatcherFile.SCRATCH_EXT)) {
                file.delete();
              }
            } else {
              this.forceRemoveScratchFiles(file);
            }
          }
        }
      }
    } catch (SecurityException ex) {
      Log.e(LOG_TAG, "Failed to recursively remove scratch files: " + ex.getMessage());
    }
  }
  
  private void cleanUp(String rootPath, Map<String, PatcherFile> validMap) {
    if (rootPath != null && mFileAccess != null) {
      File root = mFileAccess.getFileObject(rootPath, FileType.INTERNAL);
      if (root != null && root.exists() && root.isDirectory()) {
        // A cancelled run removes only scratch files and reports no missing files.
        if (!mIsCancelled) {
          //clean existing directories and files
          this.cleanDirectory(root, validMap);
          
          //report listed files that were not found on disk
          for (PatcherFile file : validMap.values()) {
            this.notifyCopyFailed(file);
          }
        } else {
          this.forceRemoveScratchFiles(root);
        }
        
        // The deferred parameters are dropped once cleanup has run, so applyPatch cannot repeat
        // it.
        mFileAccess.delete(DEFERRED_PARAM_LOCATION, FileType.INTERNAL_CACHE, true);
      }
    }
  }
  
  private synchronized String getAbsoluteRoot() {
    if (mAbsoluteRoot == null) {
      File root = mFileAccess.getFileObject("/", FileType.INTERNAL);
      mAbsoluteRoot = (root == null ? null : root.getAbsolutePath());
    }
    
    // Cached after the first lookup; falls back to "/" when the storage root cannot be resolved.
    return (mAbsoluteRoot == null ? "/" : mAbsoluteRoot);
  }
  
  private synchronized void addToCompleteList(PatcherFile file) {
    mCompleteFileList.put(getAbsoluteRoot() + file.getLocalPathWithoutZFP(), file);
  }

  private synchronized void addToReadyList(PatcherFile file) {
    mReadyFiles.add(file);
  }
  
  public synchronized List<PatcherFile> getReadyFiles() {
    return mReadyFiles;
  }
  
  private synchronized Map<String, PatcherFile> getCompleteFiles() {
    return mCompleteFileList;
  }
  
  /** Entry failed to update */
  @Override
  public void onFileFailed(PatcherFile file) {
    if (file != null) {
      // A failed file still joins the complete list, so cleanup keeps its path, and it counts as
      // processed so completion can still be reached.
      this.addToCompleteList(file);
      this.incrementProcessedEntries();
      
      // Under all-or-nothing, any failed entry forbids deferring this patch.
      if (mCanDeferPatch && mAllOrNothing) {
        mCanDeferPatch = false;
      }
      
      String errStr = (file == null ? "Unknown file" : file.getLocalPathWithoutZFP());
      this.notifyPatcherError(new PatcherError(PatcherError.CODE.PROCESSING_ERROR, errStr));
  
      this.checkComplete();
    }
  }

  /** Entry was validated successfully */
  @Override
  public void onFileValidated(PatcherFile file) {
    if (file != null) {
      // Validated files are counted but not added to the ready list, so they are never copied.
      this.addToCompleteList(file);
      this.notifyFileUpdate(file, false);
    }
  }

  /** Entry was updated */
  @Override
  public void onFileUpdated(PatcherFile file) {
    if (file != null) {
      this.addToReadyList(file);
      this.addToCompleteList(file);
      this.notifyFileUpdate(file, true);
    }
  }

  /** ToC is parsed, and all relative entries are found */
  @Override
  public void onEntriesFound(int entryCount) {
    this.addTotalEntries(entryCount);
  }

  /** On completion of validation, copy files out of temporary location and into destination */
  @Override
  public synchronized void onTocComplete() {
    if (mRootToc != null && this.isInitialized()) {
      if (!mIsCancelled) {
        if (!mShouldDeferCleanUp) {
          this.copyFiles(this.getReadyFiles());
        }
      } else {
        // Cancelled: nothing downloaded in this run may be copied or deferred.
        mReadyFiles.clear();
      }
      
      // When deferring, the folder, complete map and ready list are stored for applyPatch; a
      // cancelled run stores an empty ready list, so nothing is copied later.
      if (mShouldDeferCleanUp && mCanDeferPatch) {
        DeferredParams params = new DeferredParams( mRootToc.getFolder(), this.getCompleteFiles(), this.getReadyFiles());
        boolean success = mFileAccess.writeObject(DEFERRED_PARAM_LOCATION, params, FileType.INTERNAL_CACHE);
        if (!success) {
          Log.e(LOG_TAG, "Unable to persist clean up parameters for deferred patch operation");
        }
      } else {
        this.cleanUp(mRootToc.getFolder(), this.getCompleteFiles());
      }
      
      if (mListener != null)
        mListener.onPatchingComplete();
      
      // reset clears the root ToC and flags, so the next patch or resume starts a fresh run.
      this.reset();
      
      // The paused ToC is removed after completion so resume cannot restart a finished patch.
      mFileAccess.delete(PAUSED_TOC_LOCATION, FileType.INTERNAL_CACHE, true);
    }
  }

  private synchronized void setPatchApplying(boolean apply) {
    mIsPatchApplying = apply;
  }
  
  /**
   * Indicates whether or not a Patcher deferred patch operation is in-progress.
   * @return true if a patch is applying, false otherwise
   */
  public boolean isPatchApplying() {
    return mIsPatchApplying;
  }
  
  /**
   * Applies the last patch deferring file copy/clean-up operations if available.
   */
  public synchronized void applyPatch() {
    if (this.isInitialized()) {
      DeferredParams params = (DeferredParams)mFileAccess.readObject(DEFERRED_PARAM_LOCATION, FileType.INTERNAL_CACHE);
      
      //ready to patch!
      if (params != null) {
        // isPatchApplying reports true only while the deferred copy and cleanup run on this
        // thread.
        this.setPatchApplying(true);
        this.copyFiles(params.getReadyFiles());
        this.cleanUp(params.getFolder(), params.getCompleteFiles());
        if (mListener != null)
          mListener.onDeferredPatchApplied();
        this.setPatchApplying(false);
      }
    }
  }

  /**
   * Only '*', '?' and '.' are translated; other characters pass into the regex unchanged. Example:
   * "Hello*.csv" becomes "Hello.*\.csv".
   */
  private String globToRegex(String pattern) {
    StringBuilder builder = new StringBuilder();
    
    for (char c : pattern.toCharArray()) {
      switch (c) {
        case '*':
          builder.append(".*");
          break;
        case '?':
          builder.append(".");
          break;
        case '.':
          builder.append("\\.");
          break;
        default:
          builder.append(c);
          break;
      }
    }
    
    return builder.toString();
  }
  
  /**
   * This method deletes any files that match the given glob pattern(s) in a given sub folder.
   * 
   * Operation is run on the calling thread.
   * 
   * @param directory
   * @param globs: List of glob patterns, IE: Hello*.csv, Neutro*.apk, *.png
   */
  public void purgePatchedFiles(String directory, List<String> globs) {
    if (!this.isInitialized() || directory == null || globs == null) {
      Log.e(LOG_TAG, "Patcher uninitialized OR purge request is missing target folder/globs");
    } else {
      File target = mFileAccess.getFileObject(directory, FileType.INTERNAL);
      
      if (target == null || !target.isDirectory()) {
        Log.e(LOG_TAG, "Target folder of purge is null or not a folder");
      } else {
        File[] items = target.listFiles();
        
        if (items != null) {
          for (File item : items) {
            if (item != null) {
              if (item.isDirectory()) {
                // Adds exactly one slash between the folder and the child name before recursing.
                String parent = (!directory.endsWith("/") ? directory + "/" : directory);
                purgePatchedFiles(parent + item.getName(), globs);
              } else {
                for (String pattern : globs) {
                  String checkPattern = globToRegex(pattern);
                  
                  // String.matches needs the whole name to match, so "*.png" will not match
                  // "a.png.bak".
                  if (item.getName().matches(checkPattern)) {
                    if (!item.delete()) {
                      Log.w(LOG_TAG, "Was unable to delete file on patcher purge request: " + item.getAbsolutePath());
                    }
                  }
                }
              }
            }
          }
        }
      }
    }
    
    return;
  }
  
  private synchronized void reset() {
    mInProgress = false;
    this.mRootToc = null;
    mIsCancelled = false;
    mCanDeferPatch = true;
  }
  
  private void notifyFileUpdate(PatcherFile file, boolean notifyProgress) {  
    if (file != null) {
      // Entries are counted whether or not a listener is set.
      this.incrementProcessedEntries();
      
      if (notifyProgress && mListener != null)
        mListener.onPatchingProgressUpdate(file.getLocalPathWithoutZFP(), 
                                       this.getProcessedEntries(), this.getTotalEntries());
      else if (mListener != null)
        mListener.onPatcherFileReady(file.getLocalPathWithoutZFP());
      
      this.checkComplete();
    }
  }
  
  private void checkComplete() {
    // Completion needs every nested ToC saved (count back to zero) and at least as many processed
    // entries as entries found; either alone is not enough.
    if (mNestedTocCount == 0 && 
        (this.getProcessedEntries() >= this.getTotalEntries())) {
      this.onTocComplete();
    }
  }
  
  /**
   * Counts outstanding range requests for a single fetchRange call, and whether any of them failed.
   */
  private class Counter 
  {
    private int _count;
    private boolean _failed;
    
    public Counter(int start) {
      _count = start;
    }
    
    public void decrement() {
      _count--;
    }
    
    public int intValue() {
      return _count;
    }
    
    /** Marks a failed range; true only for the first, so the file is reported failed once. */
    public boolean fail() {
      boolean first = !_failed;
      _failed = true;
      return first;
    }
    
    public boolean hasFailed() {
      return _failed;
    }
  }
  
  private class PatcherHttpClient extends BaseClient 
  {

    public PatcherHttpClient(Context context) {
      super(context);
    }
    
    public void get(String url, ResponseListener<HttpEntity> listener) {
      this.addRequestToQueue(new HttpGetRequest(url, listener));
    }
    
    public void getRange(String url, PatcherRange range, ResponseListener<HttpEntity> listener) {
      Map<String, String> headers = new HashMap<String, String>();
      if (range != null) {
        // HTTP byte ranges include both ends: from 0 to 1023 gives "bytes=0-1023", which is 1024
        // bytes.
        headers.put("Range", this.constructRangeHeaderValue(range));
      }
      this.addRequestToQueue(new HttpGetRequest(url, headers, listener));
    }
    
    private String constructRangeHeaderValue(PatcherRange range) {
      String header = null;
      
      if (range != null) {
        Formatter formatter = new Formatter();
        header = formatter.format("bytes=%d-%d", 
            range.getFrom(), range.getTo()).toString()
            ;
      }
      
      return header;
    }
    
    @Override
    public List<BaseRequest<?>> preQueueDispatch(List<BaseRequest<?>> queue) {
      // Requests are dispatched in the order they were queued.
      return queue;
    }
    
  }
  
  public class PatcherTask extends FutureTask<Void>
  {
    private final BaseTask mTask;
    
    public PatcherTask(BaseTask task) {
      // BaseTask runs as the Runnable; the result is always null.
      super(task, null);
      this.mTask = task;
    }
    
    public boolean cancel() {
      this.mTask.cancel();
      
      // Sets the BaseTask's own cancel flag, then cancels the future without interrupting a
      // running thread.
      return super.cancel(false);
    }
    
    @Override
    protected void done() {
      // Runs on normal completion and on cancel, so finished tasks always leave the queue.
      removeFromQueue(this);
    }
    
    public BaseTask getBaseTask() {
      return this.mTask;
    }
  }
}
