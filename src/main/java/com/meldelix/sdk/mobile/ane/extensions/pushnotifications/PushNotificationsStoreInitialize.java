/*
 * Sets up push notifications when called from AIR. It initializes the shared
 * PushNotificationManager with the application context, the network from the second argument and
 * the device UUID, then registers with a fixed sender. Only after that registration succeeds does
 * it register the token. Every outcome is only logged: nothing is reported back to AIR, and null
 * is returned.
 */
package com.meldelix.sdk.mobile.ane.extensions.pushnotifications;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;
import com.meldelix.core.util.UuidManager;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;
import com.meldelix.sdk.push.PushNotificationManager;
import com.meldelix.sdk.push.PushResponseListener;

public class PushNotificationsStoreInitialize implements FREFunction {

	@Override
	public FREObject call(final FREContext context, final FREObject[] args) {
		try {
			@SuppressWarnings("unused")
			String senderId = args[0].getAsString();
			SocialUtil.SNID snid = SocialUtil.SNID.getSNID(args[1].getAsString());

			PushNotificationManager.INSTANCE.init(
					context.getActivity().getApplicationContext(), snid, 
					UuidManager.getUuid(context.getActivity().getApplicationContext()));
			
			PushNotificationManager.INSTANCE.registerForPushNotifications("push-sender@mail.example", false, new PushResponseListener<String>() {

				@Override
				public void onSuccess(String response) {
					Log.i(ZdkANEContext.TAG, "SUCCESS " + response);
					// Token registration is nested in the success callback, so it never starts
					// until device registration has answered with success. If registration fails,
					// the token step is skipped entirely.
					PushNotificationManager.INSTANCE.registerToken(false, new PushResponseListener<Boolean>() {

						@Override
						public void onSuccess(Boolean response) {
							Log.i(ZdkANEContext.TAG, "register Token successful");
						}

						@Override
						public void onError(String response) {
							Log.i(ZdkANEContext.TAG, "register Token error");
						}
					});
				}

				@Override
				public void onError(String error) {
					Log.e(ZdkANEContext.TAG, error);
				}
				
			});
		} catch(Exception e) {
			Log.e(ZdkANEContext.TAG, e.getMessage(), e);
		}
		
		return null;
	}

}
