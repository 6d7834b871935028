/*
 * Reads a two-byte big-endian marker from the raw input right at construction, then decompresses
 * everything after it as standard zlib data through the inherited inflating reads. A marker other
 * than 0xFFAD is only logged and reading continues. Callers use close to close the stream and end
 * to free the Inflater.
 */
package com.alvavia.xplatform.deviceAPI.transaction;

import android.util.Log;

import com.sz.fspmobile.log.Logger;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class ZlibByteDecoder extends InflaterInputStream {
	private static final String LOG_TAG = "ZlibByteDecoder";

	private static final int ZLIB_SIGNATURE = 0xFFAD;

	private Inflater inflater;

	public ZlibByteDecoder(InputStream in) throws IOException {
		this(in, createInflater());
	}

	private ZlibByteDecoder(InputStream in, Inflater inflater) throws IOException {
		super(in, inflater);
		this.inflater = inflater;
		// Runs before any read, so the marker bytes never reach the Inflater.
		readSignature();
	}

	@Override
	public void close() throws IOException {
		Logger.getLogger().write(LOG_TAG, Log.DEBUG, "ZlibByteDecoder close" );
		super.close();
	}

	public void end() {
		Logger.getLogger().write(LOG_TAG, Log.DEBUG, "ZlibByteDecoder ZlibByteDecoder end" );
		inflater.end();
	}

	private void readSignature() throws IOException {
		// Reads the wrapped stream directly, bypassing inflation.
		final int sig = readShort(super.in);
		if (!isValidSignature(sig)) {
			final String sigHex = "0x" + Integer.toHexString(sig);
			Logger.getLogger().write(LOG_TAG, Log.DEBUG, "Invalid ZLIB data format: signature=" + sigHex );
		}
	}

	private boolean isValidSignature(int sig) {
		return sig == ZLIB_SIGNATURE;
	}

	private int readShort(InputStream in) throws IOException {
		final int b1 = in.read();
		final int b0 = in.read();

		// read returns -1 at end of stream, so the OR is negative if either byte is missing.
		if ((b1 | b0) < 0) {
			throw new EOFException("Reading short failed");
		}

		// Bytes 0xFF then 0xAD give 0xFF00 + 0xAD = 0xFFAD.
		return (b1 << 8) + (b0 << 0);
	}

	private static Inflater createInflater() {
		return new Inflater();
	}
}
