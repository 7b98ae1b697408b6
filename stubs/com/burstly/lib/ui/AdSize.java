package com.burstly.lib.ui;

/** Stand-in for Burstly's ad SDK: an ad view's size, as IBurstlyAdListener names it. */
public class AdSize {
}
