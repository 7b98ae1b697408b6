package com.burstly.conveniencelayer;

import android.app.Activity;

/** Stand-in for Burstly's ad SDK: the base of an activity that shows ads. */
public class BurstlyActivity extends Activity {
}
