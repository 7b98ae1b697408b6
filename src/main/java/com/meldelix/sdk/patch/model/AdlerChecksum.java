package com.meldelix.sdk.patch.model;

/**
 * A block's Adler-32 value, as a hash key.
 */
public class AdlerChecksum {

	private final int mValue;

	public AdlerChecksum(int value) {
		mValue = value;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof AdlerChecksum && ((AdlerChecksum) other).mValue == mValue;
	}

	@Override
	public int hashCode() {
		return mValue;
	}
}
