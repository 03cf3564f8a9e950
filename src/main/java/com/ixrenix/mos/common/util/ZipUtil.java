/*
 * Compresses and decompresses whole byte arrays in memory with GZIP.
 */
package com.ixrenix.mos.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * GZIP of the packed message bodies.
 */
public class ZipUtil {

	public static byte[] zipByteArray(byte[] data) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GZIPOutputStream gzip = new GZIPOutputStream(out);
		gzip.write(data);
		// Closing the GZIP stream writes its trailer, so out is read only after close.
		gzip.close();
		return out.toByteArray();
	}

	public static byte[] unzipByteArray(byte[] data) throws IOException {
		// The constructor reads the GZIP header, so input that is not GZIP throws an IOException
		// here.
		GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(data));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int len;
		// Copies 4096-byte chunks until read returns -1 at the end of the data.
		while ((len = gzip.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
		gzip.close();
		return out.toByteArray();
	}
}
