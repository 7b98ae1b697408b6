package com.meldelix.api;

import android.content.Context;

import com.meldelix.core.util.Friend;
import com.meldelix.core.util.SocialUtil;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * The user's neighbors in the game, kept by the server, for the user of the session of the snid
 * given. add, confirm, deny and remove answer with the users they changed. Failures reach the
 * listener as 422; a missing session as 411.
 */
public class Neighbors {
	private static Neighbors sNeighbors;
	private final Context mContext;

	private Neighbors(Context context) {
		mContext = context;
	}

	public static synchronized Neighbors getSharedInstance(Context context) {
		if (sNeighbors == null) {
			sNeighbors = new Neighbors(context);
		}
		return sNeighbors;
	}

	/** Invites the users to be neighbors. */
	public void add(SocialUtil.SNID snid, JSONArray zids, SocialUtil.SocialResponseListener<ArrayList<Friend>> listener) {
		change("Neighbors.add", snid, zids, listener);
	}

	/** Accepts the users' invites. */
	public void confirm(SocialUtil.SNID snid, JSONArray zids, SocialUtil.SocialResponseListener<ArrayList<Friend>> listener) {
		change("Neighbors.confirm", snid, zids, listener);
	}

	/** Turns the users' invites down. */
	public void deny(SocialUtil.SNID snid, JSONArray zids, SocialUtil.SocialResponseListener<ArrayList<Friend>> listener) {
		change("Neighbors.deny", snid, zids, listener);
	}

	public void remove(SocialUtil.SNID snid, JSONArray zids, SocialUtil.SocialResponseListener<ArrayList<Friend>> listener) {
		change("Neighbors.remove", snid, zids, listener);
	}

	/** The neighbors; with sinceLast only those made since the user's last get. */
	public void get(SocialUtil.SNID snid, boolean sinceLast, SocialUtil.SocialResponseListener<ArrayList<Friend>> listener) {
		SocialCall.send(mContext, null, snid, "Neighbors.get", 422, false, listener, "sinceLast", sinceLast);
	}

	/** The open invites sent to the user. */
	public void getPendingInvites(SocialUtil.SNID snid, SocialUtil.SocialResponseListener<ArrayList<Friend>> listener) {
		SocialCall.send(mContext, null, snid, "Neighbors.getPendingInvites", 422, false, listener);
	}

	/** The open invites the user sent. */
	public void getSentInvites(SocialUtil.SNID snid, SocialUtil.SocialResponseListener<ArrayList<Friend>> listener) {
		SocialCall.send(mContext, null, snid, "Neighbors.getSentInvites", 422, false, listener);
	}

	/** Whether zid is the user's neighbor; with includePending an open invite either way counts too. */
	public void areNeighbors(SocialUtil.SNID snid, String zid, boolean includePending,
			SocialUtil.SocialResponseListener<Boolean> listener) {
		SocialCall.send(mContext, null, snid, "Neighbors.areNeighbors", 422, true, listener, "zid", zid,
				"includePending", includePending);
	}

	private void change(String action, SocialUtil.SNID snid, JSONArray zids,
			SocialUtil.SocialResponseListener<ArrayList<Friend>> listener) {
		SocialCall.send(mContext, null, snid, action, 422, false, listener, "zids", zids);
	}
}
