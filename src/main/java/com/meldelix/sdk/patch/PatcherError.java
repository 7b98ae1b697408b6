package com.meldelix.sdk.patch;

/**
 * An error Patcher reports to its listener: what went wrong and a message (for a file, its path).
 */
public class PatcherError {
	public enum CODE {
		/** patchToc was given a file that is not a TOC. */
		ERROR_NOT_A_TOC_FILE,
		/** A TOC could not be fetched. */
		ERROR_TOC_DOWNLOAD_FAILED,
		/** A file could not be fetched, patched or saved. */
		PROCESSING_ERROR
	}

	private final CODE mCode;
	private final String mMessage;

	public PatcherError(CODE code, String message) {
		mCode = code;
		mMessage = message;
	}

	public CODE getCode() {
		return mCode;
	}

	public String getMessage() {
		return mMessage;
	}
}
