package com.meldelix.sdk.patch.model;

/**
 * A byte range of a file, both ends included.
 */
public class PatcherRange {

	private final long mFrom;
	private final long mTo;

	public PatcherRange(long from, long to) {
		mFrom = from;
		mTo = to;
	}

	public long getFrom() {
		return mFrom;
	}

	public long getTo() {
		return mTo;
	}
}
