/*
 * Drains a stream into one byte array; Json reads whole server replies with it.
 */
package com.rensalia;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamTool {
	/** Reads the stream to its end and closes it. */
	public static byte[] readInputStream(InputStream inStream) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		// Each pass copies only the len bytes that read filled; -1 marks the end.
		while ((len = inStream.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		inStream.close();
		return out.toByteArray();
	}
}
