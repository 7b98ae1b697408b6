package com.meldelix.api;

import android.content.Context;
import android.text.TextUtils;

import com.meldelix.core.util.Friend;
import com.meldelix.core.util.SocialUtil;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Maps users between a social network's user ids and zids, as an app-level call (the app id, no
 * user session), so it works before the user has a session. Failures reach the listener as 420.
 */
public class Zids {
	private static Zids sZids;
	private final Context mContext;
	private final String mAppId;

	private Zids(Context context, String appId) {
		mContext = context;
		mAppId = appId;
	}

	/**
	 * One instance at a time: a call with another app id replaces it.
	 */
	public static synchronized Zids getSharedInstance(Context context, String appId) {
		if (sZids == null || !TextUtils.equals(sZids.mAppId, appId)) {
			sZids = new Zids(context, appId);
		}
		return sZids;
	}

	/**
	 * With SNID.Meldelix the ids are zids and each known one comes back with its network user id;
	 * with a network's snid they are that network's user ids and each comes back with its zid.
	 */
	public void map(SocialUtil.SNID snid, JSONArray ids, SocialUtil.SocialResponseListener<ArrayList<Friend>> listener) {
		SocialCall.send(mContext, mAppId, snid, "Zids.map", 420, false, listener, "ids", ids);
	}
}
