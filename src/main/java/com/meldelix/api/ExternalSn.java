package com.meldelix.api;

import android.content.Context;

import com.meldelix.core.util.Friend;
import com.meldelix.core.util.SocialUtil;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * The user's friends on a social network, read with the session of that network. Each call
 * answers up to limit friends from offset on, with the fields asked for ("zid", "snUid", "name").
 * Failures, and a missing session, reach the listener as 411.
 */
public class ExternalSn {
	private static ExternalSn sExternalSn;
	private final Context mContext;

	private ExternalSn(Context context) {
		mContext = context;
	}

	public static synchronized ExternalSn getSharedInstance(Context context) {
		if (sExternalSn == null) {
			sExternalSn = new ExternalSn(context);
		}
		return sExternalSn;
	}

	public void getFriendList(SocialUtil.SNID snid, String zid, JSONArray fields, String limit, String offset,
			SocialUtil.SocialResponseListener<ArrayList<Friend>> listener) {
		list("ExternalSn.getFriendList", snid, zid, fields, limit, offset, listener);
	}

	/** Only the friends who use this app. */
	public void getAppUsingFriendList(SocialUtil.SNID snid, String zid, JSONArray fields, String limit,
			String offset, SocialUtil.SocialResponseListener<ArrayList<Friend>> listener) {
		list("ExternalSn.getAppUsingFriendList", snid, zid, fields, limit, offset, listener);
	}

	/** Only the friends who do not use this app. */
	public void getNonAppUsingFriendList(SocialUtil.SNID snid, String zid, JSONArray fields, String limit,
			String offset, SocialUtil.SocialResponseListener<ArrayList<Friend>> listener) {
		list("ExternalSn.getNonAppUsingFriendList", snid, zid, fields, limit, offset, listener);
	}

	private void list(String action, SocialUtil.SNID snid, String zid, JSONArray fields, String limit,
			String offset, SocialUtil.SocialResponseListener<ArrayList<Friend>> listener) {
		SocialCall.send(mContext, null, snid, action, 411, false, listener, "zid", zid, "fields", fields,
				"limit", limit, "offset", offset);
	}
}
