/*
 * Gives a game a static, singleton-backed API for connecting a player to a social network, reading
 * friend lists, sending requests, publishing feeds and managing neighbors. initialize must run
 * first. The other static entry points check their arguments, call checkInitialized and mostly
 * forward to a private ...Impl method on the single instance. Friend-list, neighbor and
 * friend-targeted feed calls need a session in UserSessionManager, which in this class only the
 * Facebook connect path creates; a missing session is reported through the listener as 411 instead
 * of thrown. Results arrive asynchronously from the Zids, ExternalSn, Neighbors and
 * FacebookWrapper helpers. Friend lists, request-dialog results and neighbor add, confirm and deny
 * outcomes are also written to the shared Cache before the caller's listener runs.
 */
package com.meldelix.sdk.misocial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.meldelix.api.ExternalSn;
import com.meldelix.api.Neighbors;
import com.meldelix.api.Zids;
import com.meldelix.core.anon.AnonymousAuth;
import com.meldelix.core.anon.AnonymousAuth.AnonymousAuthListener;
import com.meldelix.core.usersession.FacebookUserSession;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.Friend;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;
import com.meldelix.core.util.SocialUtil.SNID;
import com.meldelix.core.util.SocialUtil.SocialResponseListener;
import com.meldelix.sdk.snwrappers.FacebookWrapper;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

// This class is an interface to MiSocial - the social interaction library.
// For Facebook interaction's, facebook android sdk needs to be included before using this class
public class MiSocial {
	final static String DAPI_SESSION_KEY_SNUID = "key_snuid";
	final static String DAPI_SESSION_KEY_ZID = "key_zid";
	final static String DAPI_SESSION_KEY_HASH = "hash";
	final static String DAPI_SESSION_KEY_HASH_EXPIRES = "hash_expiry";
	public static final int DEFAULT_FRIENDS_LIMIT = 50;
	/**
	 * Bundle key read from sendRequestToFriends' optionalArgs; a true value picks the
	 * suggested-friends dialog, and the key is removed from the bundle before the bundle reaches
	 * either dialog.
	 */
	public static final String USE_SUGGESTED_FRIENDS = "useSuggestedFriends";
	
	private final static String TAG = "MiSocial";
	private final static String SHARED_PREFERENCES = "MiSocial";
	/**
	 * The single instance, set once by initialize and then read by the static entry points.
	 */
	private static MiSocial sMiSocialInstance = null;
	private final Context mContext;
	private final String mZLiveAppId;
	/**
	 * Null until the first Facebook connect, then reassigned by FacebookWrapper.getInstance on
	 * every Facebook connect; authorizeCallback, disconnect and the request and feed paths test it
	 * before use.
	 */
	private FacebookWrapper mFBWrapper;
	private final Neighbors mNeighbors;
	private final ExternalSn mExternalSn;
	/**
	 * Fields asked for on each friend by all three friend-list calls: zid, snUid and name, filled
	 * once in the constructor and shared by every such request.
	 */
	private final JSONArray mResponseFields;
	private final UserSessionManager mSessionManager;
	/**
	 * Built on the first Facebook connect and attached to the wrapper only after a session exists;
	 * it pushes refreshed access tokens into the stored Facebook session.
	 */
	private FacebookWrapper.FaceBookTokenUpdateListener mFbTokenUpdateListner;
	/**
	 * Holds friend pages, friends sent requests and neighbor zids; the recent-request getters
	 * below answer from it without a network call.
	 */
	private final Cache mCache;
	
	/**
	 * Arguments are checked on every call, even after the instance exists, so a later call with a
	 * null context still throws; once the instance exists, a later call with another app id is
	 * ignored and the first instance stays.
	 */
	public static synchronized void initialize(final Context context, final String zLiveAppId) 
			throws InvalidParameterException {
		if(context == null) {
			throw new InvalidParameterException("Context is required for registering game with MiSocial");
		}
		if(TextUtils.isEmpty(zLiveAppId)) {
			throw new InvalidParameterException("ZLiveAppId is required for registering game with MiSocial");
		}
		// The test and the assignment both sit inside a static synchronized method, so concurrent
		// initialize calls create at most one instance.
		if (null == sMiSocialInstance) {
			sMiSocialInstance = new MiSocial(context, zLiveAppId);
		}
	}
	
	/**
	 * An uninitialized state is reported here as InvalidParameterException, while checkInitialized
	 * reports it as IllegalStateException.
	 */
	public static synchronized MiSocial getInstance() throws InvalidParameterException {
		if (null == sMiSocialInstance) {
			throw new InvalidParameterException("miSocial isn't initialized");
		}
		return sMiSocialInstance;
	}
	
	// Connects to SN.
	public static void connectToSN(final Activity activity, 
			final SocialUtil.SNID snid, String appId, 
			final SocialUtil.SocialResponseListener<String> listener) 
			throws InvalidParameterException {
		// Argument checks run before checkInitialized, so bad arguments throw
		// InvalidParameterException even when initialize has not run; only then does an
		// uninitialized class throw IllegalStateException.
		if(activity == null) {
			throw new InvalidParameterException("activity can't be null");
		}
		if(listener == null) {
			throw new InvalidParameterException("listener required for callbacks");
		}
		if(TextUtils.isEmpty(appId)) {
			throw new InvalidParameterException("Need a valid appId for connecting to sn");
		}
		checkInitialized();
		sMiSocialInstance.connectToSNImpl(activity, snid, appId, listener);
	}
	
	private void connectToSNImpl(final Activity activity, 
			final SocialUtil.SNID snid, String appId, 
			final SocialUtil.SocialResponseListener<String> listener) throws InvalidParameterException {
		// A null snid makes this switch throw NullPointerException; only Facebook and Anonymous
		// are handled, and any other id throws InvalidParameterException synchronously, before any
		// callback.
		switch (snid) {
		case Facebook: {
			// The token handler must exist before login so it can be attached once the zid lookup
			// finishes. It is made once, on the first connect.
			if(mFbTokenUpdateListner == null) {
				this.initializeFacebookTokenUpdater();
			}
			// A wrapper is fetched for the given appId on each Facebook connect, and later calls
			// such as authorizeCallback, disconnect and the request and feed dialogs use whichever
			// one was fetched last.
			mFBWrapper = FacebookWrapper.getInstance(this.mContext, appId);
			// Login is asynchronous: on success the wrapper's Facebook user id is mapped to a zid,
			// and only after that mapping succeeds is a session stored and the zid given to the
			// caller.
			mFBWrapper.login(activity, new SocialUtil.SocialResponseListener<Integer>() {
				@Override
				public void onRequestComplete(Integer responseData) {
					try {
						// getZidOnSN throws if its listener is null or the class is not
						// initialized; the catch below turns any exception raised while starting
						// the lookup into error 405.
						MiSocial.getZidOnSN(snid, mFBWrapper.getUserId(), 
								new SocialUtil.SocialResponseListener<String>() {
							@Override
							public void onRequestComplete(String zid) {
									// An empty or null zid counts as a failed login and is
									// reported as 405, so no session is stored and no token
									// listener is attached.
									if(TextUtils.isEmpty(zid)) {
										listener.onError(405, 
												"MiSocial Login to SN failed to get the zid");
										return;
									}
	
									FacebookUserSession fbSession;
									// An existing Facebook session is kept as it is, so this
									// connect does not overwrite its zid or token; a new session
									// is built from the wrapper's user id, access token and expiry
									// only when none is stored.
									fbSession = (FacebookUserSession)mSessionManager.getSession(SNID.Facebook);
									if(fbSession == null) {
										fbSession = new FacebookUserSession(zid, mZLiveAppId, 
												mFBWrapper.getUserId(), mFBWrapper.getAccessToken(), 
												mFBWrapper.getAccessTokenExpTime());
										mSessionManager.addSession(snid, fbSession);
									}
									// Registered only after a session exists, so the token update
									// handler finds a session to update. The wrapper keeps it once,
									// however often the user connects.
									mFBWrapper.addTokenUpdateListener(mFbTokenUpdateListner);
									// Exceptions thrown by the caller's callback are logged and
									// kept from propagating back into the lookup.
									try {
										listener.onRequestComplete(zid);
									} catch (Exception e) {
										Log.e(TAG, "Callback on the listener failed", e);
									}
								}
	
								@Override
								public void onError(int statusCode, String errorMessage) {
									// Whatever status the zid lookup reported, the caller sees 405
									// with a fixed message, and the original status and message
									// are dropped.
									try {
										listener.onError(405, 
												"MiSocial Login to SN failed to get the zid");
									} catch (Exception e) {
										Log.e(TAG, "Callback on the listener failed", e);
									}
								}
	
							});
					} catch (Exception e) {
						Log.e(TAG, e.getMessage(), e);
						listener.onError(405, "MiSocial Login to SN failed to get zid");
					}
				}
	
				@Override
				public void onError(int statusCode, String errorMessage) {
					try {
						// Login failures pass the wrapper's own status and message through
						// unchanged.
						listener.onError(statusCode, errorMessage);
					} catch (Exception e) {
						Log.e(TAG, "Callback on the listener failed", e);
					}
				}
	
			});
			break;
		}

		case Anonymous: {
			// Each anonymous connect builds a fresh AnonymousAuth, and this class adds no session
			// to the session manager on this path.
			final AnonymousAuth anonAuth = new AnonymousAuth(mContext, appId);
			anonAuth.connect(new AnonymousAuthListener() {
				@Override
				public void onSuccess(String zid) {
					// The listener is called directly on this path, so an exception it throws is
					// not caught by this class.
					listener.onRequestComplete(zid);
				}

				@Override
				public void onError(int errorCode, String errorDescription) {
					listener.onError(errorCode, errorDescription);
				}
			});

			break;
		}

		default: {
			Log.e(TAG, "Unknown SN");
			throw new InvalidParameterException("Unknown SN id "+ snid);
		}
		}
	}

	// must be called from Activity's onActivityResult() method.
	public static void authorizeCallback(int requestCode, int resultCode, Intent data) 
												throws IllegalStateException {
		// Needs initialize to have run; the result is forwarded only when a Facebook connect has
		// set the wrapper, otherwise it is dropped with no error.
		checkInitialized();
		sMiSocialInstance.authorizeCallbackImpl(requestCode, resultCode, data);
	}
	
	private void authorizeCallbackImpl(int requestCode, int resultCode, Intent data) {
		if (null != mFBWrapper) {
			mFBWrapper.authorizeCallback(requestCode, resultCode, data);
		}
	}

	// disconnects player from the SN. Player needs to re-login after this.
	public static void disconnectFromSN(final SNID snid,
			final SocialResponseListener<Integer> listener) 
					throws InvalidParameterException {
		if(listener == null) {
			throw new InvalidParameterException("listener required for callbacks");
		}
		checkInitialized();
		sMiSocialInstance.disconnectFromSNImpl(snid, listener);
	}
	
	private void disconnectFromSNImpl(final SNID snid,
			final SocialResponseListener<Integer> listener) 
					throws InvalidParameterException {
		// Only Facebook can be disconnected; other ids throw InvalidParameterException, and a null
		// snid throws NullPointerException.
		switch(snid) {
		case Facebook: {
			// Disconnecting before any Facebook connect throws synchronously instead of calling
			// the listener.
			if(null == mFBWrapper){
				Log.e(TAG, "Not connected to fb");
				throw new InvalidParameterException("Not connected to Fb - cannot disconnect if not " +
						"connected");
			}
			
			mFBWrapper.logout(new SocialUtil.SocialResponseListener<Integer>() {
				@Override
				public void onRequestComplete(Integer responseData) {
					// The stored session is deleted before the caller hears of success, so
					// session-gated calls made from inside the callback already get 411;
					// mFBWrapper stays set, and the request and feed paths rely on its
					// hasValidSession.
					mSessionManager.deleteSession(snid);
					try {
						listener.onRequestComplete(responseData);
					} catch (Exception e) {
						Log.e(TAG, "Callback on the listener failed", e);
					}
				}
				@Override
				public void onError(int statusCode, String errorMessage) {
					try {
						listener.onError(statusCode, errorMessage);
					} catch (Exception e) {
						Log.e(TAG, "Callback on the listener failed", e);
					}
				}

			});
			break;
		}
		default: {
			Log.e(TAG, "Unknown SN");
			throw new InvalidParameterException("Unknown SN id "+ snid);
		}
		}
	}
		
	// gets the player's friends on the specified SN. offset and limit determine the range
	public static void getFriendsOnSN(final SNID snid, int offset, int limit,
			final SocialUtil.SocialResponseListener<ArrayList<Friend>> listener) throws InvalidParameterException {
		if(listener == null) {
			throw new InvalidParameterException("listener required for callbacks");
		}
		checkInitialized();
		// A missing session is reported through the listener as 411 on the caller's thread, and no
		// request is sent.
		if(!sMiSocialInstance.mSessionManager.hasSession(snid)) {
			listener.onError(411, 
							 "User not connected to sn - call connect to SN with snid "+snid);
			return;
		}
		sMiSocialInstance.getFriendsOnSNImpl(snid, offset, limit, listener);
	}
	
	private void getFriendsOnSNImpl(final SNID snid, int offset, int limit,
			final SocialUtil.SocialResponseListener<ArrayList<Friend>> listener) throws InvalidParameterException {
		// ExternalSn takes limit before offset, both as decimal strings; offset 0 with limit 50
		// passes "50" and then "0".
		mExternalSn.getFriendList(snid, mSessionManager.getSession(snid).mZid, mResponseFields,
				String.valueOf(limit), String.valueOf(offset), 
				new SocialUtil.SocialResponseListener<ArrayList<Friend>>() {

			@Override
			public void onRequestComplete(ArrayList<Friend> response) {
				// The page is cached under snid before the caller's listener runs, so the cache
				// keeps it even if that listener throws.
				mCache.storeFriendData(snid, response);
				try {
					listener.onRequestComplete(response);
				} catch (Exception e) {
					Log.e(TAG, "Callback on the listener failed", e);
				}
			}

			@Override
			public void onError(int statusCode, String errorMessage) {
				try {
					// Unlike the app-using and non-app-using variants, this one passes the
					// original status and message through.
					listener.onError(statusCode, errorMessage);
				} catch (Exception e) {
					Log.e(TAG, "Callback on the listener failed", e);
				}
			}
		});
	}

	// gets the player's friends on the specified SN that are using this game. 
	// offset and limit determine the range
	public static void getAppUsingFriendsOnSN(final SNID snid, int offset, int limit,
			final SocialUtil.SocialResponseListener<ArrayList<Friend>> listener) throws InvalidParameterException {
		if(listener == null) {
			throw new InvalidParameterException("listener required for callbacks");
		}
		checkInitialized();
		if(!sMiSocialInstance.mSessionManager.hasSession(snid)) {
			listener.onError(411, 
							 "User not connected to sn - call connect to SN with snid "+snid);
			return;
		}
		sMiSocialInstance.getAppUsingFriendsOnSNImpl(snid, offset, limit, listener);
	}
	
	private void getAppUsingFriendsOnSNImpl(final SNID snid, int offset, int limit,
			final SocialUtil.SocialResponseListener<ArrayList<Friend>> listener) throws InvalidParameterException {
		// Same request shape as getFriendsOnSNImpl, for friends that use this app; limit still
		// goes before offset, and the page is cached under snid on success.
		mExternalSn.getAppUsingFriendList(snid, mSessionManager.getSession(snid).mZid, mResponseFields,
				String.valueOf(limit), String.valueOf(offset),
				new SocialUtil.SocialResponseListener<ArrayList<Friend>>() {

			@Override
			public void onRequestComplete(ArrayList<Friend> response) {
				mCache.storeFriendData(snid, response);
				try {
					listener.onRequestComplete(response);
				} catch (Exception e) {
					Log.e(TAG, "Callback on the listener failed", e);
				}
			}

			@Override
			public void onError(int statusCode, String errorMessage) {
				try {
					// Every failure is reported as 411 with a fixed message, so the caller never
					// sees the original status.
					listener.onError(411, 
							"SNAPI/RTU get friends call failed");
				} catch (Exception e) {
					Log.e(TAG, "Callback on the listener failed", e);
				}
			}
		});
	}

	// gets the player's friends on the specified SN that are not using this game. 
	// offset and limit determine the range
	public static void getNonAppUsingFriendsOnSN(final SNID snid, int offset, int limit,
			final SocialUtil.SocialResponseListener<ArrayList<Friend>> listener) throws InvalidParameterException {
		if(listener == null) {
			throw new InvalidParameterException("listener required for callbacks");
		}
		checkInitialized();
		if(!sMiSocialInstance.mSessionManager.hasSession(snid)) {
			listener.onError(411, 
							 "User not connected to sn - call connect to SN with snid "+snid);
			return;
		}
		sMiSocialInstance.getNonAppUsingFriendsOnSNImpl(snid, offset, limit, listener);
	}
	
	private void getNonAppUsingFriendsOnSNImpl(final SNID snid, int offset, int limit,
			final SocialUtil.SocialResponseListener<ArrayList<Friend>> listener) throws InvalidParameterException {
		// Friends that do not use this app, fetched and cached exactly as the app-using list is.
		mExternalSn.getNonAppUsingFriendList(snid, mSessionManager.getSession(snid).mZid, mResponseFields,
				String.valueOf(limit), String.valueOf(offset),
				new SocialUtil.SocialResponseListener<ArrayList<Friend>>() {

					@Override
					public void onRequestComplete(ArrayList<Friend> response) {
						mCache.storeFriendData(snid, response);
						try {
							listener.onRequestComplete(response);
						} catch (Exception e) {
							Log.e(TAG, "Callback on the listener failed", e);
						}
					}

					@Override
					public void onError(int statusCode, String errorMessage) {
						try {
							// As with the app-using list, failures collapse to 411 with a fixed
							// message.
							listener.onError(411, 
									"SNAPI/RTU get friends call failed");
						} catch (Exception e) {
							Log.e(TAG, "Callback on the listener failed", e);
						}
					}
				});
	}

	// sends request to friend(s) with the message, which will open the facebook
	// special request dialog so the user can pick which friend(s) to send to. 
	// On return/error from the dialog user is notified via listener callback
	public static void sendRequestToFriends(final Activity activity, 
			final SNID snid, final JSONArray friendSnZids,
			final String message, final String description, 
			final Bundle optionalArgs,
			final SocialResponseListener<HashMap<String, ArrayList<Friend>>> listener) 
					throws InvalidParameterException {
		// These checks run before checkInitialized; optionalArgs may be null, and when given it is
		// changed in place because the USE_SUGGESTED_FRIENDS key is removed from it.
		if(listener == null) {
			throw new InvalidParameterException("listener required for callbacks");
		}
		if(activity == null) {
			throw new InvalidParameterException(
					"activity required to display the dialog for sending requests");
		}
		// At least one friend id is required. The ids are Meldelix zids and are mapped to network ids
		// before the dialog opens.
		if((friendSnZids == null) || friendSnZids.length() == 0) {
			throw new InvalidParameterException(
					"sendRequest: Invalid input missing parameter friendZids");
		}
		if(TextUtils.isEmpty(message)) {
			throw new InvalidParameterException(
					"sendRequest: Invalid input missing parameter message");
		}
		if(TextUtils.isEmpty(description)) {
			throw new InvalidParameterException(
					"sendRequest: Invalid input missing parameter description");
		}
		
		checkInitialized();
		sMiSocialInstance.sendRequestToFriendsImpl(activity, snid, friendSnZids, 
				message, description, optionalArgs, listener);
	}
	
	private void sendRequestToFriendsImpl(final Activity activity, 
			final SNID snid, final JSONArray friendSnZids,
			final String message, final String description, 
			final Bundle optionalArgs,
			final SocialResponseListener<HashMap<String, ArrayList<Friend>>> listener) 
					throws InvalidParameterException {

		switch(snid) {
		case Facebook: {
			// The Zids instance is shared per context and app id, and here it maps the given zids
			// to Friend records carrying network user ids.
			Zids zids = Zids.getSharedInstance(mContext, mZLiveAppId);
			// Friend ids are mapped from the Meldelix network to get Friend records with network user
			// ids. The session check only runs once the mapping returns, so a disconnected user
			// still costs one mapping round trip.
			zids.map(SocialUtil.SNID.Meldelix, friendSnZids, 
					new SocialResponseListener<ArrayList<Friend>>(){

				@Override
				public void onRequestComplete(final ArrayList<Friend> response) {
					// Bundle.getBoolean returns false when the key is absent, so the plain request
					// dialog is the default.
					boolean useSuggestedFriends = false;
					if(optionalArgs != null) {
						// read the suggested-friends flag and strip it from the dialog args
						useSuggestedFriends = optionalArgs.getBoolean(USE_SUGGESTED_FRIENDS);
						// The key is removed before the session check, so the caller's bundle
						// loses it even when the call then fails with 418.
						optionalArgs.remove(USE_SUGGESTED_FRIENDS);
					}
					
					// This checks the wrapper's own session, not UserSessionManager, so a stored
					// session without a valid wrapper session still ends as 418.
					if(null == mFBWrapper || !mFBWrapper.hasValidSession()) {
						listener.onError(418, 
								"User not connected to facebook - call connect to SN with snid "
											+String.valueOf(snid));
						return;
					}
					if(useSuggestedFriends) {
						// have to run on ui thread
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									mFBWrapper.presentRequestDialogWithSuggestedFriends(
											activity, response, message, 
											description, optionalArgs, 
											new 
											SocialResponseListener<HashMap<String, 
																		ArrayList<Friend>>>() {

												@Override
												public void onRequestComplete(HashMap<String, ArrayList<Friend>> responseData) {
													// Every list in the result map is recorded as
													// requested friends for snid before the caller is
													// told; this success path and its twin below are the
													// only places this class records requested friends.
													for (ArrayList<Friend> to : responseData.values()) mCache.storeRequestedFriends(snid, to);
													listener.onRequestComplete(responseData);
												}

												@Override
												public void onError(int statusCode, String errorMessage) {
													listener.onError(statusCode, 
															errorMessage);
												}
									});
								} catch (Exception e) {
									Log.e(TAG, 
											e.getMessage(), e);
									// Any exception thrown while showing the dialog is reported as
									// 418 with the exception's own message.
									listener.onError(
											418, 
											e.getMessage());
								}
							}
						});
					} else {
						// have to run on ui thread
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									mFBWrapper.presentRequestDialogToFriends(
											activity, response, message, 
											description, optionalArgs, 
											new 
											SocialResponseListener<HashMap<String, 
																		 ArrayList<Friend>>>() {

												@Override
												public void onRequestComplete(HashMap<String, ArrayList<Friend>> responseData) {
													// Same recording as the suggested-friends branch:
													// each list in the result is stored under snid
													// before the caller's listener runs.
													for (ArrayList<Friend> to : responseData.values()) mCache.storeRequestedFriends(snid, to);
													listener.onRequestComplete(responseData);
												}

												@Override
												public void onError(int statusCode, String errorMessage) {
													listener.onError(statusCode, 
															errorMessage);
												}
									});
								} catch (Exception e) {
									Log.e(TAG, 
										e.getMessage(), e);
									listener.onError(
											418, 
											e.getMessage());
								}
							}
						});
					}
				}

				@Override
				public void onError(int statusCode, String errorMessage) {
					try {
						// A mapping failure is reported as 420 with a fixed message, dropping the
						// original status.
						listener.onError(420, "Unable to get snuid mappings");
					} catch (Exception e) {
						Log.e(TAG, "Callback on the listener failed", e);
					}
				}
			});
			break;
		}
		default: {
			// Networks other than Facebook throw IllegalStateException synchronously, not the
			// InvalidParameterException used by connect and disconnect.
			throw new IllegalStateException("Unknown SN id "+ snid);
		}
		}
	}

	// publishes feed on the wall with the specified details
	public static void publishFeedOnSN(final Activity activity, 
			final SNID snid, final String feedName, 
			final String caption, final String description,
			final HashMap<String, String> trackParams,
			final Bundle optionalArgs,
			final SocialResponseListener<ArrayList<Friend>> listener) 
					throws InvalidParameterException {
		// The activity, the listener and a non-empty name, caption and description are required;
		// trackParams and optionalArgs are not checked and may be null.
		if(listener == null) {
			throw new InvalidParameterException("listener required for callbacks");
		}
		if(activity == null) {
			throw new InvalidParameterException(
					"activity required to display the dialog for publishing feed");
		}
		if(TextUtils.isEmpty(feedName)) {
			throw new InvalidParameterException(
					"sendRequest: Invalid input missing parameter feedName");
		}
		if(TextUtils.isEmpty(caption)) {
			throw new InvalidParameterException(
					"sendRequest: Invalid input missing parameter caption");
		}
		if(TextUtils.isEmpty(description)) {
			throw new InvalidParameterException(
					"sendRequest: Invalid input missing parameter description");
		}

		checkInitialized();
		sMiSocialInstance.publishFeedOnSNImpl(activity, snid, feedName, caption, 
				description, trackParams, optionalArgs, listener);
	}

	private void publishFeedOnSNImpl(final Activity activity, 
			final SNID snid, final String feedName,
            final String caption, final String description, 
            final HashMap<String, String> trackParams, 
            final Bundle optionalArgs, 
            final SocialResponseListener<ArrayList<Friend>> listener) 
            throws InvalidParameterException {
	    switch(snid) {
	    case Facebook: {
	        // This overload checks only the wrapper's session, not UserSessionManager, and reports
	        // its absence as 418.
	        if(null == mFBWrapper || !mFBWrapper.hasValidSession()) {
	            listener.onError(418, 
	                    "User not connected to facebook - call connect to SN with snid "+snid);
	            return;
	        }
	        String imageUrl = null;
	        JSONArray actions = null;
	        if(optionalArgs != null) {
	            // "source" becomes the image URL and "actions" must hold a JSON array string; both
	            // keys also stay in optionalArgs, which is passed on whole.
	            if(optionalArgs.containsKey("source")) {
	                imageUrl = optionalArgs.getString("source");
	            }
	            if(optionalArgs.containsKey("actions")) {
	                try {
	                    actions = new JSONArray(optionalArgs.getString("actions"));
	                } catch (JSONException e) {
	                    Log.e(TAG, e.getMessage(), e);
	                }
	            }
	        }
	        // The dialog call runs on the caller's thread here; the friend overload posts it to
	        // the UI thread instead.
	        mFBWrapper.presentFeedDialog(activity, feedName, caption, description, 
	                imageUrl, actions, trackParams, optionalArgs, listener);
	        break;
	    }
	    default: {
	        throw new IllegalStateException("Unknown SN id "+ snid);
	    }
	    }
	}
	
	public static void publishFeedOnSN(final Activity activity, 
			final SNID snid, final String friendZid, 
			final String feedName, final String caption, 
			final String description, 
			final Bundle optionalArgs,
			final SocialResponseListener<ArrayList<Friend>> listener) 
					throws InvalidParameterException {
		// Same checks as the other overload plus a non-empty friendZid; this overload takes no
		// trackParams.
		if(listener == null) {
			throw new InvalidParameterException("listener required for callbacks");
		}
		if(activity == null) {
			throw new InvalidParameterException(
					"activity required to display the dialog for publishing feed");
		}
		if(TextUtils.isEmpty(friendZid)) {
			throw new InvalidParameterException(
					"sendRequest: Invalid input missing parameter friendZid");
		}
		if(TextUtils.isEmpty(feedName)) {
			throw new InvalidParameterException(
					"sendRequest: Invalid input missing parameter feedName");
		}
		if(TextUtils.isEmpty(caption)) {
			throw new InvalidParameterException(
					"sendRequest: Invalid input missing parameter caption");
		}
		if(TextUtils.isEmpty(description)) {
			throw new InvalidParameterException(
					"sendRequest: Invalid input missing parameter description");
		}
		
		checkInitialized();
		sMiSocialInstance.publishFeedOnSNImpl(activity, snid, friendZid, feedName, 
				caption, description, optionalArgs, listener);
	}
	
	private void publishFeedOnSNImpl(final Activity activity, 
			final SNID snid, final String friendZid, final String feedName,
            final String caption, final String description,
            final Bundle optionalArgs, 
            final SocialResponseListener<ArrayList<Friend>> listener) 
            throws InvalidParameterException {
	    switch(snid) {
	    case Facebook: {
	        // This overload needs a stored session first (411) and, after the mapping returns, a
	        // valid wrapper session (418).
	        if(!mSessionManager.hasSession(snid)) {
	            listener.onError(411, 
	                    "User not connected to facebook - call connect to Facebook SN with snid "
	                    +snid);
	            return;
	        }
	        // The single friend zid is wrapped in an array so it can be mapped from the Meldelix
	        // network to its network user id.
	        JSONArray snZids = new JSONArray();
	        snZids.put(friendZid);
	        Zids zids = Zids.getSharedInstance(mContext, mZLiveAppId);
	        zids.map(SocialUtil.SNID.Meldelix, snZids, 
	                new SocialResponseListener<ArrayList<Friend>>(){

	            @Override
	            public void onRequestComplete(ArrayList<Friend> response) {
	                // An empty mapping, or a first entry without mSNUID, ends as 419 and no dialog
	                // opens.
	                if(response == null || response.size() == 0) {
	                    listener.onError(419, 
	                            "Unable to get snuid mappings");
	                    return;
	                }
	                // Only the first mapped entry is used.
	                final String friendSnuid = response.get(0).mSNUID;
	                if(TextUtils.isEmpty(friendSnuid)) {
	                    listener.onError(419, 
	                            "Unable to get snuid mappings");
	                    return;
	                }
	                if(mFBWrapper == null || !mFBWrapper.hasValidSession()) {
	                    listener.onError(418, 
	                            "User not connected to facebook - call connect to SN with snid "
	                                              +String.valueOf(snid));
	                    return;
	                }
	                try {
	                    String imageUrl = null;
	                    JSONArray actions = null;
	                    if(optionalArgs != null) {
	                        if(optionalArgs.containsKey("source")) {
	                            imageUrl = optionalArgs.getString("source");
	                        }
	                        if(optionalArgs.containsKey("actions")) {
	                            // A malformed actions string throws JSONException here, caught
	                            // below as 418 before anything is posted to the UI thread.
	                            actions = new JSONArray(optionalArgs.getString("actions"));
	                        }
	                    }
	                    // The parsed values are copied into final locals so the Runnable can
	                    // capture them.
	                    final String feedImageUrl = imageUrl;
	                    final JSONArray feedActions = actions;
	                    activity.runOnUiThread(new Runnable() {
	                        @Override
	                        public void run() {
	                            try {
	                                // trackParams is passed as null on this path.
	                                mFBWrapper.presentFeedDialog(activity, friendSnuid, feedName, caption, description, 
	                                        feedImageUrl, feedActions, null, optionalArgs, listener);
	                            } catch (Exception e) {
	                                Log.e(TAG, 
	                                        e.getMessage(), e);
	                                listener.onError(418, e.getMessage());
	                            }
	                        }
	                    });
	                } catch (JSONException e) {
	                    Log.e(TAG, e.getMessage(), e);
	                    listener.onError(418, e.getMessage());
	                }

	            }

	            @Override
	            public void onError(int statusCode, String errorMessage) {
	                try {
	                    // Mapping failures become 419 but keep the original message.
	                    listener.onError(419, errorMessage);
	                } catch (Exception e) {
	                    Log.e(TAG, "Callback on the listener failed", e);
	                }
	            }
	        });
	        break;
	    }
	    default: {
	        throw new IllegalStateException("Unknown SN id "+ snid);
	    }
	    }
	}
	
	/**
	 * Answered from the cache alone with no network call; null is returned when the cache is
	 * missing.
	 */
	public static ArrayList<Friend> getFriendsWithRecentlySentRequestsOnSN(SNID snid) {
		checkInitialized();
		if(sMiSocialInstance.mCache != null) {
			return sMiSocialInstance.mCache.recentRequestedFriendsForNetwork(snid);
		}
		return null;
	}
	
	/**
	 * The same cache read, with sinceTimestamp handed to the cache's own filter.
	 */
	public static ArrayList<Friend> getFriendsWithRecentlySentRequestsOnSN(SNID snid, 
			long sinceTimestamp) {
		checkInitialized();
		if(sMiSocialInstance.mCache != null) {
			return sMiSocialInstance.mCache
					.recentRequestedFriendsForNetwork(snid, sinceTimestamp);
		}
		return null;
	}
	
	/**
	 * Cache lookup keyed by snid and the friend's network user id, not a zid; no network call is
	 * made.
	 */
	public static long lastInviteDateForFriend(SNID snid, String friendSNUID) {
		checkInitialized();
		return sMiSocialInstance.mCache.lastRequestTimeForFriend(snid, friendSNUID);
	}
	
	// adds the given zids as neighbors and records them in the cache
	public static void addNeighbors(final SNID snid, 
			final JSONArray neighborZids,
			final SocialUtil.SocialResponseListener<ArrayList<Friend>> listener) 
					throws InvalidParameterException {
		if(listener == null) {
			throw new InvalidParameterException("listener required for callbacks");
		}
		// An empty or null zid array throws here, while deleteNeighbors reports the same case
		// through the listener as 403.
		if((neighborZids == null) || neighborZids.length() == 0) {
			throw new InvalidParameterException("Missing neighborZids to add");
		}
		checkInitialized();
		if(!sMiSocialInstance.mSessionManager.hasSession(snid)) {
			listener.onError(411, 
							 "User not connected to facebook - call connect to Facebook SN with snid "
							 +snid);
			return;
		}
		sMiSocialInstance.addNeighborsImpl(snid, neighborZids, listener);
	}

	private void addNeighborsImpl(final SNID snid, 
			final JSONArray neighborZids,
			final SocialUtil.SocialResponseListener<ArrayList<Friend>> listener) 
					throws InvalidParameterException {
		// The cache is updated only after the Neighbors call succeeds; on failure it is left
		// untouched.
		mNeighbors.add(snid, neighborZids, new SocialUtil.SocialResponseListener<ArrayList<Friend>>() {
			
			@Override
			public void onRequestComplete(ArrayList<Friend> responseData) {
				ArrayList<String> neighbors = new ArrayList<String>();
				// Zids are copied last to first, so ["a","b","c"] becomes ["c","b","a"]; an entry
				// getString cannot read is logged and skipped.
				for(int i=neighborZids.length()-1; i>=0; i--) {
					try {
						neighbors.add(neighborZids.getString(i));
					} catch (JSONException e) {
						Log.e(TAG, e.getMessage(), e);
					}
				}
				// The cache entry is always filed under SNID.Facebook, whatever snid was passed.
				mCache.addNeighbors(SNID.Facebook, neighbors);
				try {
					listener.onRequestComplete(responseData);
				} catch (Exception e) {
					Log.e(TAG, "Callback on the listener failed", e);
				}
			}
			
			@Override
			public void onError(int statusCode, String errorMessage) {
				try {
					listener.onError(statusCode, errorMessage);
				} catch (Exception e) {
					Log.e(TAG, "Callback on the listener failed", e);
				}
			}
		});
	}
	
	public static void confirmNeighbors(final SNID snid, 
			final JSONArray neighborZids,
			final SocialUtil.SocialResponseListener<ArrayList<Friend>> listener) 
					throws InvalidParameterException {
		if(listener == null) {
			throw new InvalidParameterException("listener required for callbacks");
		}
		if((neighborZids == null) || neighborZids.length() == 0) {
			throw new InvalidParameterException("Missing neighborZids to confirm");
		}
		checkInitialized();
		if(!sMiSocialInstance.mSessionManager.hasSession(snid)) {
			listener.onError(411, 
							 "User not connected to facebook - call connect to Facebook SN with snid "
							 +snid);
			return;
		}
		sMiSocialInstance.confirmNeighborsImpl(snid, neighborZids, listener);
	}

	private void confirmNeighborsImpl(final SNID snid, 
			final JSONArray neighborZids,
			final SocialUtil.SocialResponseListener<ArrayList<Friend>> listener) 
					throws InvalidParameterException {
		// Confirmed zids are added to the cache just as added ones are, but only once the
		// Neighbors call succeeds.
		mNeighbors.confirm(snid, neighborZids, new SocialUtil.SocialResponseListener<ArrayList<Friend>>() {
			
			@Override
			public void onRequestComplete(ArrayList<Friend> responseData) {
				ArrayList<String> neighbors = new ArrayList<String>();
				// Same reverse copy as in addNeighborsImpl; unreadable entries are logged and left
				// out.
				for(int i=neighborZids.length()-1; i>=0; i--) {
					try {
						neighbors.add(neighborZids.getString(i));
					} catch (JSONException e) {
						Log.e(TAG, e.getMessage(), e);
					}
				}
				mCache.addNeighbors(SNID.Facebook, neighbors);
				try {
					listener.onRequestComplete(responseData);
				} catch (Exception e) {
					Log.e(TAG, "Callback on the listener failed", e);
				}
			}
			
			@Override
			public void onError(int statusCode, String errorMessage) {
				try {
					listener.onError(statusCode, errorMessage);
				} catch (Exception e) {
					Log.e(TAG, "Callback on the listener failed", e);
				}
			}
		});
	}
	
	public static void denyNeighbors(final SNID snid, 
			final JSONArray neighborZids,
			final SocialUtil.SocialResponseListener<ArrayList<Friend>> listener) 
					throws InvalidParameterException {
		if(listener == null) {
			throw new InvalidParameterException("listener required for callbacks");
		}
		if((neighborZids == null) || neighborZids.length() == 0) {
			throw new InvalidParameterException("Missing neighborZids to deny");
		}
		checkInitialized();
		if(!sMiSocialInstance.mSessionManager.hasSession(snid)) {
			listener.onError(411, 
							 "User not connected to facebook - call connect to Facebook SN with snid "
							 +snid);
			return;
		}
		sMiSocialInstance.denyNeighborsImpl(snid, neighborZids, listener);
	}

	private void denyNeighborsImpl(final SNID snid, 
			final JSONArray neighborZids,
			final SocialUtil.SocialResponseListener<ArrayList<Friend>> listener) 
					throws InvalidParameterException {
		// Denied zids are removed from the cache after the Neighbors call succeeds, again under
		// SNID.Facebook.
		mNeighbors.deny(snid, neighborZids, new SocialUtil.SocialResponseListener<ArrayList<Friend>>() {
			
			@Override
			public void onRequestComplete(ArrayList<Friend> responseData) {
				ArrayList<String> neighbors = new ArrayList<String>();
				for(int i=neighborZids.length()-1; i>=0; i--) {
					try {
						neighbors.add(neighborZids.getString(i));
					} catch (JSONException e) {
						Log.e(TAG, e.getMessage(), e);
					}
				}
				mCache.removeNeighbors(SNID.Facebook, neighbors);
				try {
					listener.onRequestComplete(responseData);
				} catch (Exception e) {
					Log.e(TAG, "Callback on the listener failed", e);
				}
			}
			
			@Override
			public void onError(int statusCode, String errorMessage) {
				try {
					listener.onError(statusCode, errorMessage);
				} catch (Exception e) {
					Log.e(TAG, "Callback on the listener failed", e);
				}
			}
		});
	}
	
	// gets list of user's neighbors. 
	public static void getNeighbors(final SNID snid, boolean sinceLast,
			final SocialUtil.SocialResponseListener<ArrayList<Friend>> listener) 
					throws InvalidParameterException { 
		
		if(listener == null) {
			throw new InvalidParameterException("listener required for callbacks");
		}
		checkInitialized();
		if(!sMiSocialInstance.mSessionManager.hasSession(snid)) {
			listener.onError(411, 
							 "User not connected to facebook - call connect to Facebook SN with snid "
							 +snid);
			return;
		}
		sMiSocialInstance.getNeighborsImpl(snid, sinceLast, listener);
	}

	private void getNeighborsImpl(final SNID snid, boolean sinceLast,
			final SocialUtil.SocialResponseListener<ArrayList<Friend>> listener) 
					throws InvalidParameterException { 
		
		// sinceLast is handed to Neighbors unchanged, and the fetched list goes straight to the
		// caller without being written to the cache.
		mNeighbors.get(snid, sinceLast, new SocialUtil.SocialResponseListener<ArrayList<Friend>>() {
			
			@Override
			public void onRequestComplete(ArrayList<Friend> responseData) {
				try {
					listener.onRequestComplete(responseData);
				} catch (Exception e) {
					Log.e(TAG, "Callback on the listener failed", e);
				}
			}
			
			@Override
			public void onError(int statusCode, String errorMessage) {
				try {
					listener.onError(statusCode, errorMessage);
				} catch (Exception e) {
					Log.e(TAG, "Callback on the listener failed", e);
				}
			}
		});
	}
	
	/**
	 * No session check and no wrapping listener: the caller's listener gets the Neighbors response
	 * directly, and anything it throws is not caught here.
	 */
	public static void getPendingNeighborInvites(final SNID snid,
			SocialUtil.SocialResponseListener<ArrayList<Friend>> listener) 
					throws InvalidParameterException {
		if(listener == null) {
			throw new InvalidParameterException("Need a listener to callback with the response");
		}
		checkInitialized();
		sMiSocialInstance.mNeighbors.getPendingInvites(snid, listener);
	}
	
	/**
	 * Like getPendingNeighborInvites, this needs no stored session and passes the listener
	 * straight to Neighbors.
	 */
	public static void getSentNeighborInvites(final SNID snid,
			SocialUtil.SocialResponseListener<ArrayList<Friend>> listener) 
					throws InvalidParameterException {
		if(listener == null) {
			throw new InvalidParameterException("Need a listener to callback with the response");
		}
		checkInitialized();
		sMiSocialInstance.mNeighbors.getSentInvites(snid, listener);
	}
	
	public static void deleteNeighbors(final SNID snid, 
			final JSONArray neighborZids,
			final SocialUtil.SocialResponseListener<ArrayList<Friend>> listener) 
					throws InvalidParameterException {
		if(listener == null) {
			throw new InvalidParameterException("listener required for callbacks");
		}
		// A missing zid list is reported here through the listener as 403, before
		// checkInitialized, instead of being thrown.
		if((neighborZids == null) || neighborZids.length() == 0) {
			Log.e(TAG, "sendRequest: Invalid input missing parameter neighborZids");
			listener.onError(403, "Missing neighborZids to add");
			return;
		}
		checkInitialized();
		if(!sMiSocialInstance.mSessionManager.hasSession(snid)) {
			listener.onError(411, 
							 "User not connected to facebook - call connect to Facebook SN with snid "
							 +snid);
			return;
		}
		sMiSocialInstance.deleteNeighborsImpl(snid, neighborZids, listener);
	}

	private void deleteNeighborsImpl(final SNID snid, 
			final JSONArray neighborZids,
			final SocialUtil.SocialResponseListener<ArrayList<Friend>> listener) 
					throws InvalidParameterException {
		// Deleting does not update the cache, unlike denyNeighbors, which removes the zids from
		// it.
		mNeighbors.remove(snid, neighborZids, new SocialUtil.SocialResponseListener<ArrayList<Friend>>() {
			
			@Override
			public void onRequestComplete(ArrayList<Friend> responseData) {
				try {
					listener.onRequestComplete(responseData);
				} catch (Exception e) {
					Log.e(TAG, "Callback on the listener failed", e);
				}
			}
			
			@Override
			public void onError(int statusCode, String errorMessage) {
				try {
					listener.onError(statusCode, errorMessage);
				} catch (Exception e) {
					Log.e(TAG, "Callback on the listener failed", e);
				}
			}
		});
	}

	public static void isNeighbor(final SNID snid, 
			final String neighborZid,
			final SocialUtil.SocialResponseListener<Boolean> listener) 
					throws InvalidParameterException {
		if(listener == null) {
			throw new InvalidParameterException("listener required for callbacks");
		}
		// An empty zid is reported through the listener as 403, before checkInitialized, rather
		// than thrown.
		if(TextUtils.isEmpty(neighborZid)) {
			Log.e(TAG, "isNeighbor: Invalid input missing parameter neighborZid");
			listener.onError(403, "Missing neighborZids to add");
			return;
		}
		checkInitialized();
		if(!sMiSocialInstance.mSessionManager.hasSession(snid)) {
			listener.onError(411, 
							 "User not connected to facebook - call connect to Facebook SN with snid "
							 +snid);
			return;
		}
		sMiSocialInstance.isNeighborImpl(snid, neighborZid, listener);
	}

	private void isNeighborImpl(final SNID snid, 
			final String neighborZid,
			final SocialUtil.SocialResponseListener<Boolean> listener) 
					throws InvalidParameterException {
		// The third argument is always false on this path, and the Boolean result goes to the
		// caller unchanged.
		mNeighbors.areNeighbors(snid, neighborZid, false, 
							new SocialUtil.SocialResponseListener<Boolean>() {
			
			@Override
			public void onRequestComplete(Boolean responseData) {
				try {
					listener.onRequestComplete(responseData);
				} catch (Exception e) {
					Log.e(TAG, "Callback on the listener failed", e);
				}
			}
			
			@Override
			public void onError(int statusCode, String errorMessage) {
				try {
					listener.onError(statusCode, errorMessage);
				} catch (Exception e) {
					Log.e(TAG, "Callback on the listener failed", e);
				}
			}
		});
	}

	/**
	 * @return the ZLive app id.
	 */
	public String getZLiveAppid() {
		// This is an instance method, so callers reach it through getInstance.
		return(mZLiveAppId);
	}
	
	/**
	 * Maps one network user id on snid through the shared Zids instance and reports the first
	 * entry's zid; connectToSNImpl uses it to turn the Facebook user id into a zid.
	 */
	public static void getZidOnSN(final SNID snid, String snUid, 
			SocialResponseListener<String> listener) throws InvalidParameterException {
		if(listener == null) {
			throw new InvalidParameterException("Need a listener to callback with the user's zid");
		}
		checkInitialized();
		JSONArray snUids = new JSONArray();
		snUids.put(snUid);
		Zids.getSharedInstance(sMiSocialInstance.mContext, sMiSocialInstance.mZLiveAppId)
						.map(snid, snUids, new SocialResponseListener<ArrayList<Friend>>(){

			@Override
			public void onRequestComplete(ArrayList<Friend> response) {
				String resultZid = null;
				// An empty or null result is reported as 420; an entry with a null mZid is passed
				// on as null, which connectToSNImpl then treats as a failed login.
				if(response == null || response.size() < 1) {
					listener.onError(420, 
							"Couldn't get user's zid for fb sn");
				} else {
					resultZid = response.get(0).mZid;	
					try {
						listener.onRequestComplete(resultZid);
					} catch (Exception e) {
						Log.e(TAG, "Callback on the listener failed", e);
					}
				}
			}

			@Override
			public void onError(int statusCode, String errorMessage) {
				try {
					listener.onError(statusCode, errorMessage);
				} catch (Exception e) {
					Log.e(TAG, "Callback on the listener failed", e);
				}
			}});
	}

	/**
	 * Private, so instances come only from initialize; the helpers are their shared instances for
	 * this context, and mResponseFields is built once here.
	 */
	private MiSocial(final Context context, final String zLiveAppId) 
			throws 	InvalidParameterException {
		this.mContext = context;
		this.mZLiveAppId = zLiveAppId;
		mNeighbors = Neighbors.getSharedInstance(this.mContext);
		mExternalSn = ExternalSn.getSharedInstance(this.mContext);
		mResponseFields = new JSONArray();
		mResponseFields.put("zid");
		mResponseFields.put("snUid");
		mResponseFields.put("name");
		mSessionManager = UserSessionManager.getInstance(this.mContext);
		mCache = Cache.getSharedInstance(context);
	}
	
	/**
	 * Most entry points call this after their own argument checks, so an uninitialized class
	 * surfaces as IllegalStateException only once those checks pass.
	 */
	private static void checkInitialized() {
		if (null == sMiSocialInstance) {
			throw new IllegalStateException("MiSocial not initialized");
		}
	}
	
	private void initializeFacebookTokenUpdater() {
		// Called by the first Facebook connect; later connects reuse this handler.
		mFbTokenUpdateListner = new FacebookWrapper.FaceBookTokenUpdateListener() {
			@Override
			public void onTokenUpdated(String accessToken, long expiryTimeInMs) {
				// The session is looked up on each update rather than captured, so it follows a
				// session replaced by a later connect; once disconnect has deleted it, updates are
				// logged and dropped.
				FacebookUserSession fbSession = 
						(FacebookUserSession)mSessionManager.getSession(SNID.Facebook);
				if(fbSession == null) {
					Log.e(TAG, "Failed to report fb token update to USM - no session for FB currently");
				} else {
					fbSession.update(accessToken, expiryTimeInMs);
				}
			}
		};
	}
}
