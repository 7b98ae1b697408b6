/*
 * Stand-in for Google's push registration (the service that answers the
 * com.google.android.c2dm.intent.REGISTER intent), which these machines lack. It is not Google's:
 * it answers the requesting package with a REGISTRATION broadcast whose registration_id it makes
 * from the sender and that package, or whose error is INVALID_SENDER when the sender is missing.
 */
package com.google.android.c2dm;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class RegistrationService extends Service {

    @Override
    public int onStartCommand(Intent request, int flags, int startId) {
        String app = ((PendingIntent) request.getParcelableExtra("app")).getCreatorPackage();
        String sender = request.getStringExtra("sender");
        Intent answer = new Intent("com.google.android.c2dm.intent.REGISTRATION").setPackage(app).addCategory(app);
        if (sender == null || sender.isEmpty()) {
            answer.putExtra("error", "INVALID_SENDER");
        } else {
            answer.putExtra("registration_id", Base64.encodeToString((app + "/" + sender).getBytes(StandardCharsets.UTF_8),
                    Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING));
        }
        sendBroadcast(answer);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
