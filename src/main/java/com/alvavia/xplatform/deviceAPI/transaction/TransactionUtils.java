/*
 * Sends a POST request, works out the reply's format from its first bytes and passes the result to
 * a web page as a JavaScript callback. It also holds the byte-order helpers and type codes for a
 * binary row format. sendRequest holds a wake lock while it works, sends and stores cookies
 * through CookieManager, and writes the body as SSV-converted binary (optionally zlib-wrapped) or
 * as plain text. On the reply it chooses between binary, compressed and text handling; for text it
 * calls checkEncode first so nDataKind and encodeStr are set before reading. processDownBuf and
 * resultSB share partial text: complete records are cut off, escaped and sent, while the trailing
 * fragment stays buffered, and onerrorSend reports every failure and releases the wake lock.
 */
package com.alvavia.xplatform.deviceAPI.transaction;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.sz.fspmobile.api.spec.FSPApiActivity;
import com.sz.fspmobile.log.Logger;
import com.sz.fspmobile.net.HttpConnection;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.PushbackInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.conn.ConnectTimeoutException;

public class TransactionUtils
{
	public static final short CY_VT_EMPTY = 0x0;
	public static final short CY_VT_NULL = 0x01;
	public static final short CY_VT_BOOL = 0x02;
	public static final short CY_VT_I4 = 0x03;
	public static final short CY_VT_R8 = 0x04;
	public static final short CY_VT_DECIMAL = 0x0028;
	public static final short CY_VT_DATE = 0x0029;
	public static final short CY_VT_STR = 0x0015;
	public static final short CY_VT_BINARY = 0x001a;

	/**
	 * Each _BYTE array is the two-byte big-endian image of the _SHORT constant with the same
	 * suffix, built by intToshortByte; e.g. COLUMN_TYPE_DATE_BYTE is {0x00, 0x05}.
	 */
	public final static byte[] COLUMN_TYPE_STRING_BYTE = TransactionUtils.intToshortByte(1);
	public final static byte[] COLUMN_TYPE_INT_BYTE = TransactionUtils.intToshortByte(2);
	public final static byte[] COLUMN_TYPE_FLOAT_BYTE = TransactionUtils.intToshortByte(3);
	public final static byte[] COLUMN_TYPE_BIGDECIMAL_BYTE = TransactionUtils.intToshortByte(4);
	public final static byte[] COLUMN_TYPE_DATE_BYTE = TransactionUtils.intToshortByte(5);
	public final static byte[] COLUMN_TYPE_TIME_BYTE = TransactionUtils.intToshortByte(6);
	public final static byte[] COLUMN_TYPE_DATETIME_BYTE = TransactionUtils.intToshortByte(7);
	public final static byte[] COLUMN_TYPE_BLOB_BYTE = TransactionUtils.intToshortByte(8);

	public final static short COLUMN_TYPE_STRING_SHORT = 1;
	public final static short COLUMN_TYPE_INT_SHORT = 2;
	public final static short COLUMN_TYPE_FLOAT_SHORT = 3;
	public final static short COLUMN_TYPE_BIGDECIMAL_SHORT = 4;
	public final static short COLUMN_TYPE_DATE_SHORT = 5;
	public final static short COLUMN_TYPE_TIME_SHORT = 6;
	public final static short COLUMN_TYPE_DATETIME_SHORT = 7;
	public final static short COLUMN_TYPE_BLOB_SHORT = 8;

	/**
	 * Property codes sit in the high nibble of the high byte, so COLUMN_PROP_KEY_BYTE is {0x70,
	 * 0x00} and the low byte is always zero.
	 */
	public final static byte[] COLUMN_PROP_NULL_BYTE = TransactionUtils.intToshortByte(0x0000);
	public final static byte[] COLUMN_PROP_COUNT_BYTE = TransactionUtils.intToshortByte(0x1000);
	public final static byte[] COLUMN_PROP_SUMM_BYTE = TransactionUtils.intToshortByte(0x2000);
	public final static byte[] COLUMN_PROP_MAX_BYTE = TransactionUtils.intToshortByte(0x3000);
	public final static byte[] COLUMN_PROP_MIN_BYTE = TransactionUtils.intToshortByte(0x4000);
	public final static byte[] COLUMN_PROP_AVG_BYTE = TransactionUtils.intToshortByte(0x5000);
	public final static byte[] COLUMN_PROP_TEXT_BYTE = TransactionUtils.intToshortByte(0x6000);
	public final static byte[] COLUMN_PROP_KEY_BYTE = TransactionUtils.intToshortByte(0x7000);

	public final static short COLUMN_PROP_NULL_SHORT = 0x0000;
	public final static short COLUMN_PROP_COUNT_SHORT = 0x1000;
	public final static short COLUMN_PROP_SUMM_SHORT = 0x2000;
	public final static short COLUMN_PROP_MAX_SHORT = 0x3000;
	public final static short COLUMN_PROP_MIN_SHORT = 0x4000;
	public final static short COLUMN_PROP_AVG_SHORT = 0x5000;
	public final static short COLUMN_PROP_TEXT_SHORT = 0x6000;
	public final static short COLUMN_PROP_KEY_SHORT = 0x7000;

	/**
	 * INSERT, UPDATE, DELETE and LOGICAL are single distinct bits, while PIVOT (0x11) and MERGE
	 * (0x12) share the LOGICAL bit with NORMAL or INSERT, so a bit test for 0x10 matches all
	 * three.
	 */
	public final static byte[] ROW_TYPE_NULL_BYTE = TransactionUtils.intToshortByte(0x0000);
	public final static byte[] ROW_TYPE_NORMAL_BYTE = TransactionUtils.intToshortByte(0x0001);
	public final static byte[] ROW_TYPE_INSERT_BYTE = TransactionUtils.intToshortByte(0x0002);
	public final static byte[] ROW_TYPE_UPDATE_BYTE = TransactionUtils.intToshortByte(0x0004);
	public final static byte[] ROW_TYPE_DELETE_BYTE = TransactionUtils.intToshortByte(0x0008);
	public final static byte[] ROW_TYPE_LOGICAL_BYTE = TransactionUtils.intToshortByte(0x0010);
	public final static byte[] ROW_TYPE_PIVOT_BYTE = TransactionUtils.intToshortByte(0x0011);
	public final static byte[] ROW_TYPE_MERGE_BYTE = TransactionUtils.intToshortByte(0x0012);

	public final static short ROW_TYPE_NULL_SHORT = 0x0000;
	public final static short ROW_TYPE_NORMAL_SHORT = 0x0001;
	public final static short ROW_TYPE_INSERT_SHORT = 0x0002;
	public final static short ROW_TYPE_UPDATE_SHORT = 0x0004;
	public final static short ROW_TYPE_DELETE_SHORT = 0x0008;
	public final static short ROW_TYPE_LOGICAL_SHORT = 0x0010;
	public final static short ROW_TYPE_PIVOT_SHORT = 0x0011;
	public final static short ROW_TYPE_MERGE_SHORT = 0x0012;

	public final static String XML_PARSER_ROOT = "root";
	public final static String XML_PARSER_SSV = "SSV:utf-8";
	public final static String XML_PARSER_PARAMETER = "parameter";
	public final static String XML_PARSER_ID = "id";
	public final static String XML_PARSER_EQUAL = "=";
	public final static String XML_PARSER_DATASET = "dataset";
	public final static String XML_PARSER_DATASET2 = "Dataset:";
	public final static String XML_PARSER_COLUMN = "column";
	public final static String XML_PARSER_TYPE = "type";
	public final static String XML_PARSER_SIZE = "size";
	public final static String XML_PARSER_PROP = "prop";
	public final static String XML_PARSER_SUMTEXT = "sumtext";
	public final static String XML_PARSER_ROW = "row";
	public final static String XML_PARSER_ORGROW = "orgrow";
	public final static String XML_PARSER_COL = "col";
	public final static String XML_PARSER_EMPTY = "";
	public final static String XML_PARSER_INSERT = "insert";
	public final static String XML_PARSER_UPDATE = "update";
	public final static String XML_PARSER_DELETE = "delete";
	/**
	 * Single-letter row prefixes, each ending in a colon like the header form "SSV:utf-8" that
	 * checkEncode parses.
	 */
	public final static String XML_PARSER_INSERT2 = "I:";
	public final static String XML_PARSER_UPDATE2 = "U:";
	public final static String XML_PARSER_DELETE2 = "D:";
	public final static String XML_PARSER_NORMAL = "N:";
	public final static String XML_PARSER_ORGROW2 = "O:";

	/**
	 * Little-endian, with the low byte first, so 0x01020304 gives {0x04, 0x03, 0x02, 0x01}; this
	 * is the opposite order from readLongFromLong and writeLong.
	 */
	public static byte[] intToByteArray(int value)
	{
		byte[] b = new byte[4];
		b[0] = (byte) (value & 0x000000FF);
		b[1] = (byte) ((value >> 8) & 0x000000FF);
		b[2] = (byte) ((value >> 16) & 0x000000FF);
		b[3] = (byte) ((value >> 24) & 0x000000FF);
		return b;
	}

	/**
	 * Also little-endian, and only the two low bytes are kept, so (short)0x1234 gives {0x34,
	 * 0x12}.
	 */
	public static byte[] shortToByteArray(short value)
	{
		byte[] b = new byte[2];
		b[0] = (byte) (value & 0x00ff);
		b[1] = (byte) ((value >>> 8) & 0x00ff);
		return b;
	}

	/**
	 * Big-endian, with the high byte first: 0x1234 goes out as 0x12 then 0x34, the order that
	 * readShortFromByte expects back.
	 */
	public static void writeShort(short i, DataOutputStream os) throws IOException
	{
		byte[] b = new byte[2];
		b[0] = (byte) ((i & 0xFF00) >> 8);
		b[1] = (byte) ((i) & 0xFF);
		os.writeByte(b[0]);
		os.writeByte(b[1]);
	}

	/**
	 * Same big-endian layout as the DataOutputStream overload, but ByteArrayOutputStream.write
	 * cannot throw, so no IOException is declared.
	 */
	public static void writeShort(short i, ByteArrayOutputStream os)
	{
		byte[] b = new byte[2];
		b[0] = (byte) ((i & 0xFF00) >> 8);
		b[1] = (byte) (i & 0xFF);
		os.write(b[0]);
		os.write(b[1]);
	}

	/**
	 * Although it takes a long, it writes only the low 32 bits, big-endian in four bytes:
	 * 0x0A0B0C0D goes out as 0x0A 0x0B 0x0C 0x0D. Each byte cast keeps eight bits, so bits above
	 * 32 are dropped.
	 */
	public static void writeLong(long i, DataOutputStream os) throws IOException
	{
		byte[] b = new byte[4];
		b[0] = (byte) ((i & (0xFF000000)) >> 24);
		b[1] = (byte) ((i & (0x00FF0000)) >> 16);
		b[2] = (byte) ((i & (0x0000FF00)) >> 8);
		b[3] = (byte) (i & 0xFF);
		os.writeByte(b[0]);
		os.writeByte(b[1]);
		os.writeByte(b[2]);
		os.writeByte(b[3]);
	}

	/**
	 * Swaps the two bytes whatever the platform's order: 0x1234 becomes 0x3412.
	 */
	public static short htons(short i)
	{
		byte[] b = new byte[2];
		b[0] = (byte) ((i & 0xFF00) >> 8);
		b[1] = (byte) ((i) & 0xFF);
		return (short)((0 | ((b[1] << 8) & 0x0000FF00)) | (b[0] & 0xFF));
	}

	/**
	 * Reverses the four low bytes, so 0x12345678 becomes 0x78563412; input bits above 32 do not
	 * take part.
	 */
	public static long htonl(long i)
	{
		byte[] b = new byte[4];
		b[0] = (byte) ((i & (0xFF000000)) >> 24);
		b[1] = (byte) ((i & (0x00FF0000)) >> 16);
		b[2] = (byte) ((i & (0x0000FF00)) >> 8);
		b[3] = (byte) (i & 0xFF);
		return (0L | ((b[3] << 24) & 0xFF000000) | ((b[2] << 16) & 0x00FF0000) | ((b[1] << 8) & 0x0000FF00) | (b[0] & 0xFF));
	}

	/**
	 * Joins the lines with no separator, because readLine strips the terminators, so a file with
	 * lines "a" and "b" comes back as "ab". On any exception the stack trace is printed and
	 * whatever was read so far is returned.
	 */
	public static String readFile(final String filepath)
	{
		StringBuffer sb = new StringBuffer();
		try
		{
			BufferedReader br = new BufferedReader(new FileReader(filepath));
			String str = "";

			while ((str = br.readLine()) != null)
				sb.append(str);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return sb.toString();
	}

	/**
	 * Reads a variable-length number. If the first byte's top bit is set the value spans four
	 * bytes, otherwise two, both big-endian. For example, 0x80 0x00 0x01 0x00 gives 256, while
	 * 0x01 0x02 gives 258. readBuf is scratch space owned by the caller, must hold at least four
	 * bytes, and is overwritten.
	 */
	public static long readValueWithbyte(DataInputStream dis, byte[] readBuf) throws IOException
	{
		long nResult = 0L;
		readBuf[0] = dis.readByte();
		if ((readBuf[0] & 0x80) != 0)
		{
			// readFully blocks until all three bytes arrive and throws EOFException if the stream
			// ends first.
			dis.readFully(readBuf, 1, 3);
			nResult = readLongFromByte(readBuf, 0);
			// Clears the flag bit. Because readLongFromByte sign-extends, the mask also drops the
			// upper 32 bits, leaving a result from 0 to 0x7FFFFFFF.
			nResult &= 0x7FFFFFFF;
		}
		else
		{
			dis.readFully(readBuf, 1, 1);
			// The top bit is clear here, so the short is non-negative and falls in the range 0 to
			// 0x7FFF.
			nResult = readShortFromByte(readBuf, 0);
		}
		return nResult;
	}

	/**
	 * Same encoding as readValueWithbyte, but this version uses its own four-byte buffer and reads
	 * one byte at a time.
	 */
	public static long readValue(DataInputStream dis) throws IOException
	{
		long nResult = 0L;
		byte[] readBuf = new byte[4];
		readBuf[0] = dis.readByte();
		if ((readBuf[0] & 0x80) != 0)
		{
			readBuf[1] = dis.readByte();
			readBuf[2] = dis.readByte();
			readBuf[3] = dis.readByte();
			nResult = readLongFromByte(readBuf, 0);
			nResult &= 0x7FFFFFFF;
		}
		else
		{
			readBuf[1] = dis.readByte();
			nResult = readShortFromByte(readBuf, 0);
		}
		return nResult;
	}

	/**
	 * Array form of the same encoding. When the flag bit is set, four bytes must remain from i,
	 * otherwise two, or an ArrayIndexOutOfBoundsException follows. It does not report how many
	 * bytes it consumed; the caller can tell from the flag bit at readBuf[i].
	 */
	public static long readValue(byte[] readBuf, int i)
	{
		long nResult = 0L;
		if ((readBuf[i] & 0x80) != 0)
		{
			nResult = readLong(readBuf[i], readBuf[i + 1], readBuf[i + 2], readBuf[i + 3]);
			nResult &= 0x7FFFFFFF;
		}
		else
		{
			nResult = readShort(readBuf[i], readBuf[i + 1]);
		}
		return nResult;
	}

	/**
	 * Treats the eight bytes at startindex as a little-endian count of milliseconds since the
	 * epoch and formats it as yyyyMMdd in the device's default time zone. The same bytes can
	 * therefore give different days on devices set to different zones.
	 */
	public static String readDateFromByte(byte[] bytes, int startindex)
	{
		int datesize = 8;
		byte[] useByte = new byte[datesize];

		int j = 0;
		for (int i = startindex; i < startindex + 8; i++)
		{
			useByte[j] = bytes[i];
			j++;
		}

		long n = 0;
		int j0 = 0;
		for (int i = 0; i < 64; i += 8)
		{
			// Byte j0 is placed at bit position 8*j0, so useByte[0] is the least significant byte.
			n |= ((long) (useByte[j0] & 0xff)) << i;
			j0++;
		}
		Date temp_date = new Date(n);
		SimpleDateFormat localSimpleDateFormat = new SimpleDateFormat("yyyyMMdd");
		return localSimpleDateFormat.format(temp_date);
	}

	/**
	 * Copies eight bytes from startindex, gathers them least significant byte first as in
	 * readDateFromByte, and reinterprets the result as float bits through Float.intBitsToFloat.
	 */
	public static float readFloatFromByte(byte[] bytes, int startindex)
	{
		int doublesize = 8;
		byte[] useByte = new byte[doublesize];

		int j = 0;
		for (int i = startindex; i < startindex + 8; i++)
		{
			useByte[j] = bytes[i];
			j++;
		}

		int n = 0;
		int j0 = 0;
		for (int i = 0; i < 64; i += 8)
		{
			n |= ((long) (useByte[j0] & 0xff)) << i;
			j0++;
		}
		return Float.intBitsToFloat(n);
	}

	/**
	 * Big-endian two bytes. The shift sign-extends the high byte, but the cast to short discards
	 * those bits, so {0xFF, 0xFE} gives -2.
	 */
	public static short readShortFromByte(byte[] bytes, int startindex)
	{
		int n = (bytes[startindex] << 8) | (bytes[startindex + 1] & 0xFF);
		return (short) n;
	}

	/**
	 * Big-endian four bytes built from two shorts. The high short is sign-extended, so {0x80, 0,
	 * 0, 1} gives a negative long; the low short is masked so it stays unsigned.
	 */
	public static long readLongFromByte(byte[] bytes, int startindex)
	{
		return (((long) readShortFromByte(bytes, startindex) << 16) | (readShortFromByte(bytes, startindex + 2) & 0xFFFF));
	}

	/**
	 * Big-endian eight bytes combined into the raw 64-bit pattern as a long;
	 * Double.longBitsToDouble turns that pattern into its floating value.
	 */
	public static long readDoubleFromByte(byte[] bytes, int startindex)
	{
		return ((readLongFromByte(bytes, startindex) << 32) | (readLongFromByte(bytes, startindex + 4) & 0xFFFFFFFFL));
	}

	public static byte[] readByteFromShort(short n)
	{
		byte[] res = new byte[2];
		res[0] = (byte) ((n & 0xFF00) >> 8);
		res[1] = (byte) ((n) & 0xFF);
		return res;
	}

	/**
	 * Big-endian image of the low 32 bits and the mirror of readLongFromByte: 0x01020304 gives
	 * {0x01, 0x02, 0x03, 0x04}.
	 */
	public static byte[] readLongFromLong(long n)
	{
		byte[] res = new byte[4];
		res[0] = (byte) ((n & (0xFF000000)) >> 24);
		res[1] = (byte) ((n & (0x00FF0000)) >> 16);
		res[2] = (byte) ((n & (0x0000FF00)) >> 8);
		res[3] = (byte) (n & 0xFF);
		return res;
	}

	/**
	 * Values above 0xFFFF are cut to their low 16 bits, so 0x12345 gives {0x23, 0x45}.
	 */
	public static byte[] intToshortByte(int n)
	{
		byte[] res = new byte[2];
		res[0] = (byte) ((n >>> 8) & 0xff);
		res[1] = (byte) ((n >>> 0) & 0xff);
		return res;
	}

	/**
	 * Only the low eight bits of each int argument are used, through the byte casts.
	 */
	public static short readShort(int i0, int i1)
	{
		ByteBuffer b = ByteBuffer.allocate(2); // 2자리 byte 공간 생성
		b.order(ByteOrder.BIG_ENDIAN); // big byte 순서대로 할 것
		b.put((byte) i0);
		b.put((byte) i1);
		return b.getShort(0);
	}

	/**
	 * The int shift places i0 in bits 24 to 31 before widening, so an i0 of 0x80 or more gives a
	 * negative result, as in readLongFromByte; the low half is masked so it stays unsigned.
	 */
	public static long readLong(int i0, int i1, int i2, int i3)
	{
		return (long) (readShort(i0, i1) << 16) + (long) (readShort(i2, i3) & 0xFFFF);

	}

	/**
	 * Returns the eight big-endian bytes read as a signed 64-bit integer and converted to double,
	 * not the IEEE double those bytes would encode. For example, bytes 0,0,0,0,0,0,0,5 give 5.0.
	 */
	public static double readDouble(int i0, int i1, int i2, int i3, int i4, int i5, int i6, int i7)
	{
		return (double) (readLong(i0, i1, i2, i3) << 32) + (double) (readLong(i4, i5, i6, i7) & 0xFFFFFFFFL);
	}

	/**
	 * ASCII record and unit separators, used as the SSV row and column delimiters that
	 * processDownBuf and checkEncode look for; CRS and CUS are the CSV equivalents.
	 */
	private final char RS = 0x001E;
	private final char US = 0x001F;
	private final char CRS = '\n';
	private final char CUS = ',';

	/**
	 * Static, so every instance shares this one array.
	 */
	public static byte[] readBuf = new byte[10];

	/**
	 * Set by acquireWakeLock when sendRequest starts and cleared by releaseWakeLock.
	 */
	private PowerManager.WakeLock wakeLock = null;

	/**
	 * Returns the complete records held in resultSB and keeps the trailing partial record there
	 * for the next call. For CSV it cuts after the last newline or comma, for SSV after the last
	 * RS or US; for any other kind it returns everything. Example for CSV: the buffer "a,b\nc" has
	 * its last separator at index 3, so "a,b\n" is returned, escaped to "a,b&#10;", and "c" stays
	 * buffered.
	 */
	public String processDownBuf()
	{
		if (this.resultSB.length() == 0)
		{
			return "";
		}

		int i;
		String resStr = this.resultSB.toString();
		// The buffer is emptied before the tail is added back, so no text is delivered twice.
		this.resultSB.setLength(0);
		System.gc();

		if (this.nDataKind == 0)
		{
			// The scan stops at index 1, so a separator at index 0 is not found and the case falls
			// into the i == 0 branch below.
			for (i = resStr.length() - 1; i > 0; i--)
				if (resStr.charAt(i) == CRS)
					break;
				else if (resStr.charAt(i) == CUS)
					break;
		}
		else if (this.nDataKind == 1)
		{
			for (i = resStr.length() - 1; i > 0; i--)
				if (resStr.charAt(i) == RS)
					break;
				else if (resStr.charAt(i) == US)
					break;
		}
		else
		{
			i = resStr.length() - 1;
		}

		// Also reached when the only separator is the very first character.
		if (i == 0)
		{
			// no separator yet: the text waits for the rest
			this.resultSB.append(resStr);
			return "";
		}

		// Skipped when the separator is the last character, since then there is no tail to keep.
		if (i != resStr.length() - 1)
			this.resultSB.append(resStr.substring(i + 1));

		resStr = resStr.substring(0, i + 1);

		// Only the part being returned is escaped; the buffered tail is escaped later, when a
		// following call returns it.
		resStr = getReplacedSSVCSVString(resStr);

		return resStr;
	}

	/**
	 * Escapes text so it can sit inside the JSON string that is itself inside a single-quoted
	 * JavaScript literal in the callback. Backslashes, quotes and apostrophes become entities.
	 * U+2028 and U+2029 are encoded because JavaScript treats them as line terminators inside
	 * string literals. CR and LF are removed because the XML lines are joined into one string.
	 */
	public static String getReplacedXMLString(String sResult)
	{
		// replaceAll takes a regex, so the source needs four backslashes to match one literal
		// backslash.
		sResult = sResult.replaceAll("\\\\", "&#92;");
		sResult = sResult.replaceAll("\u2028", "&#8232;");
		sResult = sResult.replaceAll("\u2029", "&#8233;");
		sResult = sResult.replaceAll("\"", "&quot;");
		sResult = sResult.replaceAll("'", "&apos;");
		sResult = sResult.replaceAll("\r", "");
		sResult = sResult.replaceAll("\n", "");

		return sResult;
	}

	/**
	 * Same escaping as getReplacedXMLString, except that CR and LF are kept as &#13; and &#10;,
	 * because in CSV a newline ends a record and must reach the page.
	 */
	public static String getReplacedSSVCSVString(String sResult)
	{
		sResult = sResult.replaceAll("\\\\", "&#92;");
		sResult = sResult.replaceAll("\u2028", "&#8232;");
		sResult = sResult.replaceAll("\u2029", "&#8233;");
		sResult = sResult.replaceAll("\"", "&quot;");
		sResult = sResult.replaceAll("'", "&apos;");
		sResult = sResult.replaceAll("\r", "&#13;");
		sResult = sResult.replaceAll("\n", "&#10;");

		return sResult;
	}

	/**
	 * Set by checkEncode, or by sendRequest for binary replies; processDownBuf chooses its
	 * separators from this value.
	 */
	private int nDataKind = 0; // CSV : 0, SSV : 1, XML : 2

	/**
	 * Charset name taken from the reply header by checkEncode and passed to InputStreamReader.
	 * checkEncode adds to it with +=, so it must start empty for each reply.
	 */
	private String encodeStr = "";

	/**
	 * Peeks at the start of a text reply to set nDataKind and encodeStr, then pushes every
	 * consumed byte back so the reader sees the body from its first byte. The caller's
	 * PushbackInputStream needs room for roughly 100 pushed-back bytes, which fits in
	 * sendRequest's 1024.
	 */
	public void checkEncode(PushbackInputStream istream) throws IOException
	{
		StringBuilder dataBlockBuf = new StringBuilder(1024);
		byte nBuf = (byte) istream.read();
		// The first byte decides the kind: S or s is SSV, C or c is CSV, and < is XML. Any other
		// byte is pushed back and both fields keep their earlier values.
		switch (nBuf)
		{
			case 'S':
			case 's':
				nDataKind = 1;
				break;
			case 'C':
			case 'c':
				nDataKind = 0;
				break;
			case '<':
				nDataKind = 2;
				break;
			default:
				istream.unread(nBuf);
				return;
		}

		dataBlockBuf.append((char) nBuf);

		if (nDataKind == 0 || nDataKind == 1)
		{
			int nRead = 0;
			// Consumes the header name up to and including the colon, e.g. the "SSV:" of
			// "SSV:utf-8".
			while (nBuf != ':')
			{
				if ((nRead = istream.read()) < 0)
				{
					// the answer ended before its header: it goes back as it came
					istream.unread(dataBlockBuf.toString().getBytes());
					return;
				}
				nBuf = (byte) nRead;
				dataBlockBuf.append((char) nBuf);
			}

			// Collects everything after the colon up to RS or a newline as the charset name, so
			// "SSV:utf-8" followed by RS sets encodeStr to "utf-8". If the header grows past 100
			// bytes, the bytes are pushed back and the method returns early.
			while (nBuf != RS && nBuf != CRS)
			{
				nBuf = (byte) istream.read();
				dataBlockBuf.append((char) nBuf);
				if (dataBlockBuf.toString().getBytes().length > 100)
				{
					istream.unread(dataBlockBuf.toString().getBytes(), 0, dataBlockBuf.toString().getBytes().length);
					return;
				}
				else
				{
					if (nBuf != RS && nBuf != CRS)
						encodeStr += (char) nBuf;
				}
			}
		}
		else if (nDataKind == 2)
		{
			// Reads until the buffered text encodes to at least 100 bytes, which gives the
			// attribute search below its window.
			while (dataBlockBuf.toString().getBytes().length < 100)
			{
				nBuf = (byte) istream.read();
				dataBlockBuf.append((char) nBuf);
			}

			int nIndex = 0;
			// Case-insensitive search for the word "encoding" within the first 90 positions; for
			// <?xml version="1.0" encoding="utf-8"?> it stops where that word begins.
			while (nIndex < 90)
			{
				if (((dataBlockBuf.charAt(0 + nIndex) == 'E') || (dataBlockBuf.charAt(0 + nIndex) == 'e'))
						&& ((dataBlockBuf.charAt(1 + nIndex) == 'N') || (dataBlockBuf.charAt(1 + nIndex) == 'n'))
						&& ((dataBlockBuf.charAt(2 + nIndex) == 'C') || (dataBlockBuf.charAt(2 + nIndex) == 'c'))
						&& ((dataBlockBuf.charAt(3 + nIndex) == 'O') || (dataBlockBuf.charAt(3 + nIndex) == 'o'))
						&& ((dataBlockBuf.charAt(4 + nIndex) == 'D') || (dataBlockBuf.charAt(4 + nIndex) == 'd'))
						&& ((dataBlockBuf.charAt(5 + nIndex) == 'I') || (dataBlockBuf.charAt(5 + nIndex) == 'i'))
						&& ((dataBlockBuf.charAt(6 + nIndex) == 'N') || (dataBlockBuf.charAt(6 + nIndex) == 'n'))
						&& ((dataBlockBuf.charAt(7 + nIndex) == 'G') || (dataBlockBuf.charAt(7 + nIndex) == 'g')))
				{
					break;
				}
				nIndex++;
			}
			// Steps past the eight letters of "encoding".
			nIndex += 8;

			// Skips the spaces, equals sign and quotes between the attribute name and its value.
			while (nIndex < 90)
			{
				if ((dataBlockBuf.charAt(nIndex) == ' ') || (dataBlockBuf.charAt(nIndex) == '=') || (dataBlockBuf.charAt(nIndex) == '\'') || (dataBlockBuf.charAt(nIndex) == '"'))
				{
				}
				else
					break;
				nIndex++;
			}

			// Copies the value up to a space, a quote or '?', so encoding="utf-8" yields utf-8.
			while (nIndex < 90)
			{
				if ((dataBlockBuf.charAt(nIndex) == ' ') || (dataBlockBuf.charAt(nIndex) == '\'') || (dataBlockBuf.charAt(nIndex) == '"') || (dataBlockBuf.charAt(nIndex) == '?'))
				{
					break;
				}
				else
					encodeStr += dataBlockBuf.charAt(nIndex);
				nIndex++;
			}
		}

		// Trimming removes spaces around the collected name, e.g. from "SSV: utf-8".
		encodeStr = encodeStr.trim();

		istream.unread(dataBlockBuf.toString().getBytes(), 0, dataBlockBuf.toString().getBytes().length);
	}

	/**
	 * Context of the current request. The callbacks and onerrorSend cast it to the activity type
	 * to run JavaScript, so it must be that activity.
	 */
	private Context mCtx;
	/**
	 * Callback id sent back to the page with every result and error.
	 */
	private String id;

	/**
	 * Runs one request on the calling thread and blocks until the whole reply has been read.
	 * Results and errors both reach the page as runCallback calls carrying a JSON object with
	 * recvdata and bNext. onerrorSend is called with "1" for a connect timeout, "2" for a null
	 * url, "3" for I/O failures, and "0" plus the status code for a non-200 reply.
	 */
	public void sendRequest(String id, Context ctx, String url, String body, boolean isBinary, boolean isCompress, List<String> prefixes, HashMap<String, String> httpHeaders,int timeOutInSec)
	{
		Logger.getLogger().write("TransactionSendRequest", Log.INFO, "start request id(" + id + "), url(" + url + "), binary(" + isBinary + "), compress(" + isCompress + "), timeout(" + timeOutInSec + ")");

		HttpURLConnection connection = null;
		this.id = id;
		mCtx = ctx;
		Logger logger = Logger.getLogger();

		// 전송 시점에는 wakelock을 가져가도록 한다.
		acquireWakeLock(mCtx);

		// cookie 획득
		CookieManager cookieManager = CookieManager.getInstance();
		BufferedReader _reader = null;
		DataInputStream dis = null;

		// A null url is reported without opening a connection, and onerrorSend releases the wake
		// lock acquired above.
		if (url == null)
		{
			onerrorSend("2", "0", this.id);
		}
		else
		{
			try
			{
				connection = HttpConnection.makeUrlConnection(new URL(url));// url open

				String combinedCookies = null;

				// 외부 URL에 대한 쿠키
				String extraCookies = null;			

				// 내부 URL에 대한 쿠키 (CookieManager에서 관리)
				String internalCookies = cookieManager.getCookie(url);

				// 쿠키 각각이 존재할 경우의 처리.
				if (extraCookies != null && extraCookies.length() > 0)
				{
					combinedCookies = extraCookies;
				}

				// Cookies that CookieManager holds for this url are sent back, appended after any
				// extra cookies with "; " between them.
				if (internalCookies != null && internalCookies.length() > 0)
				{
					if (combinedCookies == null)
					{
						combinedCookies = internalCookies;
					}
					else
					{
						combinedCookies += "; " + internalCookies;
					}
				}

				// 쿠키가 존재하는 경우에는 request에 세팅한다.
				if (combinedCookies != null && combinedCookies.length() > 0)
				{
					connection.setRequestProperty("Cookie", combinedCookies);
				}

				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setDoInput(true);
				// A timeOutInSec of 0 sets both timeouts to 0, which HttpURLConnection treats as
				// no timeout.
				connection.setConnectTimeout(timeOutInSec * 1000); // ms 단위이므로 * 1000 곱함
                connection.setReadTimeout(timeOutInSec * 1000); // ms 단위이므로 * 1000 곱함

				// datatype 검사
				if (isBinary)
				{
					// A binary body is converted from SSV text to the binary format by SSVParser
					// as it is written, and passes through ZlibByteEncoder when isCompress is set.
					connection.setRequestProperty("Content-Type", "application/octet-stream");
					SSVParser binaryParser = SSVParser.getInstance();
					if (isCompress)
					{
						// GZIP Ouput 호출.
						logger.write("TransactionSendRequest", Log.INFO, "SSV to GZIP Bin Start");

						// body를 bin으로 변경한 후 gzip으로 변환하여 stream 전송.
						ZlibByteEncoder gzipEncoder = new ZlibByteEncoder(connection.getOutputStream());
						binaryParser.parseOut(body, gzipEncoder);
						gzipEncoder.close();
						gzipEncoder = null;

						logger.write("TransactionSendRequest", Log.INFO, "SSV to GZIP Bin End");
					}
					else
					{
						// string to bin str.
						logger.write("TransactionSendRequest", Log.INFO, "SSV to Bin Start");
						// body를 bin으로 변경한 후 stream 전송.
						binaryParser.parseOut(body, connection.getOutputStream());

						connection.getOutputStream().close();
						logger.write("TransactionSendRequest", Log.INFO, "SSV to Bin End");
					}
					binaryParser = null;
					System.gc();
				}
				else
				{
					// 여기는 xml, compress 옵션이 없는 상태로 보냄
					connection.setRequestProperty("Content-Type", "text/xml");

					logger.write("TransactionSendRequest", Log.INFO, "XML Start");
					PrintWriter pw = new PrintWriter(connection.getOutputStream());
					// A null body is sent as an empty POST instead of PrintWriter writing the text
					// "null".
					if (null == body)
						pw.print("");
					else
						pw.print(body);
					pw.flush();
					pw.close();
					pw = null;
					System.gc();
					logger.write("TransactionSendRequest", Log.INFO, "XML End");
				}

				// getOutputStream above has already opened the connection, so this call adds
				// nothing; getResponseCode is what waits for the reply.
				connection.connect();
				logger.write("TransactionSendRequest", Log.INFO, "CONNECTED res code:" + connection.getResponseCode() + ":::: res msg:" + connection.getResponseMessage());
				// Any status other than 200, including other 2xx codes, is reported with that
				// status code, and the method returns without reading the body.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				{
					onerrorSend("0", Integer.toString(connection.getResponseCode()), this.id);
					connection.disconnect();
					return;
				}

				boolean found_the_cookie = false;

				// Each Set-Cookie or Set-Cookie2 value is stored in CookieManager under the
				// request url, which is the store WebView uses, so the page shares the session.
				// Only the cookie names are logged.
				Map<String, List<String>> headers = connection.getHeaderFields();
				for (String k : headers.keySet())
				{
					// HttpURLConnection returns the status line under a null key, so that entry is
					// skipped.
					if (k == null)
						continue;
					if (k.compareToIgnoreCase("set-cookie") == 0 || k.compareToIgnoreCase("set-cookie2") == 0)
					{
						// 쿠키가 있는 경우
						if (!found_the_cookie)
							found_the_cookie = true;
						List<String> setCookies = headers.get(k);
						for (int i = 0; i < setCookies.size(); ++i)
						{
							String cookie_value = setCookies.get(i);
							// 쿠키 값은 로그에 남기지 않고 이름만 남긴다.
							String cookie_name = (cookie_value != null && cookie_value.indexOf('=') >= 0) ? cookie_value.substring(0, cookie_value.indexOf('=')) : cookie_value;
							logger.write("TransactionSendRequest", Log.DEBUG, "Set-Cookie: " + cookie_name);

							cookieManager.setCookie(url, cookie_value);

							if (prefixes != null && prefixes.size() > 0)
							{
								for (int j = 0; j < prefixes.size(); ++j)
								{
									String compared_name = prefixes.get(j);
									if (cookie_value.startsWith(compared_name))
									{
										break;
									}
								}
							}
						}
					}
				}

				// 쿠키가 있는 경우만 해당 조건문 검수
				if (found_the_cookie)
				{
					// sync writes the stored cookies to persistent storage; it is timed so slow
					// syncs show up in the log.
					long start = System.currentTimeMillis();
					CookieSyncManager.getInstance().sync();
					logger.write("TransactionSendRequest", Log.INFO, "CookieSyncManager sync " + (System.currentTimeMillis() - start) + " ms");
				}

				long nStartTime = System.currentTimeMillis();
				byte[] byte02 = new byte[2];
				// InputStream => (DataInputStream, Reader)
				PushbackInputStream istream = new PushbackInputStream(connection.getInputStream(), 1024);

				// 서버로부터 넘어온 데이터 앞쪽에 blank가 있으면 검사할 수 없으므로 공백을 건너뛴다.
				logger.write("TransactionSendRequest", Log.DEBUG, "공백제거 시작.");
				// Skips leading spaces, CR, LF and tabs so format detection sees the first real
				// byte. tmp starts as a space, so at least one byte is read, and the first
				// non-blank byte is pushed back.
				byte tmp = 0x20;
				while (tmp != 0xff && tmp != 0xfe && tmp != 0x3C && tmp != 'S' && tmp != 's' && tmp != 'C' && tmp != 'c' && (tmp == 0x20 || tmp == 0x0d || tmp == 0x0a || tmp == 0x09))
				{
					tmp = (byte) istream.read();
				}
				istream.unread(tmp);
				logger.write("TransactionSendRequest", Log.DEBUG, "공백제거 끝.");

				// Reads the two-byte marker that selects how the reply is handled.
				istream.read(byte02, 0, 2);

				// Binary Data => Real parsing
				short nValue = readShortFromByte(byte02, 0);

				// 0xFE10 marks the binary format. BinaryParser reads the rest from the same
				// stream, receives the already-consumed marker as nValue, and fills resultSB.
				// nDataKind is set to SSV so later processDownBuf calls split on RS and US.
				if (nValue == (short) (0xFE10))
				{
					nDataKind = 1;

					logger.write("TransactionSendRequest", Log.INFO, "BINARY PARSE START");

					BinaryParser binaryParser = BinaryParser.getInstance();

					// response data parsing. block!!!!
					dis = new DataInputStream(istream);
					binaryParser.parseOut(this.id, mCtx, dis, nValue, resultSB);
					dis = null;
					releaseWakeLock();
				}
				else if (nValue == (short) (0xFFAD))
				{
					// 0xFFAD is treated as a compressed reply. The marker is pushed back so
					// ZlibByteDecoder sees the whole stream, and the inflated data then goes
					// through the same marker check again.
					logger.write("TransactionSendRequest", Log.INFO, "GZIPPED START");
					// PUSH BACK
					istream.unread(byte02, 0, 2);

					// GZIP Read ok
					dis = new DataInputStream(new ZlibByteDecoder(istream));
					// A second pushback stream over the inflated data lets checkEncode peek at
					// bytes and restore them, as on the uncompressed path.
					PushbackInputStream istream1 = new PushbackInputStream(dis, 1024);

					istream1.read(byte02, 0, 2);
					// Binary Data => Real parsing
					nValue = readShortFromByte(byte02, 0);
					if (nValue == (short) (0xFE10))
					{
						logger.write("TransactionSendRequest", Log.INFO, "GZIPPED BINARY PARSE START");
						nDataKind = 1;

						// response data parsing. block!!!!
						BinaryParser.getInstance().parseOut(this.id, mCtx, dis, nValue, resultSB);
						dis = null;
						releaseWakeLock();
					}
					else
					{
						// read head parsing
						istream1.unread(byte02, 0, 2);
						// The two marker bytes are restored first so that checkEncode sees the
						// header from its start.
						this.checkEncode(istream1);
						logger.write("TransactionSendRequest", Log.INFO, "CSV/SSV/XML PARSE START (GZIPPED)=>" + this.nDataKind);

						// encodeStr now holds the charset from the header, and the reader decodes
						// the rest of the reply with it.
						_reader = new BufferedReader(new InputStreamReader(istream1, encodeStr));
						String strParsedLine = "";

						char[] pnBuf = new char[1024];
						int nRead = 0;

						// XML is read whole with its lines joined, sent in a single callback with
						// bNext false, and resultSB is then dropped.
						if (nDataKind == 2)
						{// XML RECEIVE START.

							// reading line by line
							while ((strParsedLine = _reader.readLine()) != null)
							{
								resultSB.append(strParsedLine);
							}

							StringBuffer bf = new StringBuffer();
							bf.append("TOBE.Hybrid.runCallback('").append(this.id).append("', 'ontransaction', '{\"recvdata\":\"");
							bf.append(getReplacedXMLString(resultSB.toString())).append("\", \"bNext\":\"false\"}');");
							((FSPApiActivity) mCtx).loadJavascript(bf.toString());
							resultSB = null;
							releaseWakeLock();

						}
						else if (nDataKind == 0)
						{// CSV RECEIVE START.

							// CSV: one read of up to 1024 chars is split by processDownBuf, its
							// complete records are sent with bNext true, and the partial tail
							// stays in resultSB. The rest of the body is then read into resultSB.
							nRead = _reader.read(pnBuf);
							if (nRead > 0)
								resultSB.append(pnBuf, 0, nRead);

							StringBuffer bf = new StringBuffer();
							bf.append("TOBE.Hybrid.runCallback('").append(this.id).append("', 'ontransaction', '{\"recvdata\":\"");
							bf.append(processDownBuf()).append("\", \"bNext\":\"true\"}');");
							((FSPApiActivity) mCtx).loadJavascript(bf.toString());

							while ((nRead = _reader.read(pnBuf)) != -1)
							{
								resultSB.append(pnBuf, 0, nRead);
							}

							releaseWakeLock();
						}
						else
						{
							// SSV: the first line is buffered and its complete records are sent
							// with bNext true; the remaining lines are added to resultSB with no
							// line breaks.
							strParsedLine = _reader.readLine();
							resultSB.append(strParsedLine);
							if (nDataKind == 0)
								resultSB.append('\n');
							StringBuffer bf = new StringBuffer();
							bf.append("TOBE.Hybrid.runCallback('").append(this.id).append("', 'ontransaction', '{\"recvdata\":\"");
							bf.append(processDownBuf()).append("\", \"bNext\":\"true\"}');");
							((FSPApiActivity) mCtx).loadJavascript(bf.toString());

							while ((strParsedLine = _reader.readLine()) != null)
							{
								resultSB.append(strParsedLine);
							}

							releaseWakeLock();
						}
					}
				}
				else
				{
					// PUSH BACK
					istream.unread(byte02, 0, 2);

					// read head parsing
					this.checkEncode(istream);
					// Uncompressed text takes the same three XML, CSV and SSV paths as the
					// compressed branch, reading straight from istream.
					logger.write("TransactionSendRequest", Log.INFO, "CSV/SSV/XML PARSE START (UNGZIPPED)=>" + this.nDataKind);

					_reader = new BufferedReader(new InputStreamReader(istream, encodeStr));
					String strParsedLine = "";

					char[] pnBuf = new char[1024];
					int nRead = 0;

					if (nDataKind == 2)
					{// XML RECEIVE START.

						// reading line by line
						while ((strParsedLine = _reader.readLine()) != null)
						{
							resultSB.append(strParsedLine);
						}

						StringBuffer bf = new StringBuffer();
						bf.append("TOBE.Hybrid.runCallback('").append(this.id).append("', 'ontransaction', '{\"recvdata\":\"");
						bf.append(getReplacedXMLString(resultSB.toString())).append("\", \"bNext\":\"false\"}');");
						((FSPApiActivity) mCtx).loadJavascript(bf.toString());
						resultSB = null;
						releaseWakeLock();

					}
					else if (nDataKind == 0)
					{// CSV RECEIVE START.

						nRead = _reader.read(pnBuf);
						if (nRead > 0)
							resultSB.append(pnBuf, 0, nRead);
						StringBuffer bf = new StringBuffer();
						bf.append("TOBE.Hybrid.runCallback('").append(this.id).append("', 'ontransaction', '{\"recvdata\":\"");
						bf.append(processDownBuf()).append("\", \"bNext\":\"true\"}');");
						((FSPApiActivity) mCtx).loadJavascript(bf.toString());

						while ((nRead = _reader.read(pnBuf)) != -1)
						{
							resultSB.append(pnBuf, 0, nRead);
						}

						releaseWakeLock();
					}
					else
					{
						strParsedLine = _reader.readLine();
						resultSB.append(strParsedLine);
						if (nDataKind == 0)
							resultSB.append('\n');
						StringBuffer bf = new StringBuffer();
						bf.append("TOBE.Hybrid.runCallback('").append(this.id).append("', 'ontransaction', '{\"recvdata\":\"");
						bf.append(processDownBuf()).append("\", \"bNext\":\"true\"}');");
						((FSPApiActivity) mCtx).loadJavascript(bf.toString());

						while ((strParsedLine = _reader.readLine()) != null)
						{
							resultSB.append(strParsedLine);
						}

						releaseWakeLock();
					}
				}

				// The elapsed time covers reading and delivering the reply, measured from just
				// before the response stream was opened.
				long nEndTime = System.currentTimeMillis();
				logger.write("TransactionSendRequest", Log.INFO, "Hybrid request end time: " + (nEndTime - nStartTime) + "ms");

				// GC강제 호출
				byte02 = null;
				System.gc();
			}
			catch (ConnectTimeoutException cte)
			{
				// Reported as error 1. This catch must stay ahead of the IOException catch,
				// because ConnectTimeoutException is itself an IOException.
				cte.printStackTrace();
				onerrorSend("1", "0", this.id);
			}
			catch (IOException e)
			{
				// Other I/O failures, including a read timeout or an unsupported charset name, are
				// reported as error 3.
				e.printStackTrace();
				onerrorSend("3", "0", this.id);
			}
			finally
			{
				try
				{
					// Closing the reader also closes the streams it wraps. A failure here sends
					// error 3 even if a result was already delivered.
					if (_reader != null)
						_reader.close();
				}
				catch (IOException ioe)
				{
					ioe.printStackTrace();
					onerrorSend("3", "0", this.id);
				}

				try
				{
					// dis is still set on the compressed text path, or when parsing threw; both
					// binary paths set it to null after parsing.
					if (dis != null)
						dis.close();
				}
				catch (IOException ioe)
				{
					ioe.printStackTrace();
					onerrorSend("3", "0", this.id);
				}
			}
		}

		// Reached after the try block, including the null url case where connection is still null;
		// the non-200 path has already disconnected and returned.
		if (connection != null)
			connection.disconnect();
		connection = null;

		System.gc();
	}
	
	/**
	 * Posts data as text/xml and returns the response stream, or null if any step throws; the
	 * caller must close the stream.
	 */
	public static InputStream sendRequestBinary(String urlString, String data)
	{
		HttpURLConnection connection = null;
		InputStream is = null;

		BufferedReader _reader = null;
		try
		{
			connection = (HttpURLConnection) (new URL(urlString).openConnection());
			connection.setRequestMethod("POST");

			connection.setRequestProperty("Content-Type", "text/xml");

			connection.setDoOutput(true);
			connection.setDoInput(true);

			// The body has to be fully written and the writer closed before getInputStream, which
			// reads the response.
			connection.connect();
			PrintWriter pw = new PrintWriter(connection.getOutputStream());
			pw.print(data);

			pw.flush();
			pw.close();

			is = connection.getInputStream();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if (_reader != null)
					_reader.close();
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
			}
		}
		return is;
	}
	
	/**
	 * Decodes len bytes from startindex as UTF-8; malformed sequences become replacement
	 * characters instead of throwing.
	 */
	public static String readStringFromByte(byte[] bytes, int startindex, int len)
	{
		return new String(bytes, startindex, len, java.nio.charset.StandardCharsets.UTF_8);
	}

	/**
	 * Sends a fixed XML error dataset, with ErrorCode -1 and ErrorMsg "Failed", as the recvdata of
	 * a final callback with bNext false, then releases the wake lock. Quotes in the XML are
	 * written as &quot; so they do not end the JSON string.
	 */
	public void onerrorSend(String name, String errorCode, String id)
	{
		String rootStr = "<?xml version=&quot;1.0&quot; encoding=&quot;utf-8&quot;?><Root xmlns=&quot;http://www.alvavia.com/platform/dataset&quot; ver=&quot;5000&quot;>";
		String parametersStr = "<Parameters>";
		// This is the closing tag, shared by both Parameter elements.
		String parameterStr = "</Parameter>";
		String parametersEndStr = "</Parameters>";
		String endStr = "</Root>";
		String msgHeadStr = "<Parameter id=&quot;ErrorMsg&quot;>";
		String codeHeadStr = "<Parameter id=&quot;ErrorCode&quot;>";
		String codeStr = Integer.toString(-1);

		StringBuffer bf = new StringBuffer();
		bf.append("TOBE.Hybrid.runCallback('").append(id).append("', 'ontransaction', '{\"recvdata\":\"");
		bf.append(rootStr + parametersStr + codeHeadStr + codeStr + parameterStr + msgHeadStr + "Failed" + parameterStr + parametersEndStr + endStr).append("\", \"bNext\":\"false\"}');");
		((FSPApiActivity) mCtx).loadJavascript(bf.toString());

		releaseWakeLock();
	}

	/**
	 * FULL_WAKE_LOCK keeps both the screen and the CPU on. It is acquired without a timeout, so it
	 * holds until releaseWakeLock runs, and each call replaces the field with a new lock.
	 */
	private void acquireWakeLock(Context context)
	{
		// * PowerManager 를 이용하여 WakeLock을 얻습니다.
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "wakelock");

		wakeLock.acquire();
	}

	/**
	 * Nulling the field makes repeated calls harmless. This matters because onerrorSend can run
	 * after a success path has already released the lock, for example when closing the reader
	 * fails.
	 */
	private void releaseWakeLock()
	{
		if (wakeLock != null)
		{
			wakeLock.release();
			wakeLock = null;
		}

	}

	/**
	 * Text shared between sendRequest and processDownBuf: received data not yet sent and, after
	 * each processDownBuf call, the leftover partial record. The initial capacity is 8192 chars.
	 */
	public StringBuilder resultSB = new StringBuilder(1024 * 8);

}
