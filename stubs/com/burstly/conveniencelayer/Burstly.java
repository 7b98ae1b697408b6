package com.burstly.conveniencelayer;

import android.app.Activity;

/** Stand-in for Burstly's ad SDK: its set-up, which has nothing to do here (ads are local views). */
public class Burstly {
	public static void init(Activity activity, String publisherId) {
	}
}
