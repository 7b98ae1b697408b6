package com.meldelix.sdk.patch.model;

/**
 * One line of a TOC: {@code md5<TAB>name<TAB>size[<TAB>priority]}. The priority is 0 when absent.
 */
public class TOCEntry {

	private String mMd5;
	private PatcherFile mPatcherFile;
	private long mFileSize;
	private int mPriority;

	public String getMd5() {
		return mMd5;
	}

	public void setMd5(String md5) {
		mMd5 = md5;
	}

	public PatcherFile getPatcherFile() {
		return mPatcherFile;
	}

	public void setPatcherFile(PatcherFile patcherFile) {
		mPatcherFile = patcherFile;
	}

	public long getFileSize() {
		return mFileSize;
	}

	/** @throws NumberFormatException when size is not a whole number */
	public void setFileSize(String size) {
		mFileSize = Long.parseLong(size.trim());
	}

	public int getPriority() {
		return mPriority;
	}

	/** @throws NumberFormatException when priority is not a whole number */
	public void setPriority(String priority) {
		mPriority = Integer.parseInt(priority.trim());
	}
}
