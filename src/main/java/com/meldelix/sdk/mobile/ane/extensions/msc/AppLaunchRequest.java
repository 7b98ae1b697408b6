/*
 * Opens the friends screen from AIR. The call first copies the integer ids of the extension's
 * packaged layouts, views, strings and drawables into the shared ZdkANEContext.resources map,
 * keyed by type-and-name strings such as "id.search". It then reads launch settings from the
 * arguments and takes the stored session for the network held in ConnectToSN.snid. Finally it
 * starts FriendsActivity with those values plus the session's user id, token, expiry and app id as
 * intent extras. Nothing is returned, and any failure is logged with no activity started.
 */
package com.meldelix.sdk.mobile.ane.extensions.msc;

import android.content.Intent;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.core.usersession.UserSession;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;
import com.meldelix.sdk.mobile.ane.extensions.misocial.ConnectToSN;
import com.meldelix.sdk.msc.friends.FriendsActivity;

public class AppLaunchRequest implements FREFunction {

	@Override
	public FREObject call(final FREContext context, final FREObject[] args) {
	    try {
	        // Each id is looked up by name through the AIR context, so each key string must match
	        // the name the resource is packaged under. The map is static, so these entries stay
	        // visible to other code after this call returns.
	        ZdkANEContext.resources.put("layout.friends_activity",context.getResourceId("layout.friends_activity"));
	        ZdkANEContext.resources.put("id.webview_loading_overlay",context.getResourceId("id.webview_loading_overlay"));
	        ZdkANEContext.resources.put("id.search_cont",context.getResourceId("id.search_cont"));
	        ZdkANEContext.resources.put("id.search",context.getResourceId("id.search"));
	        ZdkANEContext.resources.put("id.cancel",context.getResourceId("id.cancel"));
	        ZdkANEContext.resources.put("id.btn_back",context.getResourceId("id.btn_back"));
	        ZdkANEContext.resources.put("id.webview_scroll_cont",context.getResourceId("id.webview_scroll_cont"));
	        ZdkANEContext.resources.put("id.header_spinner",context.getResourceId("id.header_spinner"));
	        ZdkANEContext.resources.put("id.tab_group",context.getResourceId("id.tab_group"));
	        ZdkANEContext.resources.put("id.title_text",context.getResourceId("id.title_text"));
	        ZdkANEContext.resources.put("id.friends_inner_layout",context.getResourceId("id.friends_inner_layout"));
	        ZdkANEContext.resources.put("id.close_btn",context.getResourceId("id.close_btn"));
	        ZdkANEContext.resources.put("id.fa_comment_cont",context.getResourceId("id.fa_comment_cont"));
	        ZdkANEContext.resources.put("id.fa_comment", context.getResourceId("id.fa_comment"));
	        ZdkANEContext.resources.put("id.fa_comment_post",context.getResourceId("id.fa_comment_post"));
	        ZdkANEContext.resources.put("layout.fb_entice_layout",context.getResourceId("layout.fb_entice_layout"));
	        ZdkANEContext.resources.put("id.fb_btn",context.getResourceId("id.fb_btn"));
	        ZdkANEContext.resources.put("id.entice_txt",context.getResourceId("id.entice_txt"));
	        ZdkANEContext.resources.put("id.tab_group",context.getResourceId("id.tab_group"));
	        ZdkANEContext.resources.put("string.games_title", context.getResourceId("string.games_title"));
	        ZdkANEContext.resources.put("drawable.icn_games", context.getResourceId("drawable.icn_games"));
	        ZdkANEContext.resources.put("string.feeds_title", context.getResourceId("string.feeds_title"));
	        ZdkANEContext.resources.put("drawable.icn_feeds", context.getResourceId("drawable.icn_feeds"));
	        ZdkANEContext.resources.put("drawable.icn_friends", context.getResourceId("drawable.icn_friends"));
	        ZdkANEContext.resources.put("string.friends_title", context.getResourceId("string.friends_title"));
	        ZdkANEContext.resources.put("string.title_comment", context.getResourceId("string.title_comment"));
	        ZdkANEContext.resources.put("string.title_prof", context.getResourceId("string.title_prof"));
	        ZdkANEContext.resources.put("string.title_notif", context.getResourceId("string.title_notif"));
	        ZdkANEContext.resources.put("string.title_status", context.getResourceId("string.title_status"));
	        ZdkANEContext.resources.put("string.no_connection_title", context.getResourceId("string.no_connection_title"));
	        ZdkANEContext.resources.put("string.no_connection_message", context.getResourceId("string.no_connection_message"));
	        ZdkANEContext.resources.put("drawable.tab_bg_left", context.getResourceId("drawable.tab_bg_left"));
	        ZdkANEContext.resources.put("drawable.tab_bg_right", context.getResourceId("drawable.tab_bg_right"));
	        ZdkANEContext.resources.put("drawable.tab_bg_mid", context.getResourceId("drawable.tab_bg_mid"));
	        ZdkANEContext.resources.put("drawable.blank", context.getResourceId("drawable.blank"));	
	        ZdkANEContext.resources.put("string.no_connection_title", context.getResourceId("string.no_connection_title"));
	        ZdkANEContext.resources.put("string.no_connection_message", context.getResourceId("string.no_connection_message"));
	        ZdkANEContext.resources.put("string.close", context.getResourceId("string.close"));
	        ZdkANEContext.resources.put("layout.status_activity",context.getResourceId("layout.status_activity"));
	        
	        ZdkANEContext.resources.put("id.btn_back", context.getResourceId("id.btn_back"));
	        ZdkANEContext.resources.put("id.input_field", context.getResourceId("id.input_field"));
	        ZdkANEContext.resources.put("id.btn_back", context.getResourceId("id.btn_back"));
	        ZdkANEContext.resources.put("id.share", context.getResourceId("id.share"));
	        
	        // Arguments are read by position: game id, tracking id, URL, dapi URL, and an integer
	        // page-view value at index 5. A missing index throws and the launch is abandoned.
	        String zid = args[0].getAsString();
	        String trackingId = args[1].getAsString();
	        String url = args[2].getAsString();
	        String dapi = args[3].getAsString();
	        int pgView = args[5].getAsInt();
	        
            UserSessionManager usm = UserSessionManager.getInstance(context.getActivity());
            // The network is whatever ConnectToSN.snid holds at call time. The session's fields
            // are read below without a null check, so any exception there is caught at the end and
            // no activity starts.
            UserSession session = usm.getSession(ConnectToSN.snid);
            
	        String fbId = session.mUserId;
	        String accessToken = session.mToken;
	        // Parsing the expiry checks that it is numeric. A value like "3600" passes and is
	        // turned back into the same string for the "exp" extra. A non-numeric value throws
	        // NumberFormatException and stops the launch.
	        long exp = Long.parseLong(session.mExpires);
	        
	        // The intent names its target through the application context but is started from the
	        // AIR activity, so no new-task flag is needed.
	        Intent intent = new Intent(context.getActivity().getApplicationContext(), FriendsActivity.class);
	        intent.putExtra("gid", zid);
	        intent.putExtra("trkid", trackingId);
	        intent.putExtra("url", url);
	        intent.putExtra("dapiUrl", dapi);
	        intent.putExtra("fbappid", session.mAppId);
	        intent.putExtra("pgview", pgView);
	        intent.putExtra("uid", fbId);
	        intent.putExtra("aToken", accessToken);
	        intent.putExtra("exp", String.valueOf(exp));
	        
            context.getActivity().startActivity(intent);
	    } catch(Exception e) {
	        Log.e(ZdkANEContext.TAG, e.getMessage(), e);
	    }
		// Always null; starting the screen is the only effect besides filling the resource map.
		return null;
	}

}
