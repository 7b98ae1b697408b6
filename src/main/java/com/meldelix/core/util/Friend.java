package com.meldelix.core.util;

import java.io.Serializable;

/**
 * A user as a social call returns it: the zid, the network user id and the name.
 */
public class Friend implements Serializable {
    private static final long serialVersionUID = 1L;
    public String mZid;
    public String mSNUID;
    public String mName;

    public Friend(String zid, String snuid) {
        this(zid, snuid, null);
    }

    public Friend(String zid, String snuid, String name) {
        mZid = zid;
        mSNUID = snuid;
        mName = name;
    }

    @Override
    public String toString() {
        return "Friend{zid=" + mZid + ", snuid=" + mSNUID + ", name=" + mName + "}";
    }
}
