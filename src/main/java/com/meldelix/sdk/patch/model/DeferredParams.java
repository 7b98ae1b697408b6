package com.meldelix.sdk.patch.model;

import com.meldelix.core.localstorage.fileaccess.SerializableObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What a deferred patch leaves for applyPatch: the destination folder, every file the patch lists
 * (by absolute path) and the files waiting to be copied.
 */
public class DeferredParams extends SerializableObject {

	private static final long serialVersionUID = 1L;

	private final String mFolder;
	private final HashMap<String, PatcherFile> mCompleteFiles;
	private final ArrayList<PatcherFile> mReadyFiles;

	public DeferredParams(String folder, Map<String, PatcherFile> completeFiles, List<PatcherFile> readyFiles) {
		mFolder = folder;
		mCompleteFiles = new HashMap<String, PatcherFile>(completeFiles);
		mReadyFiles = new ArrayList<PatcherFile>(readyFiles);
	}

	public String getFolder() {
		return mFolder;
	}

	public Map<String, PatcherFile> getCompleteFiles() {
		return mCompleteFiles;
	}

	public List<PatcherFile> getReadyFiles() {
		return mReadyFiles;
	}

	@Override
	public void preSerialize() {}

	@Override
	public void postInflation() {}
}
