package com.meldelix.sdk.patch;

/**
 * Interface/listener of callbacks anticipated
 * from a patcher; these are here also used
 * as defacto-verbose-interfaces for knowing
 * what happened in the patching process.
 */
public interface PatcherListener {
	/**
	 * Callback for when patcher completes
	 */
	void onPatchingComplete();
	
	/**
	 * Callback for when patching is cancelled
	 */
	void onPatcherCancelled();
	
	/**
	 * Callback for when patcher reports file is
	 * loaded and pre-cached (where applicable)
	 * @param filePath path to file that is ready
	 */
	void onPatcherFileReady(String filePath);
	
	/**
	 * Callback for any error the patcher may surface
	 */
	void onPatchingError(PatcherError error);
	
	/**
	 * Callback for all patcher progress, specific to download
	 * @param filePath file path of file in context of progress
	 * @param progress value of progress (bytes read, percent complete, etc)
	 * @param total value of total such that progress / total yields progress percent
	 */
	void onPatchingProgressUpdate(String filePath, int progress, int total);
	
	/**
	 * Callback informing when a file is impossible to copy from local cache
	 * @param filePath path of failed file
	 */
	void onPatchingCopyFailed(String filePath);

	/**
	 * Callback for when a deferred patch is applied
	 */
	void onDeferredPatchApplied();
}
