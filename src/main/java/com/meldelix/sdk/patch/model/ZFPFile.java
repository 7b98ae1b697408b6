package com.meldelix.sdk.patch.model;

import java.nio.ByteBuffer;
import java.util.HashMap;

/**
 * The fingerprint of a file, read from a ".zfp" file. Its binary layout, all integers 32-bit
 * big-endian:
 * <pre>
 * int   blockSize    (greater than 0)
 * int   fileLength   the length of the destination file (0 or more)
 * then, for each block i of ceil(fileLength / blockSize) blocks, bytes i * blockSize up to
 * min((i + 1) * blockSize, fileLength):
 *   int      the block's Adler-32 value (as java.util.zip.Adler32 gives it)
 *   byte[16] the block's MD5 digest
 * </pre>
 * Nothing follows the last block.
 */
public class ZFPFile {

	private static final int MD5_LENGTH = 16;

	private final int mBlockSize;
	private final int mFileLength;
	private final HashMap<AdlerChecksum, HashMap<MD5Checksum, Integer>> mChecksums =
			new HashMap<AdlerChecksum, HashMap<MD5Checksum, Integer>>();

	/** @throws IllegalArgumentException when data does not follow the layout */
	public ZFPFile(byte[] data) {
		ByteBuffer in = ByteBuffer.wrap(data);
		if (data.length < 8) {
			throw new IllegalArgumentException("ZFP header missing");
		}
		mBlockSize = in.getInt();
		mFileLength = in.getInt();
		if (mBlockSize <= 0 || mFileLength < 0) {
			throw new IllegalArgumentException("ZFP header invalid");
		}
		long blocks = ((long) mFileLength + mBlockSize - 1) / mBlockSize;
		if (in.remaining() != blocks * (4 + MD5_LENGTH)) {
			throw new IllegalArgumentException("ZFP holds " + in.remaining() + " bytes of checksums for " + blocks + " blocks");
		}
		for (int i = 0; i < blocks; i++) {
			AdlerChecksum adler = new AdlerChecksum(in.getInt());
			HashMap<MD5Checksum, Integer> md5s = mChecksums.get(adler);
			if (md5s == null) {
				md5s = new HashMap<MD5Checksum, Integer>();
				mChecksums.put(adler, md5s);
			}
			md5s.put(new MD5Checksum(data, in.position()), i);
			in.position(in.position() + MD5_LENGTH);
		}
	}

	public int getBlockSize() {
		return mBlockSize;
	}

	public int getFileLength() {
		return mFileLength;
	}

	/** Adler-32 value, then MD5, then the block's index in the destination file. */
	public HashMap<AdlerChecksum, HashMap<MD5Checksum, Integer>> getChecksums() {
		return mChecksums;
	}
}
