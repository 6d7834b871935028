/*
 * Decodes a binary stream of tagged blocks (dataset headers with column definitions under code
 * 0xfe01, parameter blocks under 0xfe10, and row records) in two ways: parseOut renders it as
 * separator-delimited text in a StringBuilder, and parse(DataInputStream) builds Root, Dataset,
 * Row and Col objects. Both start from a block code the caller has already read. After that they
 * read one 2-byte code per pass until zero padding runs to the end of the stream; parse also stops
 * when the next code cannot be read. A dataset header must come before its rows, since parse names
 * each row value from the header's columns by position. The set* helpers decode byte arrays
 * already taken from the stream, while parseOut and readColData share the static scratch buffers,
 * so those calls must not overlap.
 */
package com.alvavia.xplatform.deviceAPI.transaction;

import android.content.Context;
import android.util.Log;

import com.sz.fspmobile.api.spec.FSPApiActivity;
import com.sz.fspmobile.log.Logger;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;

public class BinaryParser {

	private static final String LOG_TAG = "BinaryParser";
	/**
	 * Single instance handed out by getInstance, created on the first call.
	 */
	private static BinaryParser parser;
	/**
	 * Scratch buffer for dataset names in parseOut; a name length above 1024 makes readFully throw
	 * IndexOutOfBoundsException.
	 */
	private static byte[] readBytes = new byte[1024];
	private static char[] readChars = new char[1024];
	/**
	 * Fixed-size scratch arrays for 2-, 4- and 8-byte fields. They are static, so every caller
	 * shares them and each read overwrites them.
	 */
	private static byte[] readForShort = new byte[2];
	private static byte[] readForLong = new byte[4];
	private static byte[] readForFloat = new byte[8];

	private BinaryParser() {
	}

	public static BinaryParser getInstance() {
		if (BinaryParser.parser == null) {
			BinaryParser.parser = new BinaryParser();
		}
		return BinaryParser.parser;
	}

	/**
	 * %08x only sets a minimum width, and the raw bits of a double need up to 16 hex digits, so
	 * 1.0 prints as 3ff0000000000000.
	 */
	public static String printDouble(final double data) {
		return String.format("%08x", Double.doubleToLongBits(data));
	}

	/**
	 * Pads to at least 4 hex digits, so 255 prints as 00ff, while -1 prints as its 16-digit
	 * unsigned form ffffffffffffffff.
	 */
	public static String printLong(final long data) {
		return String.format("%04x", data);
	}

	/**
	 * The formatter treats a negative short as unsigned, so (short) -2 prints as fffe, while 10
	 * pads to 0a.
	 */
	public static String printShort(final short data) {
		return String.format("%02x", data);
	}

	/**
	 * A negative byte prints unsigned in two digits, e.g. (byte) -1 as ff.
	 */
	public static String printByte(final byte data) {
		return String.format("%02x", data);
	}

	/**
	 * Escapes backslash, double quote, CR, LF and U+2028/U+2029 so the text can sit inside a
	 * double-quoted JSON string. Other characters, tabs and other control characters included, are
	 * copied as they are, and null gives null.
	 */
	private static String escapeJsonString(final String value) {
		if (value == null) {
			return null;
		}
		final StringBuilder sb = new StringBuilder(value.length() + 16);
		for (int i = 0; i < value.length(); i++) {
			final char c = value.charAt(i);
			if (c == '\\') {
				sb.append("\\\\");
			} else if (c == '"') {
				sb.append("\\\"");
			} else if (c == '\n') {
				sb.append("\\n");
			} else if (c == '\r') {
				sb.append("\\r");
			} else if (c == '\u2028') {
				sb.append("\\u2028");
			} else if (c == '\u2029') {
				sb.append("\\u2029");
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Same walk as escapeJsonString, but it escapes the single quote instead of the double quote,
	 * for text placed inside a single-quoted JavaScript literal. Null gives null.
	 */
	private static String escapeJsString(final String value) {
		if (value == null) {
			return null;
		}
		final StringBuilder sb = new StringBuilder(value.length() + 16);
		for (int i = 0; i < value.length(); i++) {
			final char c = value.charAt(i);
			if (c == '\\') {
				sb.append("\\\\");
			} else if (c == '\'') {
				sb.append("\\'");
			} else if (c == '\n') {
				sb.append("\\n");
			} else if (c == '\r') {
				sb.append("\\r");
			} else if (c == '\u2028') {
				sb.append("\\u2028");
			} else if (c == '\u2029') {
				sb.append("\\u2029");
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	public Root parse(final String params) throws UnsupportedEncodingException {
		final Root root = new Root();
		byte[] bytes = params.getBytes("UTF-8");
		short code = (short) 0xFE01;
		short buffer = 0;
		for (int i = 0; i < 20; i += 2) {
			buffer = TransactionUtils.readShortFromByte(bytes, i);
		}
		return root;
	}

	/**
	 * Reads one tagged value and appends its text: a 2-byte type code, then 4 bytes for INT, 8
	 * bytes for FLOAT or DATETIME, or a 2-byte length plus that many bytes for BIGDECIMAL, STRING
	 * and BLOB. Any other type code appends nothing and reads no more bytes.
	 */
	public void readColData(final DataInputStream in, final StringBuilder builder) throws IOException {
		int size = 0;
		in.readFully(BinaryParser.readForShort);
		final short type = TransactionUtils.readShortFromByte(BinaryParser.readForShort, 0);
		String str = "";
		long value = 0;
		switch (type) {
		case Type.TYPE_INT:
			in.readFully(BinaryParser.readForLong);
			value = TransactionUtils.readLongFromByte(BinaryParser.readForLong, 0);
			// The four bytes come back as a long, and the cast keeps its low 32 bits for output.
			builder.append((int) value);
			break;
		case Type.TYPE_FLOAT:
			in.readFully(BinaryParser.readForFloat);
			builder.append(TransactionUtils.readFloatFromByte(BinaryParser.readForFloat, 0));
			break;
		case Type.TYPE_DATETIME:
			in.readFully(BinaryParser.readForFloat);
			builder.append(TransactionUtils.readDateFromByte(BinaryParser.readForFloat, 0));
			break;
		case Type.TYPE_BIGDECIMAL:
		case Type.TYPE_STRING:
		case Type.TYPE_BLOB:
			in.readFully(BinaryParser.readForShort);
			// The length passes through a short, so a length field with the high bit set comes out
			// negative. Like zero, it appends nothing and reads no bytes.
			size = TransactionUtils.readShortFromByte(BinaryParser.readForShort, 0);
			if (size > 0) {
				final byte[] chars = new byte[size];
				in.readFully(chars, 0, size);
				str = TransactionUtils.readStringFromByte(chars, 0, size);
				builder.append(str);
			}
			break;
		}
	}

	/**
	 * Renders the stream as text with one record per dataset header, constant list, column list,
	 * parameter block and row. Records end with 0x1E and fields are split by 0x1F. Only the
	 * 'SSV:utf-8' header is sent to the page, through loadJavascript; everything decoded
	 * afterwards stays in builder for the caller. context must be an FSPApiActivity, or the cast
	 * throws ClassCastException.
	 */
	public void parseOut(final String cid, final Context context, final DataInputStream in, final short code, final StringBuilder builder)
			throws IOException {
		final Logger logger = Logger.getLogger();
		short newcode = code;
		int cnt = 0;
		boolean longConstLen = true;
		long value = 0;
		boolean isConstCol = false;

		// Whatever builder already holds goes out together with this header in the first callback.
		builder.append("SSV:utf-8");
		builder.append('\u001e');

		final StringBuffer buf = new StringBuffer();
		// JSON escaping makes the text a valid JSON string value, and JS escaping then lets that
		// JSON sit in the single-quoted argument. A double quote becomes \" after the first step
		// and \\" after the second; the JavaScript literal reads that back as \" for the JSON
		// parser.
		buf.append("TOBE.Hybrid.runCallback('").append(escapeJsString(cid)).append("', 'ontransaction', '{\"recvdata\":\"")
				.append(escapeJsString(escapeJsonString(builder.toString()))).append("\", \"bNext\":\"true\"}');");
		((FSPApiActivity) context).loadJavascript(buf.toString());
		// Clear buffer
			builder.setLength(0);
			// The first pass uses the caller's code, which was read before this method ran; every
			// later pass reads its own 2-byte code.
			boolean isFirstRead = true;
			while (true) {
				if (isFirstRead) {
					newcode = code;
				} else {
					in.readFully(BinaryParser.readForShort);
					newcode = TransactionUtils.readShortFromByte(BinaryParser.readForShort, 0);
				}
				if (newcode == 0) {
					// 마지막 처리: zero shorts up to the next block or the end of the stream, which
					// available() cannot tell for an inflating (zlib) stream
					int high;
					// Each pass joins the byte from read() with the next one into a big-endian
					// code, so a nonzero pair after the padding resumes decoding at that block. An
					// odd trailing byte makes readUnsignedByte throw EOFException.
					while (newcode == 0 && (high = in.read()) >= 0) {
						newcode = (short) ((high << 8) | in.readUnsignedByte());
					}
					if (newcode == 0) {
						// parse 완료
						break;
					}
				}
				// Dataset header: 2 dropped bytes, the total length, the name length and name, an
				// optional constant section flagged by 0xfe10, then a column count and the column
				// definitions. The output is a 'Dataset:name' record, an optional '_Const_' record
				// and a '_RowType_' record.
				if (newcode == (short) 0xfe01) {
					isConstCol = false;
					in.readFully(BinaryParser.readForShort);
					final long len = TransactionUtils.readValueWithbyte(in, BinaryParser.readForLong);
					logger.write(BinaryParser.LOG_TAG, Log.VERBOSE, "read total length : " + len);
					// 다음 2byte는 dataset name 길이
					in.readFully(BinaryParser.readForShort);
					// dataset instance name을 가져오기 위해서 2byte를 먼저 읽는다.
					int len_datasetname = TransactionUtils.readShortFromByte(BinaryParser.readForShort, 0);
					logger.write(BinaryParser.LOG_TAG, Log.VERBOSE, "read id length : " + len_datasetname);
					in.readFully(BinaryParser.readBytes, 0, len_datasetname);
					builder.append("Dataset:");
					builder.append(TransactionUtils.readStringFromByte(BinaryParser.readBytes, 0, len_datasetname));
					builder.append('\u001e');
					// 0xfe10이면 const column 정보가 이어짐
					short s = in.readShort();
					// With len 100 and a 5-byte name this gives 100 - 2 - 5 - 2 = 91 bytes, cut
					// further below when a constant section follows.
					int colInfoLen = (int) (len - 2 - len_datasetname - 2);
					// Constant section: a 2-byte id that is read and dropped, then a length. The
					// length takes 2 bytes, or 4 when its first byte has the high bit set, and a
					// value count follows it.
					if (s == (short) 0xfe10) {
						isConstCol = true;
						short id = in.readShort();// const col name
						long constLen;
						in.readFully(BinaryParser.readForShort);
						/* 4byte */
						if ((BinaryParser.readForShort[0] & 0x80) != 0) {
							BinaryParser.readForLong[0] = BinaryParser.readForShort[0];
							BinaryParser.readForLong[1] = BinaryParser.readForShort[1];
							in.readFully(BinaryParser.readForShort);
							BinaryParser.readForLong[2] = BinaryParser.readForShort[0];
							BinaryParser.readForLong[3] = BinaryParser.readForShort[1];
							constLen = TransactionUtils.readLongFromByte(BinaryParser.readForLong, 0);
							// The mask equals 0x7fffffff, so it clears the flag bit and keeps at
							// most 31 bits; a read value of 0x80000010 becomes 16.
							constLen = constLen & (0xffffffff & 0x7fffffffL);
							longConstLen = true;
						} else {
							// 2byte
							constLen = TransactionUtils.readShortFromByte(BinaryParser.readForShort, 0);
							longConstLen = false;
						}

						in.readFully(BinaryParser.readForShort);
						cnt = TransactionUtils.readShortFromByte(BinaryParser.readForShort, 0);
						// Takes the 0xfe10 marker, id, length and count off the column byte count:
						// 2 + 2 + 2 + 2 = 8 bytes, or 10 when the length used 4. For example, 91
						// becomes 83 with a 2-byte length.
						if (longConstLen) {
							colInfoLen -= 10;
						} else {
							colInfoLen -= 8;
						}
						if (constLen > 0 && cnt > 0) {
							// The value bytes number constLen - 2; with a zero length or count, no
							// value bytes are read here.
							final byte[] constInfos = new byte[(int) (constLen - 2)];
							in.readFully(constInfos);
							setConstColumnInfosOut(constInfos, cnt, builder);
						}
					}

					// 2byte
					in.readFully(BinaryParser.readForShort);
					// Column count for the definitions that follow, read after any constant
					// section.
					cnt = TransactionUtils.readShortFromByte(BinaryParser.readForShort, 0);
					// colInfoLen must not be negative, or the allocation throws
					// NegativeArraySizeException.
					final byte[] colInfos = new byte[colInfoLen];
					in.readFully(colInfos);
					setColumnInfosOut(colInfos, cnt, builder);

				} else if (newcode == (short) 0xfe10) {
					isConstCol = false;
					in.readFully(BinaryParser.readForShort);
					final long len = TransactionUtils.readValueWithbyte(in, BinaryParser.readForLong);
					// 2byte
					in.readFully(BinaryParser.readForShort);
					cnt = TransactionUtils.readShortFromByte(BinaryParser.readForShort, 0);
					if (len > 0) {
						final byte[] filterInfos = new byte[(int) (len - 2)];
						in.readFully(filterInfos);
						setParametersOut(filterInfos, cnt, !isFirstRead, builder);
					}
				} else {
					// Any other code starts a row. The code's two bytes begin its header, which
					// grows to 4 bytes when their first byte has the high bit set; a 2-byte row
					// type and a 2-byte value count follow.
					value = newcode;
					/* 4byte */
					if ((BinaryParser.readForShort[0] & 0x80) != 0) {
						BinaryParser.readForLong[0] = BinaryParser.readForShort[0];
						BinaryParser.readForLong[1] = BinaryParser.readForShort[1];
						in.readFully(BinaryParser.readForShort);
						BinaryParser.readForLong[2] = BinaryParser.readForShort[0];
						BinaryParser.readForLong[3] = BinaryParser.readForShort[1];
						value = TransactionUtils.readLongFromByte(BinaryParser.readForLong, 0);
						value = value & (0xffffffff & 0x7fffffffL);
					}

					// 2byte
					short rowType = 0;
					short valueCnt = 0;

					in.readFully(BinaryParser.readForShort);
					rowType = TransactionUtils.readShortFromByte(BinaryParser.readForShort, 0);
					// 2byte
					in.readFully(BinaryParser.readForShort);
					valueCnt = TransactionUtils.readShortFromByte(BinaryParser.readForShort, 0);

					// Insert, update and delete map to I, U and D; every other row type, known or
					// not, is written as N.
					if (rowType == TransactionUtils.ROW_TYPE_NULL_SHORT) {
						builder.append("N");
					} else if (rowType == TransactionUtils.ROW_TYPE_INSERT_SHORT) {
						builder.append("I");
					} else if (rowType == TransactionUtils.ROW_TYPE_UPDATE_SHORT) {
						builder.append("U");
					} else if (rowType == TransactionUtils.ROW_TYPE_DELETE_SHORT) {
						builder.append("D");
					} else if (rowType == TransactionUtils.ROW_TYPE_LOGICAL_SHORT) {
						builder.append("N");
					} else if (rowType == TransactionUtils.ROW_TYPE_PIVOT_SHORT) {
						builder.append("N");
					} else if (rowType == TransactionUtils.ROW_TYPE_MERGE_SHORT) {
						builder.append("N");
					} else {
						builder.append("N");
					}
					builder.append('\u001f');
					// Values are joined by 0x1F with no separator after the last one, so valueCnt
					// 0 leaves just the letter and 0x1F.
					for (int i = 0; i < valueCnt; i++) {
						readColData(in, builder);
						if (i < valueCnt - 1) {
							builder.append('\u001f');
						}
					}
					// An update row carries a second value list, written as its own 'O' record
					// before the row's closing 0x1E, e.g. U 0x1F a 0x1F b 0x1E O 0x1F a0 0x1F b0
					// 0x1E.
					if (rowType == TransactionUtils.ROW_TYPE_UPDATE_SHORT) {
						// 구분자 추가 후 두 번째 값 목록 읽기
						builder.append('\u001e');
						builder.append("O");
						builder.append('\u001f');
						in.readFully(BinaryParser.readForShort);
						final short orgCnt = TransactionUtils.readShortFromByte(BinaryParser.readForShort, 0);
						for (int i = 0; i < orgCnt; i++) {
							readColData(in, builder);
							if (i < orgCnt - 1) {
								builder.append('\u001f');
							}
						}
					}
					builder.append('\u001e'); // Row 구분

					if (isConstCol) {
						isConstCol = false;
					}
				}
				// Only the first pass counts as first, which decides whether a parameter block
				// writes its entries.
				isFirstRead = false;
			}
	}

	/**
	 * Builds a Root from the same stream format, starting from the code the caller already read.
	 * It returns the Root when the next code cannot be read or only zero shorts remain; failures
	 * inside a block propagate as IOException. Unlike readColData, it reads every row value as a
	 * 2-byte type, a 2-byte length and that many bytes decoded as a string.
	 */
	public Root parse(final DataInputStream in, final short code) throws IOException {
		final Root root = new Root();
		boolean isFirstRead = true;
		short newcode = code;
		int cnt = 0;
		boolean longConstLen = true;
		long value = 0;
		Dataset dataset = null;
		Row row = null;
		boolean isConstCol = false;
		// A local 2-byte buffer, so this method does not touch the static scratch arrays.
		final byte[] tmp = new byte[2];
		while (true) {
			try {
				if (isFirstRead) {
					newcode = code;
				} else {
					in.readFully(tmp);
					newcode = TransactionUtils.readShortFromByte(tmp, 0);
				}
			} catch (final IOException e) {
				return root;
			}
			try {
				if (newcode == 0) {
					// 남은 데이터 모두 0이면 종료
					while (in.available() > 2 && newcode == 0) {
						// The loop runs only while more than 2 bytes are reported available. An
						// IOException here is swallowed, and newcode keeps its last value.
						in.readFully(tmp);
						newcode = TransactionUtils.readShortFromByte(tmp, 0);
					}
					// A code still zero after the skip ends the parse.
					if (newcode == 0) {
						return root;
					}
				}
			} catch (final IOException e) {
			}
			// Dataset header: a 2-byte id, a length from readValue, the name, then either the
			// column count or a 0xfe10 constant section followed by the count. The new Dataset
			// gets its id and columns and is added to root, and later rows attach to it.
			if (newcode == (short) 0xfe01) {
				isConstCol = false;
				short id = in.readShort();
				final long len = TransactionUtils.readValue(in);
				// waits while the block still arrives; the reads below wait for the rest
				int count = -1;
				while (in.available() < len && in.available() != count) {
					count = in.available();
					try {
						Thread.sleep(10);
					} catch (final InterruptedException e) {
						// Restores the interrupt flag before turning the interruption into an
						// InterruptedIOException, so callers further up still see it.
						Thread.currentThread().interrupt();
						throw new InterruptedIOException();
					}
				}
				final short len_datasetname = in.readShort();
				// A name length with the high bit set is negative as a short, and the allocation
				// then throws NegativeArraySizeException.
				final byte[] datasetname = new byte[len_datasetname];
				in.readFully(datasetname);
				// 0xfe10이면 const column 정보가 이어짐
				cnt = in.readShort();
				// Same arithmetic as in parseOut: len 100 and a 5-byte name leave 91 bytes, less 8
				// or 10 when a constant section is present.
				int dataInfo_Len = (int) (len - 2 - len_datasetname - 2);
				longConstLen = false;
				// The short after the name serves as the column count unless it is the 0xfe10
				// marker.
				if (cnt == (short) 0xfe10) {
					isConstCol = true;
					short constid = in.readShort();// const col name
					// 4byte
					byte dataInfo = in.readByte();
					if ((dataInfo & 0x80) != 0) {
						final byte[] la = new byte[4];
						la[0] = dataInfo;
						la[1] = in.readByte();
						la[2] = in.readByte();
						la[3] = in.readByte();
						value = TransactionUtils.readLongFromByte(la, 0);
						// Clears the flag bit, leaving a 31-bit length.
						value = value & (0xffffffff & 0x7fffffffL);
						longConstLen = true;
					} else {
						// 2byte
						final byte[] sa = new byte[2];
						sa[0] = dataInfo;
						sa[1] = in.readByte();
						value = TransactionUtils.readShortFromByte(sa, 0);
						longConstLen = false;
					}

					// 2byte
					id = in.readShort();
					// 2byte
					cnt = in.readShort();
					if (longConstLen) {
						dataInfo_Len -= 10;
					} else {
						dataInfo_Len -= 8;
					}
				}
				final byte[] colInfos = new byte[dataInfo_Len];
				dataset = new Dataset();
				dataset.setId(TransactionUtils.readStringFromByte(datasetname, 0, datasetname.length));
				in.readFully(colInfos);
				setColumnInfos(dataset, colInfos, cnt);
				root.addDataset(dataset);
			} else if (newcode == (short) 0xfe10) {
				isConstCol = false;
				in.readShort(); // version
				final long len = TransactionUtils.readValue(in);
				cnt = in.readShort();
				if (len > 0) {
					final byte[] filterInfos = new byte[(int) (len - 2)];
					in.readFully(filterInfos);
					setParameters(root, filterInfos, cnt, !isFirstRead);
				}
			} else {
				// Any other code starts a row; its two bytes are taken as they are, followed by a
				// 2-byte row type and a value count.
				value = newcode;
				// 4byte 행 정보는 이 경로에서 읽지 않음
				final int rowInfo = 0;
				long len = 0;
				if ((rowInfo & 0x80) != 0) {
					in.readFully(tmp);
					len = TransactionUtils.readLongFromByte(tmp, 0);
					value = value | (0xffffffff & 0x7fffffffL);
				}

				// 2byte
				short rowType = 0;
				short valueCnt = 0;
				rowType = in.readShort();
				valueCnt = in.readShort();
				row = new Row();
				// Insert, update and delete set the type name; null, logical, pivot and merge set
				// null, and any other code leaves the Row's type unchanged.
				if (rowType == TransactionUtils.ROW_TYPE_NULL_SHORT) {
					row.setType(null);
				} else if (rowType == TransactionUtils.ROW_TYPE_INSERT_SHORT) {
					row.setType("insert");
				} else if (rowType == TransactionUtils.ROW_TYPE_UPDATE_SHORT) {
					row.setType("update");
				} else if (rowType == TransactionUtils.ROW_TYPE_DELETE_SHORT) {
					row.setType("delete");
				} else if (rowType == TransactionUtils.ROW_TYPE_LOGICAL_SHORT) {
					row.setType(null);
				} else if (rowType == TransactionUtils.ROW_TYPE_PIVOT_SHORT) {
					row.setType(null);
				} else if (rowType == TransactionUtils.ROW_TYPE_MERGE_SHORT) {
					row.setType(null);
				}
				short type = 0;
				len = 0;
				String s = "";

				// Each value's column id comes from position i in the current dataset. A row
				// therefore needs a dataset header before it and no more values than that dataset
				// has columns.
				for (int i = 0; i < valueCnt; i++) {
					s = "";
					len = 0;
					// If these reads fail, len stays 0 and the column gets an empty value rather
					// than ending the parse.
					try {
						in.readFully(tmp);
						type = TransactionUtils.readShortFromByte(tmp, 0);
						in.readFully(tmp);
						len = TransactionUtils.readShortFromByte(tmp, 0);
					} catch (final IOException e) {

					}
					if (len > 0) {
						final byte[] buf = new byte[(int) len];
						in.readFully(buf);
						s = TransactionUtils.readStringFromByte(buf, 0, buf.length);
					}
					final Col col = new Col();
					col.setId(dataset.getColumns().get(i).getId());
					col.setValue(s);
					row.addCol(col);
				}
				// Update rows add their original values under the same column ids, through
				// addOrgRow.
				if (rowType == TransactionUtils.ROW_TYPE_UPDATE_SHORT) { // update
					final short orgCnt = in.readShort();
					for (int i = 0; i < orgCnt; i++) {
						s = "";
						in.readShort(); // orgType 사용하지않기 때문에 버퍼처리만 하고
										// 넘어감
						len = in.readShort();
						final byte[] buf = new byte[(int) len];
						in.readFully(buf);
						s = TransactionUtils.readStringFromByte(buf, 0, buf.length);
						final Col col = new Col();
						col.setId(dataset.getColumns().get(i).getId());
						col.setValue(s);
						row.addOrgRow(col);
					}
				}
				dataset.addRow(row);

				if (isConstCol) {
					isConstCol = false;
				}
			}
			isFirstRead = false;
		}
	}

	/**
	 * Decodes cnt entries from infos, each a 2-byte id length, the id, a 2-byte type and a value
	 * laid out by type. It adds them to root only when notFirstBlock is false. A type not in the
	 * switch leaves pos at the value's start and its value empty.
	 */
	public void setParameters(Root root, byte[] infos, int cnt, boolean notFirstBlock) {
		Parameter parameter = null;
		int pos = 0;
		String str = "";
		long len = 0;
		for (int i = 0; i < cnt; i++) {
			str = "";
			// An id 'ab' takes the length, 'a', 'b' and type bytes, so pos moves by 2 + 4 = 6.
			len = TransactionUtils.readShort(infos[pos], infos[pos + 1]);
			final String parameterId = TransactionUtils.readStringFromByte(infos, pos + 2, (int) len);
			final short type = TransactionUtils.readShort(infos[pos + (int) len + 2], infos[pos + (int) len + 3]);
			pos += (int) len + 4;
			switch (type) {
			case Type.TYPE_STRING:
				// The high bit of the first length byte selects a 4-byte length header, otherwise
				// 2 bytes; a 2-byte length of 3 moves pos by 3 + 2 = 5.
				len = TransactionUtils.readValue(infos, pos);
				if ((infos[pos] & 0x80) > 0) {
					str = TransactionUtils.readStringFromByte(infos, pos + 4, (int) len);
					pos += len + 4;
				} else {
					str = TransactionUtils.readStringFromByte(infos, pos + 2, (int) len);
					pos += len + 2;
				}
				break;
			case Type.TYPE_BLOB:
				len = TransactionUtils.readValue(infos, pos);
				if ((infos[pos] & 0x80) > 0) {
					str = TransactionUtils.readStringFromByte(infos, pos + 4, (int) len);
					pos += len + 4;
				} else {
					str = TransactionUtils.readStringFromByte(infos, pos + 2, (int) len);
					pos += len + 2;
				}
				break;
			case Type.TYPE_BIGDECIMAL:
				len = TransactionUtils.readShort(infos[pos], infos[pos + 1]);
				str = TransactionUtils.readStringFromByte(infos, pos + 2, (int) len);
				pos += len + 2;
				break;
			case Type.TYPE_INT:
				// Java evaluates arguments left to right, so the reads fall at pos, pos+1, pos+2
				// and pos+3. The pos = pos + 1 after the call steps past the last one, 4 bytes in
				// all.
				str = Long.toString(TransactionUtils.readLong(infos[pos], infos[pos = pos + 1], infos[pos = pos + 1], infos[pos = pos + 1]));
				pos = pos + 1;
				break;
			case Type.TYPE_FLOAT:
				// The same pattern covers 8 bytes: reads at pos through pos+7, leaving pos 8
				// further on.
				str = Double.toString(TransactionUtils.readDouble(infos[pos], infos[pos = pos + 1], infos[pos = pos + 1], infos[pos = pos + 1],
						infos[pos = pos + 1], infos[pos = pos + 1], infos[pos = pos + 1], infos[pos = pos + 1]));
				pos = pos + 1;
				break;
			case Type.TYPE_DATETIME:
				// Datetime values are decoded like floats and kept as the double's text.
				str = Double.toString(TransactionUtils.readDouble(infos[pos], infos[pos = pos + 1], infos[pos = pos + 1], infos[pos = pos + 1],
						infos[pos = pos + 1], infos[pos = pos + 1], infos[pos = pos + 1], infos[pos = pos + 1]));
				pos = pos + 1;
				break;
			case Type.TYPE_BOOLEAN:
				// Any positive 2-byte value is true; zero and negative values are false.
				if (TransactionUtils.readShort(infos[pos], infos[pos + 1]) > 0) {
					str = "true";
				} else {
					str = "false";
				}
				pos += 2;
				break;
			}
			// Entries of later blocks are still walked so pos stays in step with the layout, but
			// nothing is added.
			if (!notFirstBlock) {
				parameter = new Parameter();
				parameter.setId(parameterId);
				parameter.setValue(str);
				root.addParameter(parameter);
			}
		}
	}

	/**
	 * Writes a '_Const_' record that lists each constant as id:TYPE=value, using the same entry
	 * layout as setParameters. Fields are split by 0x1F and the last one ends with 0x1E. With cnt
	 * 0, only '_Const_' and 0x1F are written, with no record end.
	 */
	public void setConstColumnInfosOut(byte[] infos, int cnt, StringBuilder builder) {
		int pos = 0;
		long len = 0;
		String str = "";

		builder.append("_Const_");
		builder.append('\u001f');

		for (int i = 0; i < cnt; i++) {
			str = "";
			len = TransactionUtils.readShort(infos[pos], infos[pos + 1]);
			String id = TransactionUtils.readStringFromByte(infos, pos + 2, (int) len);
			final short type = TransactionUtils.readShort(infos[pos + (int) len + 2], infos[pos + (int) len + 3]);
			pos += (int) len + 4;
			switch (type) {
			case Type.TYPE_STRING:
				len = TransactionUtils.readValue(infos, pos);
				if ((infos[pos] & 0x80) > 0) {
					str = TransactionUtils.readStringFromByte(infos, pos + 4, (int) len);
					pos += len + 4;
				} else {
					str = TransactionUtils.readStringFromByte(infos, pos + 2, (int) len);
					pos += len + 2;
				}
				// The suffix carries the value's length, e.g. a 4-byte string named C1 gives
				// C1:STRING(4)=abcd.
				id += ":STRING(" + len + ")";
				break;
			case Type.TYPE_BLOB:
				len = TransactionUtils.readValue(infos, pos);
				if ((infos[pos] & 0x80) > 0) {
					str = TransactionUtils.readStringFromByte(infos, pos + 4, (int) len);
					pos += len + 4;
				} else {
					str = TransactionUtils.readStringFromByte(infos, pos + 2, (int) len);
					pos += len + 2;
				}
				id += ":BLOB(" + len + ")";
				break;
			case Type.TYPE_BIGDECIMAL:
				len = TransactionUtils.readShort(infos[pos], infos[pos + 1]);
				str = TransactionUtils.readStringFromByte(infos, pos + 2, (int) len);
				pos += len + 2;
				id += ":BIGDECIMAL";
				break;
			case Type.TYPE_INT:
				str = Long.toString(TransactionUtils.readLong(infos[pos], infos[pos = pos + 1], infos[pos = pos + 1], infos[pos = pos + 1]));
				pos = pos + 1;
				id += ":INT";
				break;
			case Type.TYPE_FLOAT:
				str = Double.toString(TransactionUtils.readDouble(infos[pos], infos[pos = pos + 1], infos[pos = pos + 1], infos[pos = pos + 1],
						infos[pos = pos + 1], infos[pos = pos + 1], infos[pos = pos + 1], infos[pos = pos + 1]));
				pos = pos + 1;
				id += ":FLOAT";
				break;
			case Type.TYPE_DATETIME:
				str = Double.toString(TransactionUtils.readDouble(infos[pos], infos[pos = pos + 1], infos[pos = pos + 1], infos[pos = pos + 1],
						infos[pos = pos + 1], infos[pos = pos + 1], infos[pos = pos + 1], infos[pos = pos + 1]));
				pos = pos + 1;
				id += ":DATE";
				break;
			// Boolean constants get no type suffix.
			case Type.TYPE_BOOLEAN:
				if (TransactionUtils.readShort(infos[pos], infos[pos + 1]) > 0) {
					str = "true";
				} else {
					str = "false";
				}
				pos += 2;
				break;
			}
			builder.append(id);
			builder.append("=");
			builder.append(str);
			if (i < cnt - 1) {
				builder.append('\u001f');
			} else {
				builder.append('\u001e');
			}
		}
	}

	/**
	 * Writes one parameter record as id:TYPE=value entries, following the same layout and suffix
	 * rules as setConstColumnInfosOut except that big decimals are tagged DECIMAL. When
	 * notFirstBlock is true, only the separators are written, so cnt 3 gives 0x1F 0x1F 0x1E.
	 */
	public void setParametersOut(byte[] infos, int cnt, boolean notFirstBlock, final StringBuilder builder) {
		int pos = 0;
		String str = "";
		long len = 0;
		for (int i = 0; i < cnt; i++) {
			str = "";
			len = TransactionUtils.readShort(infos[pos], infos[pos + 1]);
			String id = TransactionUtils.readStringFromByte(infos, pos + 2, (int) len);
			final short type = TransactionUtils.readShort(infos[pos + (int) len + 2], infos[pos + (int) len + 3]);
			pos += (int) len + 4;
			switch (type) {
			case Type.TYPE_STRING:
				len = TransactionUtils.readValue(infos, pos);
				if ((infos[pos] & 0x80) > 0) {
					str = TransactionUtils.readStringFromByte(infos, pos + 4, (int) len);
					pos += len + 4;
				} else {
					str = TransactionUtils.readStringFromByte(infos, pos + 2, (int) len);
					pos += len + 2;
				}
				id += ":STRING(" + len + ")";
				break;
			case Type.TYPE_BLOB:
				len = TransactionUtils.readValue(infos, pos);
				if ((infos[pos] & 0x80) > 0) {
					str = TransactionUtils.readStringFromByte(infos, pos + 4, (int) len);
					pos += len + 4;
				} else {
					str = TransactionUtils.readStringFromByte(infos, pos + 2, (int) len);
					pos += len + 2;
				}
				id += ":BLOB(" + len + ")";
				break;
			case Type.TYPE_BIGDECIMAL:
				len = TransactionUtils.readShort(infos[pos], infos[pos + 1]);
				str = TransactionUtils.readStringFromByte(infos, pos + 2, (int) len);
				pos += len + 2;
				id += ":DECIMAL";
				break;
			case Type.TYPE_INT:
				str = Long.toString(TransactionUtils.readLong(infos[pos], infos[pos = pos + 1], infos[pos = pos + 1], infos[pos = pos + 1]));
				pos = pos + 1;
				id += ":INT";
				break;
			case Type.TYPE_FLOAT:
				str = Double.toString(TransactionUtils.readDouble(infos[pos], infos[pos = pos + 1], infos[pos = pos + 1], infos[pos = pos + 1],
						infos[pos = pos + 1], infos[pos = pos + 1], infos[pos = pos + 1], infos[pos = pos + 1]));
				pos = pos + 1;
				id += ":FLOAT";
				break;
			case Type.TYPE_DATETIME:
				str = Double.toString(TransactionUtils.readDouble(infos[pos], infos[pos = pos + 1], infos[pos = pos + 1], infos[pos = pos + 1],
						infos[pos = pos + 1], infos[pos = pos + 1], infos[pos = pos + 1], infos[pos = pos + 1]));
				pos = pos + 1;
				id += ":DATE";
				break;
			case Type.TYPE_BOOLEAN:
				if (TransactionUtils.readShort(infos[pos], infos[pos + 1]) > 0) {
					str = "true";
				} else {
					str = "false";
				}
				pos += 2;
				break;
			}
			if (!notFirstBlock) {
				builder.append(id);
				builder.append("=");
				builder.append(str);
			}
			if (i < cnt - 1) {
				builder.append('\u001f');
			} else {
				builder.append('\u001e');
			}
		}
	}

	/**
	 * Writes the '_RowType_' record. Each definition holds a 2-byte name length, the name, and
	 * 2-byte type, size and property fields, plus a 2-byte length and text when the property is
	 * the text one. A column AMT of INT type, size 10 and summ property gives AMT:INT(10):summ,
	 * and any text follows after another colon.
	 */
	public void setColumnInfosOut(byte[] infos, int cnt, final StringBuilder builder) {
		int pos = 0;
		long len = 0;
		String str = "";

		builder.append("_RowType_");
		builder.append('\u001f');
		String values = null;
		for (int i = 0; i < cnt; i++) {
			values = null;
			len = TransactionUtils.readShort(infos[pos], infos[pos + 1]);
			str = TransactionUtils.readStringFromByte(infos, pos + 2, (int) len);
			pos += len + 2;
			final short type = TransactionUtils.readShort(infos[pos], infos[pos + 1]);
			pos += 2;
			final short size = TransactionUtils.readShort(infos[pos], infos[pos + 1]);
			pos += 2;
			final int prop = TransactionUtils.readShort(infos[pos], infos[pos + 1]);
			pos += 2;
			if (prop == TransactionUtils.COLUMN_PROP_TEXT_SHORT) {
				len = TransactionUtils.readShort(infos[pos], infos[pos + 1]);
				pos += 2;
				values = TransactionUtils.readStringFromByte(infos, pos, (int) len);
				pos += len;
			}
			builder.append(str);
			builder.append(':');
			// An unknown type writes nothing after the colon, and an unknown or null property adds
			// no suffix.
			if (type == TransactionUtils.COLUMN_TYPE_STRING_SHORT) {
				builder.append("STRING");
			} else if (type == TransactionUtils.COLUMN_TYPE_INT_SHORT) {
				builder.append("INT");
			} else if (type == TransactionUtils.COLUMN_TYPE_FLOAT_SHORT) {
				builder.append("FLOAT");
			} else if (type == TransactionUtils.COLUMN_TYPE_BIGDECIMAL_SHORT) {
				builder.append("BIGDECIMAL");
			} else if (type == TransactionUtils.COLUMN_TYPE_DATE_SHORT) {
				builder.append("DATE");
			} else if (type == TransactionUtils.COLUMN_TYPE_TIME_SHORT) {
				builder.append("TIME");
			} else if (type == TransactionUtils.COLUMN_TYPE_DATETIME_SHORT) {
				builder.append("DATETIME");
			} else if (type == TransactionUtils.COLUMN_TYPE_BLOB_SHORT) {
				builder.append("BLOB");
			}
			if (size != 0) {
				builder.append('(');
				builder.append(Short.toString(size));
				builder.append(')');
			}
			if (prop == TransactionUtils.COLUMN_PROP_NULL_SHORT) {
			} else if (prop == TransactionUtils.COLUMN_PROP_COUNT_SHORT) {
				builder.append(':');
				builder.append("count");
			} else if (prop == TransactionUtils.COLUMN_PROP_SUMM_SHORT) {
				builder.append(':');
				builder.append("summ");
			} else if (prop == TransactionUtils.COLUMN_PROP_MAX_SHORT) {
				builder.append(':');
				builder.append("max");
			} else if (prop == TransactionUtils.COLUMN_PROP_MIN_SHORT) {
				builder.append(':');
				builder.append("min");
			} else if (prop == TransactionUtils.COLUMN_PROP_AVG_SHORT) {
				builder.append(':');
				builder.append("avg");
			} else if (prop == TransactionUtils.COLUMN_PROP_TEXT_SHORT) {
				builder.append(':');
				builder.append("text");
			} else if (prop == TransactionUtils.COLUMN_PROP_KEY_SHORT) {
				builder.append(':');
				builder.append("key");
			}

			if (values != null) {
				builder.append(':');
				builder.append(values);
			}
			if (i < cnt - 1) {
				builder.append('\u001f');
			} else {
				builder.append('\u001e');
			}
		}
	}

	/**
	 * Parses the same definition layout as setColumnInfosOut into Column objects added to dataset
	 * in order; parse uses their positions to name row values. Size stays unset when zero, and
	 * sumtext is null unless the property is the text one.
	 */
	public void setColumnInfos(Dataset dataset, byte[] infos, int cnt) {
		int pos = 0;
		long len = 0;
		String str = "";

		String values = null;
		for (int i = 0; i < cnt; i++) {
			values = null;
			len = TransactionUtils.readShort(infos[pos], infos[pos + 1]);
			pos += 2;
			str = TransactionUtils.readStringFromByte(infos, pos, (int) len);
			pos += len;
			final short type = TransactionUtils.readShort(infos[pos], infos[pos + 1]);
			pos += 2;
			final short size = TransactionUtils.readShort(infos[pos], infos[pos + 1]);
			pos += 2;
			final int prop = TransactionUtils.readShort(infos[pos], infos[pos + 1]);
			pos += 2;
			if (prop == TransactionUtils.COLUMN_PROP_TEXT_SHORT) {
				len = TransactionUtils.readShort(infos[pos], infos[pos + 1]);
				pos += 2;
				values = TransactionUtils.readStringFromByte(infos, pos, (int) len);
				pos += len;
			}
			final Column col = new Column();
			col.setId(str);
			if (type == TransactionUtils.COLUMN_TYPE_STRING_SHORT) {
				col.setType("STRING");
			} else if (type == TransactionUtils.COLUMN_TYPE_INT_SHORT) {
				col.setType("INT");
			} else if (type == TransactionUtils.COLUMN_TYPE_FLOAT_SHORT) {
				col.setType("FLOAT");
			} else if (type == TransactionUtils.COLUMN_TYPE_BIGDECIMAL_SHORT) {
				col.setType("BIGDECIMAL");
			} else if (type == TransactionUtils.COLUMN_TYPE_DATE_SHORT) {
				col.setType("DATE");
			} else if (type == TransactionUtils.COLUMN_TYPE_TIME_SHORT) {
				col.setType("TIME");
			} else if (type == TransactionUtils.COLUMN_TYPE_DATETIME_SHORT) {
				col.setType("DATETIME");
			} else if (type == TransactionUtils.COLUMN_TYPE_BLOB_SHORT) {
				col.setType("BLOB");
			}
			if (size != 0) {
				col.setSize(Short.toString(size));
			}
			// An unknown property leaves prop unset.
			if (prop == TransactionUtils.COLUMN_PROP_NULL_SHORT) {
				col.setProp(null);
			} else if (prop == TransactionUtils.COLUMN_PROP_COUNT_SHORT) {
				col.setProp("count");
			} else if (prop == TransactionUtils.COLUMN_PROP_SUMM_SHORT) {
				col.setProp("summ");
			} else if (prop == TransactionUtils.COLUMN_PROP_MAX_SHORT) {
				col.setProp("max");
			} else if (prop == TransactionUtils.COLUMN_PROP_MIN_SHORT) {
				col.setProp("min");
			} else if (prop == TransactionUtils.COLUMN_PROP_AVG_SHORT) {
				col.setProp("avg");
			} else if (prop == TransactionUtils.COLUMN_PROP_TEXT_SHORT) {
				col.setProp("text");
			} else if (prop == TransactionUtils.COLUMN_PROP_KEY_SHORT) {
				col.setProp("key");
			}
			col.setSumtext(values);
			dataset.addColumn(col);
		}
	}

	/**
	 * Parses one row already held in infos: a 2-byte row type and value count, then for each value
	 * a 2-byte type, a 2-byte length and bytes read as a string. Update rows add an original-value
	 * list. Column ids come from the dataset's columns by position, so dataset must already have
	 * at least as many columns as values.
	 */
	public void setRecord(Dataset dataset, byte[] infos) {
		int pos = 0;

		long len = 0;
		String str = "";

		final short rowtype = TransactionUtils.readShort(infos[pos], infos[pos + 1]);
		final short count = TransactionUtils.readShort(infos[pos + 2], infos[pos + 3]);
		pos += 4;
		Row row = new Row();
		if (rowtype == TransactionUtils.ROW_TYPE_NULL_SHORT) {
			row.setType(null);
		} else if (rowtype == TransactionUtils.ROW_TYPE_INSERT_SHORT) {
			row.setType("insert");
		} else if (rowtype == TransactionUtils.ROW_TYPE_UPDATE_SHORT) {
			row.setType("update");
		} else if (rowtype == TransactionUtils.ROW_TYPE_DELETE_SHORT) {
			row.setType("delete");
		} else if (rowtype == TransactionUtils.ROW_TYPE_LOGICAL_SHORT) {
			row.setType(null);
		} else if (rowtype == TransactionUtils.ROW_TYPE_PIVOT_SHORT) {
			row.setType(null);
		} else if (rowtype == TransactionUtils.ROW_TYPE_MERGE_SHORT) {
			row.setType(null);
		}

		for (int i = 0; i < count; i++) {
			final short type = TransactionUtils.readShort(infos[pos], infos[pos + 1]);
			len = TransactionUtils.readShort(infos[pos + 2], infos[pos + 3]);
			str = TransactionUtils.readStringFromByte(infos, pos + 4, (int) len);
			pos += len + 4;
			final Col col = new Col();
			col.setId(dataset.getColumns().get(i).getId());
			col.setValue(str);
			row.addCol(col);
		}

		if (rowtype == TransactionUtils.ROW_TYPE_UPDATE_SHORT) {
			final short orgCount = TransactionUtils.readShort(infos[pos], infos[pos + 1]);
			pos += 2;
			for (int i = 0; i < orgCount; i++) {
				final short orgType = TransactionUtils.readShort(infos[pos], infos[pos + 1]);
				len = TransactionUtils.readShort(infos[pos + 2], infos[pos + 3]);
				str = TransactionUtils.readStringFromByte(infos, pos + 4, (int) len);
				pos += len + 4;
				final Col col = new Col();
				col.setId(dataset.getColumns().get(i).getId());
				col.setValue(str);
				row.addOrgRow(col);
			}
		}
		pos = pos + 4;
		dataset.addRow(row);
	}

}

/**
 * Tag values that precede each typed value in parameter, constant and row data; readColData and
 * the set* parsers switch on them. Only the set* parsers handle the boolean code.
 */
class Type {
	public static final int TYPE_STRING = 21;
	public static final int TYPE_BIGDECIMAL = 40;
	public static final int TYPE_DATETIME = 41;
	public static final int TYPE_INT = 3;
	public static final int TYPE_FLOAT = 4;
	public static final int TYPE_BLOB = 26;
	public static final int TYPE_BOOLEAN = 2;
}
