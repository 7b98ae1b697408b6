package com.meldelix.core.localstorage;

import com.meldelix.core.localstorage.fileaccess.FileAccess;

/**
 * The process's local storage: one FileAccess shared by every caller.
 */
public enum LocalStorage {
    INSTANCE;

    private final FileAccess mFileAccess = new FileAccess();

    public FileAccess getFileAccessManager() {
        return mFileAccess;
    }
}
