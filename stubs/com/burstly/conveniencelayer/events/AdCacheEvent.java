package com.burstly.conveniencelayer.events;

/** Stand-in for Burstly's ad SDK: the event that comes with a listener's call. */
public class AdCacheEvent {
}
