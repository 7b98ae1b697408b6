package com.meldelix.core.localstorage.fileaccess;

import java.io.Serializable;

/**
 * An object FileAccess keeps with Java serialization. preSerialize runs before it is written,
 * postInflation after it is read back.
 */
public abstract class SerializableObject implements Serializable {
    private static final long serialVersionUID = 1L;

    public abstract void preSerialize();

    public abstract void postInflation();
}
