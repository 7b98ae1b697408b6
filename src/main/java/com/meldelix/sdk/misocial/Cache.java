/*
 * Keeps per-network social data in memory: neighbor id lists, friend lists with the time they were
 * stored, and the times friend requests were sent. Each kind is held in a SparseArray keyed by the
 * SNID ordinal. One instance is shared through getSharedInstance, whose first call also sets up
 * file access with the context it is given. Only the neighbor lists are persisted: writeStore
 * saves them as a JSON object in the external cache, and initNeighbors reads that file back,
 * replacing the in-memory list for each network it finds. setNeighbors and getNeighborsOnNetwork
 * pass list references, not copies, so edits by the caller show up in the cache.
 */
package com.meldelix.sdk.misocial;

import android.content.Context;
import android.util.SparseArray;

import com.meldelix.core.localstorage.LocalStorage;
import com.meldelix.core.localstorage.fileaccess.FileAccess;
import com.meldelix.core.localstorage.fileaccess.FileAccess.FileType;
import com.meldelix.core.util.Friend;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil.SNID;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Cache
{
	private static final String TAG = "MiSocialCache"; 
	private static final String TARGET_BASE = "MiSocialCacheFolder/";
	private static final String TARGET_NEIGHBORS = TARGET_BASE + "neighbors.txt";
	private static Cache sCache;
	
	/**
	 * All four maps are keyed by snid.ordinal(); the request map holds, per friend uid, the
	 * System.currentTimeMillis() of the last request.
	 */
	private final SparseArray<ArrayList<String>> mNeighborLists;
	private final SparseArray<ArrayList<Friend>> mFriendsLists;
	private final SparseArray<HashMap<String, Long>> mRequestLists;
	/**
	 * Epoch millis at which the matching mFriendsLists entry was stored; the two are set and
	 * removed together.
	 */
	private final SparseArray<Long> mFriendsUpdates;
	
	private final FileAccess mFileAccess;
	
	private final Context mContext;
	
	private Cache(Context context) {
		this.mNeighborLists = new SparseArray<ArrayList<String>>();
		this.mFriendsLists = new SparseArray<ArrayList<Friend>>();
		this.mRequestLists = new SparseArray<HashMap<String, Long>>();
		this.mFriendsUpdates = new SparseArray<Long>();
		this.mFileAccess = LocalStorage.INSTANCE.getFileAccessManager();

		this.mContext = context;
		// File access is initialized here, before initNeighbors or writeStore can read or write
		// through it.
		this.mFileAccess.init(this.mContext);
	}
	
	/**
	 * Later calls ignore ctx and return the instance built with the first context.
	 */
	public static Cache getSharedInstance(Context ctx)
	{
		if (null == sCache)
		{
			sCache = new Cache(ctx);
		}
		
		return sCache;
	}
	
	public void storeFriendData(SNID snid, ArrayList<Friend> friendData)
	{
		// A null list clears both the stored friends and their timestamp.
		if (null == friendData)
		{
			mFriendsLists.remove(snid.ordinal());
			mFriendsUpdates.remove(snid.ordinal());
		}
		else
		{
			mFriendsLists.put(snid.ordinal(), friendData);
			mFriendsUpdates.put(snid.ordinal(), Long.valueOf(System.currentTimeMillis()));
		}
	}
	
	public void storeRequestedFriends(SNID snid, ArrayList<Friend> friends)
	{
		// Null or empty input is ignored, so no empty map is created for the network.
		if (null == friends || 0 == friends.size())
			return;
		
		HashMap<String, Long> networkRequests = mRequestLists.get(snid.ordinal());
		if (null == networkRequests)
		{
			networkRequests = new HashMap<String, Long>(friends.size());
			mRequestLists.put(snid.ordinal(), networkRequests);
		}
		
		// All friends in one call share this timestamp; a friend already present has its time
		// overwritten with the newer one.
		long now = System.currentTimeMillis();
		
		for (Friend friend : friends)
		{
			networkRequests.put(friend.mSNUID, now);
		}
	}
	
	/**
	 * Returns null when the network has no recorded requests; otherwise one Friend per requested
	 * uid, in HashMap iteration order.
	 */
	public ArrayList<Friend> recentRequestedFriendsForNetwork(SNID snid)
	{
		HashMap<String, Long> netwkReqs = mRequestLists.get(snid.ordinal());
		if (null == netwkReqs || netwkReqs.size() < 1)
			return null;
		
		ArrayList<Friend> retFriends = new ArrayList<Friend>(netwkReqs.size());
		for (String key : netwkReqs.keySet()) {
			retFriends.add(new Friend(null, key));
		}
		return retFriends;
	}
	
	/**
	 * withinTime is an absolute epoch-millis cutoff, not a duration: a request at 1000 is included
	 * for withinTime 900 and excluded for 1500. An empty list, not null, comes back when requests
	 * exist but none is recent enough.
	 */
	public ArrayList<Friend> recentRequestedFriendsForNetwork(SNID snid, long withinTime)
	{
		HashMap<String, Long> netwkReqs = mRequestLists.get(snid.ordinal());
		if (null == netwkReqs || netwkReqs.size() < 1)
			return null;
		
		ArrayList<Friend> retFriends = new ArrayList<Friend>(netwkReqs.size());
		for (String key : netwkReqs.keySet()) {
			long requestedTime = netwkReqs.get(key).longValue();
			if (requestedTime >= withinTime) {
				retFriends.add(new Friend(null, key));
			}
		}
		return retFriends;
	}
	
	/**
	 * Returns -1 both when the network has no requests and when this uid was never requested.
	 */
	public long lastRequestTimeForFriend(SNID snid, String friendSNuid) {
		HashMap<String, Long> netwkReqs = mRequestLists.get(snid.ordinal());
		if (null == netwkReqs || netwkReqs.size() < 1)
			return -1;
		Long requestedTime = netwkReqs.get(friendSNuid);
		return null != requestedTime ? requestedTime.longValue() : -1;
	}
	
	public void addNeighbors(SNID snid, ArrayList<String> neighborZIDs)
	{
		ArrayList<String> neighbors = mNeighborLists.get(snid.ordinal());
		// The first list for a network is copied; later calls append to it, keeping duplicates.
		if (null == neighbors) {
			neighbors = new ArrayList<String>(neighborZIDs);
			mNeighborLists.put(snid.ordinal(), neighbors);
		} else {
			neighbors.addAll(neighborZIDs);
		}
	}
	
	public ArrayList<String> getNeighborsOnNetwork(SNID snid) 
	{
		return mNeighborLists.get(snid.ordinal());
	}
	
	public void setNeighbors(SNID snid, ArrayList<String> neighborZIDs)
	{
		if (null == neighborZIDs || 0 == neighborZIDs.size()) {
			mNeighborLists.remove(snid.ordinal());
		} else {
			// The caller's list is stored as is; an empty or null list removes the network
			// instead.
			mNeighborLists.put(snid.ordinal(), neighborZIDs);
		}
	}

	public void removeNeighbors(SNID snid, ArrayList<String> neighborZIDs) {
		ArrayList<String> neighbors = mNeighborLists.get(snid.ordinal());
		if (null != neighbors) {
			// removeAll drops every occurrence of each given id.
			neighbors.removeAll(neighborZIDs);
		}
	}
	
	public boolean isNeighbor(SNID snid, String neighborZID) {
		ArrayList<String> neighbors = mNeighborLists.get(snid.ordinal());
		return neighbors != null ? neighbors.contains(neighborZID) : false;
	}

	/**
	 * Expects the format writeStore produces: a JSON object whose keys are decimal SNID ordinals
	 * and whose values are arrays of id strings. A missing file gives null text, and nothing is
	 * loaded.
	 */
	public void initNeighbors() {
		try {
			String neighborText = this.mFileAccess.readFileText(TARGET_NEIGHBORS, FileType.EXTERNAL_CACHE);
			if (neighborText != null) {
				JSONObject jsonObject = new JSONObject(neighborText);
				String tempKey;
				JSONArray tempArray;
				Iterator<String> keys = jsonObject.keys();
				while (keys.hasNext()) {
					tempKey = keys.next();
					tempArray = jsonObject.getJSONArray(tempKey);

					ArrayList<String> stringArray = new ArrayList<String>();
					
					int arrayLength = tempArray.length();
					// Reads from the last element down, so a saved ["a","b"] is loaded as
					// ["b","a"].
					while (--arrayLength >= 0) {
						stringArray.add(tempArray.getString(arrayLength));
					}
					
					this.mNeighborLists.put(Integer.parseInt(tempKey), stringArray);
				}
			}
			
			Log.e(TAG, "MNeighbors created: " + mNeighborLists.get(SNID.Facebook.ordinal()));
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}
	}
	
	public void writeStore() {
		if (null != mNeighborLists) {
			Log.e(TAG, "Writing mNeighborLists to file: " + mNeighborLists.get(SNID.Facebook.ordinal()));
			
			JSONObject jsonObject = new JSONObject();
			int len = mNeighborLists.size();
			// Each network becomes one entry, keyed by its ordinal as text; a JSONException skips
			// only that entry and the rest are still saved.
			while (--len >= 0) {
				try {
					jsonObject.put(Integer.toString(mNeighborLists.keyAt(len)), new JSONArray(mNeighborLists.valueAt(len)));
					Log.e(TAG, " Created the jsonArray: " + new JSONArray(mNeighborLists.valueAt(len)).toString());
					
				} catch (JSONException e) {
					Log.e(TAG, e.getMessage());
				}
			}
			
			// The whole file is overwritten with the current lists.
			this.mFileAccess.saveToFile(TARGET_NEIGHBORS, jsonObject.toString(), FileType.EXTERNAL_CACHE);
		}
	}
}
