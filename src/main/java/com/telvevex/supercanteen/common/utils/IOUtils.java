/*
 * Helpers for closing a stream without raising and for copying one stream into another through an
 * 8 KB buffer.
 */
package com.telvevex.supercanteen.common.utils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 流操作工具
 */
public class IOUtils {

	private static final int BUFFER_SIZE = 8 * 1024;

	/**
	 * Closes the stream if it is not null and ignores any error.
	 */
	public static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				// ignored
			}
		}
	}

	/**
	 * Copies the input to its end into the output; neither stream is closed.
	 */
	public static void copyStream(InputStream input, OutputStream output) throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		int count;
		// Each chunk is written as soon as it is read; a 20,000-byte input read in full buffers
		// goes out as 8192, 8192 and 3616 bytes.
		while ((count = input.read(buffer)) != -1) {
			output.write(buffer, 0, count);
		}
		// Flushes so buffered bytes reach the output even though it stays open.
		output.flush();
	}
}
