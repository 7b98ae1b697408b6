package com.meldelix.sdk.patch.model;

import java.util.Arrays;

/**
 * A block's MD5 digest, as a hash key: the 16 bytes of digest from offset.
 */
public class MD5Checksum {

	private final byte[] mDigest;

	public MD5Checksum(byte[] digest, int offset) {
		mDigest = Arrays.copyOfRange(digest, offset, offset + 16);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof MD5Checksum && Arrays.equals(((MD5Checksum) other).mDigest, mDigest);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(mDigest);
	}
}
