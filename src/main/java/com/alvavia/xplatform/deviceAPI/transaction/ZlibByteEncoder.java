/*
 * Compresses written bytes with a fast zlib Deflater, first writing the two-byte marker 0xFFAD
 * uncompressed to the target stream. The matching decoder reads this marker back. end finishes the
 * compressed data and then frees the Deflater.
 */
package com.alvavia.xplatform.deviceAPI.transaction;

import android.util.Log;

import com.sz.fspmobile.log.Logger;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

public class ZlibByteEncoder extends DeflaterOutputStream {
	private static final String LOG_TAG = "ZlibByteEncoder";

	private static final int ZLIB_SIGNATURE = 0xFFAD;

	private Deflater deflater;

	public ZlibByteEncoder(OutputStream out) throws IOException {
		this(out, createDeflater());
	} 

	private ZlibByteEncoder(OutputStream out, Deflater deflater) throws IOException {
		super(out, deflater);
		this.deflater = deflater;
		// Goes straight to the target before any deflated output, so it precedes the zlib header.
		writeSignature(out);
	}

	@Override
	public void close() throws IOException {
		Logger.getLogger().write(LOG_TAG, Log.DEBUG, "ZlibByteEncoder close" );
		super.close();
	}

	public void end() {
		try {
			// Writes the remaining compressed data first; on failure the error is logged and the
			// Deflater is still freed.
			finish();
		} catch (IOException e) {
			Logger.getLogger().write(LOG_TAG,Integer.valueOf(6), e);
		}
		deflater.end();
	}

	private void writeSignature(OutputStream out) throws IOException {
		writeShort(out, ZLIB_SIGNATURE);
	}

	private void writeShort(OutputStream out, int value) throws IOException {
		// High byte first, so 0xFFAD is written as 0xFF then 0xAD.
		out.write((value >>> 8) & 0xFF);
		out.write((value >>> 0) & 0xFF);
	}

	private static Deflater createDeflater() {
		return new Deflater(Deflater.BEST_SPEED);
	}
}
