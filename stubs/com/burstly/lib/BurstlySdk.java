package com.burstly.lib;

import android.content.Context;

/** Stand-in for Burstly's ad SDK: its set-up, which has nothing to do here (ads are local views). */
public class BurstlySdk {
	public static void init(Context context) {
	}
}
