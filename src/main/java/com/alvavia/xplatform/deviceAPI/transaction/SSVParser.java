/*
 * Converts record text, with records split by 0x1E and units by 0x1F, in two directions. parseOut
 * encodes it into a binary stream of a header, an optional parameter block and dataset blocks.
 * parse builds a Root of parameters, datasets, columns and rows from a variant whose row records
 * put a colon after the row letter. In parseOut, each "_RowType_" record fills a list of column
 * types that rowToBin then uses to encode the values of the rows after it, so within a dataset the
 * column record must come before its rows. The one shared instance also carries an update-row flag
 * from one rowToBin call to the next.
 */
package com.alvavia.xplatform.deviceAPI.transaction;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class SSVParser {

	/**
	 * Created by getInstance and then shared, so beforeRTypeUpdate is shared by every caller too.
	 */
	private static SSVParser parser;
	/**
	 * ASCII record separator (0x1E), used to split a text into records.
	 */
	private final String RecordSeparator = String.valueOf((char) 0x1E);
	/**
	 * ASCII unit separator (0x1F), used to split a record into units such as row values or column
	 * definitions.
	 */
	private final String UnitSeparator = String.valueOf((char) 0x1F);

	private SSVParser() {
	}

	public static SSVParser getInstance() {
		if (parser == null)
			parser = new SSVParser();
		return parser;
	}

	/**
	 * Encodes one data row. strRow[0] holds the row type letter and strRow[1..] the values, while
	 * list holds the column types in header order. Every column is encoded, pairing type list[i-1]
	 * with strRow[i]; a missing trailing value is encoded empty. For example, three types and
	 * {"I","a","b"} yield "a", "b" and an empty third value.
	 */
	public void rowToBin(DataOutputStream dos, String[] strRow, List<String> list) throws IOException {

		// Values are encoded into bhsNewRow first so that its size is known when choosing the row
		// type; bhsNewColumn then gets the type, the count and these bytes.
		ByteArrayOutputStream bhsNewColumn = new ByteArrayOutputStream();
		ByteArrayOutputStream bhsNewRow = new ByteArrayOutputStream();
		// Stays 1: since strRow[0] is the row letter, strRow.length - cidx >= i holds exactly when
		// strRow[i] exists.
		int cidx = 1;
		for (int i = 1; i <= list.size(); i++) {
			String type = list.get(i - 1);
			if (type.equals("STRING")) {
				if (strRow.length - cidx >= i) {
					// Each value is a value-type code, a length and the UTF-8 bytes; the length
					// counts bytes, not characters, so "é" gives 2.
					bhsNewRow.write(TransactionUtils.intToshortByte(TransactionUtils.CY_VT_STR));
					bhsNewRow.write(TransactionUtils.intToshortByte(strRow[i].getBytes("UTF-8").length));
					bhsNewRow.write(strRow[i].getBytes("UTF-8"));
				} else {
					bhsNewRow.write(TransactionUtils.intToshortByte(TransactionUtils.CY_VT_STR));
					bhsNewRow.write(TransactionUtils.intToshortByte(0));
				}
			} else if (type.equals("INT")) {
				// A type that matches none of the branches writes nothing for that column.
				if (strRow.length - cidx >= i) {
					bhsNewRow.write(TransactionUtils.intToshortByte(TransactionUtils.CY_VT_I4));
					bhsNewRow.write(TransactionUtils.intToshortByte(strRow[i].getBytes("UTF-8").length));
					bhsNewRow.write(strRow[i].getBytes("UTF-8"));
				} else {
					bhsNewRow.write(TransactionUtils.intToshortByte(TransactionUtils.CY_VT_I4));
					bhsNewRow.write(TransactionUtils.intToshortByte(0));
				}
			} else if (type.equals("FLOAT") || type.equals("DECIMAL")) {
				if (strRow.length - cidx >= i) {
					bhsNewRow.write(TransactionUtils.intToshortByte(TransactionUtils.CY_VT_R8));
					bhsNewRow.write(TransactionUtils.intToshortByte(strRow[i].getBytes("UTF-8").length));
					bhsNewRow.write(strRow[i].getBytes("UTF-8"));
				} else {
					bhsNewRow.write(TransactionUtils.intToshortByte(TransactionUtils.CY_VT_R8));
					bhsNewRow.write(TransactionUtils.intToshortByte(0));
				}
			} else if (type.equals("BIGDECIMAL")) {
				if (strRow.length - cidx >= i) {
					bhsNewRow.write(TransactionUtils.intToshortByte(TransactionUtils.CY_VT_DECIMAL));
					bhsNewRow.write(TransactionUtils.intToshortByte(strRow[i].getBytes("UTF-8").length));
					bhsNewRow.write(strRow[i].getBytes("UTF-8"));
				} else {
					bhsNewRow.write(TransactionUtils.intToshortByte(TransactionUtils.CY_VT_DECIMAL));
					bhsNewRow.write(TransactionUtils.intToshortByte(0));
				}
			} else if (type.equals("DATE")) {
				if (strRow.length - cidx >= i) {
					bhsNewRow.write(TransactionUtils.intToshortByte(TransactionUtils.CY_VT_DATE));
					bhsNewRow.write(TransactionUtils.intToshortByte(strRow[i].getBytes("UTF-8").length));
					bhsNewRow.write(strRow[i].getBytes("UTF-8"));
				} else {
					bhsNewRow.write(TransactionUtils.intToshortByte(TransactionUtils.CY_VT_DATE));
					bhsNewRow.write(TransactionUtils.intToshortByte(0));
				}
			} else if (type.equals("BLOB")) {
				if (strRow.length - cidx >= i) {
					bhsNewRow.write(TransactionUtils.intToshortByte(TransactionUtils.CY_VT_BINARY));
					bhsNewRow.write(TransactionUtils.intToshortByte(strRow[i].getBytes("UTF-8").length));
					bhsNewRow.write(strRow[i].getBytes("UTF-8"));
				} else {
					bhsNewRow.write(TransactionUtils.intToshortByte(TransactionUtils.CY_VT_BINARY));
					bhsNewRow.write(TransactionUtils.intToshortByte(0));
				}
			}
		}

		boolean rtype = false;
		// a row following an update row is appended to it without its own type and length
		if (!beforeRTypeUpdate) {
			if (strRow[0].startsWith("I")) {
				bhsNewColumn.write(TransactionUtils.ROW_TYPE_INSERT_BYTE);
			} else if (strRow[0].startsWith("U")) {
				bhsNewColumn.write(TransactionUtils.ROW_TYPE_UPDATE_BYTE);
				rtype = true;
			} else if (strRow[0].startsWith("D")) {
				bhsNewColumn.write(TransactionUtils.ROW_TYPE_DELETE_BYTE);
			} else {
				// N rows, O rows and any other letter come here; NULL is chosen when no values
				// were encoded, for example with an empty type list.
				if (bhsNewRow.size() == 0) {
					bhsNewColumn.write(TransactionUtils.ROW_TYPE_NULL_BYTE);
				} else {
					bhsNewColumn.write(TransactionUtils.ROW_TYPE_NORMAL_BYTE);
				}
			}
		}

		// The count is always list.size(), even when strRow holds fewer values.
		bhsNewColumn.write(TransactionUtils.intToshortByte(list.size()));
		bhsNewColumn.write(bhsNewRow.toByteArray());

		// The length covers only this row's bytes in bhsNewColumn: its type, count and values.
		if (!beforeRTypeUpdate)
			dos.writeShort(bhsNewColumn.size());
		else
			beforeRTypeUpdate = false;
		dos.write(bhsNewColumn.toByteArray());

		// Set only after this row is written, so it changes the next call and not this one.
		if (rtype)
			beforeRTypeUpdate = true;
	}

	/**
	 * Kept on the shared instance, so it carries across rowToBin calls; parseOut clears it at its
	 * start, so an update row that ends a text does not reach the next call.
	 */
	boolean beforeRTypeUpdate = false;
	
	/**
	 * Writes recstr to os as binary and then closes os. Records are recognised by prefix:
	 * "Dataset:" opens a dataset, a leading N, I, U, D or O unit marks a data row, and "_Const_" and
	 * "_RowType_" describe columns. Anything else is read as name:TYPE(size)=value units. The
	 * types collected from "_RowType_" records drive rowToBin.
	 */
	public void parseOut(String recstr, OutputStream os) throws IOException {

		// Text before the first separator lands in recs[0], which the loop skips by starting at 1;
		// String.split also drops trailing empty records.
		String[] recs = recstr.split(RecordSeparator);
		String[] recs1;
		String[] columns;
		String[] acols = null;
		String[] aConst = null;

		System.gc();

		DataOutputStream dosnew = new DataOutputStream(os);
		beforeRTypeUpdate = false;

		// Stream header; the same two shorts also open the placeholder block written for a dataset
		// without a _Const_ record.
		dosnew.writeShort(0xFE10);
		dosnew.writeShort(5000);

		int i, j;
		String datasetId = "";
		String columnRow = "";
		String orgConst = "";
		String sumtext = "";
		boolean firstDs = true;
		// Set once a parameter record is written; it stops the first dataset from adding an empty
		// parameter block.
		boolean paramsWritten = false;

		// Column types of the current dataset in header order, filled from _RowType_ and read by
		// rowToBin.
		List<String> list = new ArrayList<String>();

		// Holds encoded _Const_ units until the next _RowType_ record writes them into the dataset
		// header; null means no constants are pending.
		ByteArrayOutputStream bhsNewColumnRowConst = null;

		for (i = 1; i < recs.length; i++) {
			recs1 = null;
			columnRow = recs[i];
			// Two adjacent separators yield an empty record, which is skipped here.
			if (columnRow == null || columnRow.equals("")) {
				continue;
			}
			if (columnRow.startsWith("Dataset:")) {
				// Every dataset after the first is preceded by two zero shorts that close the
				// previous one. The same pair is written after the loop. A text without parameters
				// gets an empty parameter block (size 2, count 0) before its first dataset.
				if (firstDs) {
					firstDs = false;
					if (!paramsWritten) {
						TransactionUtils.writeShort((short) 2, dosnew);
						TransactionUtils.writeShort((short) 0, dosnew);
					}
				} else {
					TransactionUtils.writeShort((short) 0, dosnew);
					TransactionUtils.writeShort((short) 0, dosnew);
				}

				// Only the part after the first colon becomes the id: "Dataset:ds1" gives "ds1"
				// and "Dataset:a:b" gives "a".
				recs1 = columnRow.split(":");
				datasetId = recs1[1];
				// Types from the previous dataset would otherwise be used for this dataset's rows.
				list.clear();

				// Dataset marker, written before the block that the _RowType_ record writes.
				TransactionUtils.writeShort((short) 0xFE01, dosnew);
				TransactionUtils.writeShort((short) 5000, dosnew);

				continue;
			} else if (columnRow.startsWith("N" + UnitSeparator)) {
				rowToBin(dosnew, columnRow.split(UnitSeparator), list);
				continue;
			} else if (columnRow.startsWith("I" + UnitSeparator)) {
				rowToBin(dosnew, columnRow.split(UnitSeparator), list);
				continue;
			} else if (columnRow.startsWith("U" + UnitSeparator)) {
				rowToBin(dosnew, columnRow.split(UnitSeparator), list);
				continue;
			} else if (columnRow.startsWith("D" + UnitSeparator)) {
				rowToBin(dosnew, columnRow.split(UnitSeparator), list);
				continue;
			} else if (columnRow.startsWith("O" + UnitSeparator)) {
				rowToBin(dosnew, columnRow.split(UnitSeparator), list);
				continue;
			} else if (columnRow.startsWith("_Const_")) {

				String onecolumn, colname, datatype, datasize, property;

				// Index 0 is the "_Const_" token, so the loop starts at 1; each unit reads
				// name:TYPE(size)=value, with optional further colon parts.
				aConst = columnRow.split(UnitSeparator);

				bhsNewColumnRowConst = new ByteArrayOutputStream();

				for (j = 1; j < aConst.length; j++) {
					onecolumn = aConst[j];
					acols = onecolumn.split("=");
					String[] typeName = acols[0].split(":");

					colname = typeName[0];
					// "INT(4)" gives type "INT" and size "4"; with no "(" or one at index 0 the
					// whole part is the type and the size is empty, and a "(" without ")" makes
					// substring throw.
					int ndx = typeName[1].indexOf("(");
					if (ndx > 0) {
						int endndx = typeName[1].indexOf(")");
						datatype = typeName[1].substring(0, ndx);
						datasize = typeName[1].substring(ndx + 1, endndx);
					} else {
						datatype = typeName[1];
						datasize = "";
					}

					if (typeName.length > 2) {
						property = typeName[2].toLowerCase();
					} else {
						property = "";
					}

					if (typeName.length > 3) {
						orgConst = typeName[3];
					} else {
						orgConst = "";
					}

					// Each constant is the name's byte length and bytes, a column-type code, the
					// size and then the value bytes with no length; qty:INT(4)=10 gives 3, "qty",
					// the INT code, 4 and "10".
					bhsNewColumnRowConst.write(TransactionUtils.intToshortByte(colname.getBytes("UTF-8").length));
					bhsNewColumnRowConst.write(colname.getBytes("UTF-8"));

					// A type outside these names writes no type code for the constant.
					if (datatype.equals("STRING")) {
						bhsNewColumnRowConst.write(TransactionUtils.COLUMN_TYPE_STRING_BYTE);
					} else if (datatype.equals("INT")) {
						bhsNewColumnRowConst.write(TransactionUtils.COLUMN_TYPE_INT_BYTE);
					} else if (datatype.equals("FLOAT") || datatype.equals("DECIMAL")) {
						bhsNewColumnRowConst.write(TransactionUtils.COLUMN_TYPE_FLOAT_BYTE);
					} else if (datatype.equals("BIGDECIMAL")) {
						bhsNewColumnRowConst.write(TransactionUtils.COLUMN_TYPE_FLOAT_BYTE);
					} else if (datatype.equals("DATE")) {
						bhsNewColumnRowConst.write(TransactionUtils.COLUMN_TYPE_DATE_BYTE);
					} else if (datatype.equals("TIME")) {
						bhsNewColumnRowConst.write(TransactionUtils.COLUMN_TYPE_TIME_BYTE);
					} else if (datatype.equals("DATETIME")) {
						bhsNewColumnRowConst.write(TransactionUtils.COLUMN_TYPE_DATETIME_BYTE);
					} else if (datatype.equals("BLOB")) {
						bhsNewColumnRowConst.write(TransactionUtils.COLUMN_TYPE_BLOB_BYTE);
					}

					if (datasize.length() != 0) {
						// A size that is not a number makes Integer.parseInt throw
						// NumberFormatException.
						bhsNewColumnRowConst.write(TransactionUtils.intToshortByte(Integer.parseInt(datasize)));
					} else {
						bhsNewColumnRowConst.write(TransactionUtils.intToshortByte(0));
					}

					// A unit without "=" gets no value bytes.
					if (acols.length > 1) {
						bhsNewColumnRowConst.write(acols[1].getBytes("UTF-8"));
					}
				}

			} else if (columnRow.startsWith("_RowType_")) {

				String onecolumn, colname, datatype, datasize, property;
				ByteArrayOutputStream bhsNewColumnRowdat = null;

				// As with _Const_, index 0 holds the record token; each unit reads name:TYPE(size)
				// with an optional property and, after it, a text part.
				recs1 = columnRow.split(UnitSeparator);

				bhsNewColumnRowdat = new ByteArrayOutputStream();

				for (j = 1; j < recs1.length; j++) {
					onecolumn = recs1[j];
					columns = onecolumn.split(":");

					colname = columns[0];
					int ndx = columns[1].indexOf("(");
					if (ndx > 0) {
						int endndx = columns[1].indexOf(")");
						datatype = columns[1].substring(0, ndx);
						datasize = columns[1].substring(ndx + 1, endndx);
					} else {
						datatype = columns[1];
						datasize = "";
					}

					if (columns.length > 2) {
						// Lowercased, so "SUMM" and "summ" both match below.
						property = columns[2].toLowerCase();
					} else {
						property = "";
					}

					if (columns.length > 3) {
						sumtext = columns[3];
					} else {
						sumtext = "";
					}

					bhsNewColumnRowdat.write(TransactionUtils.intToshortByte(colname.getBytes("UTF-8").length));
					// 칼럼의 길이
					bhsNewColumnRowdat.write(colname.getBytes("UTF-8"));
					// Appended in column order, which rowToBin relies on to pick each value's
					// type. The list is reset at each dataset.
					list.add(datatype);

					if (datatype.equals("STRING")) {
						bhsNewColumnRowdat.write(TransactionUtils.COLUMN_TYPE_STRING_BYTE);
					} else if (datatype.equals("INT")) {
						bhsNewColumnRowdat.write(TransactionUtils.COLUMN_TYPE_INT_BYTE);
					} else if (datatype.equals("FLOAT") || datatype.equals("DECIMAL")) {
						bhsNewColumnRowdat.write(TransactionUtils.COLUMN_TYPE_FLOAT_BYTE);
					} else if (datatype.equals("BIGDECIMAL")) {
						bhsNewColumnRowdat.write(TransactionUtils.COLUMN_TYPE_FLOAT_BYTE);
					} else if (datatype.equals("DATE")) {
						bhsNewColumnRowdat.write(TransactionUtils.COLUMN_TYPE_DATE_BYTE);
					} else if (datatype.equals("TIME")) {
						bhsNewColumnRowdat.write(TransactionUtils.COLUMN_TYPE_TIME_BYTE);
					} else if (datatype.equals("DATETIME")) {
						bhsNewColumnRowdat.write(TransactionUtils.COLUMN_TYPE_DATETIME_BYTE);
					} else if (datatype.equals("BLOB")) {
						bhsNewColumnRowdat.write(TransactionUtils.COLUMN_TYPE_BLOB_BYTE);
					}

					if (datasize.length() != 0) {
						bhsNewColumnRowdat.write(TransactionUtils.intToshortByte(Integer.parseInt(datasize)));
					} else {
						bhsNewColumnRowdat.write(TransactionUtils.intToshortByte(0));
					}

					// An empty property writes the NULL property code, while a property outside
					// the listed names writes no code.
					if (property.length() == 0) {
						bhsNewColumnRowdat.write(TransactionUtils.COLUMN_PROP_NULL_BYTE);
					} else if (property.equals("count")) {
						bhsNewColumnRowdat.write(TransactionUtils.COLUMN_PROP_COUNT_BYTE);
					} else if (property.equals("summ")) {
						bhsNewColumnRowdat.write(TransactionUtils.COLUMN_PROP_SUMM_BYTE);
					} else if (property.equals("max")) {
						bhsNewColumnRowdat.write(TransactionUtils.COLUMN_PROP_MAX_BYTE);
					} else if (property.equals("min")) {
						bhsNewColumnRowdat.write(TransactionUtils.COLUMN_PROP_MIN_BYTE);
					} else if (property.equals("avg")) {
						bhsNewColumnRowdat.write(TransactionUtils.COLUMN_PROP_AVG_BYTE);
					} else if (property.equals("text")) {
						bhsNewColumnRowdat.write(TransactionUtils.COLUMN_PROP_TEXT_BYTE);
					} else if (property.equals("key")) {
						bhsNewColumnRowdat.write(TransactionUtils.COLUMN_PROP_KEY_BYTE);
					}

					if (property.length() != 0) {
						// Only the "text" property carries extra data, the length-prefixed UTF-8
						// fourth part, and only when that part is not empty.
						if (property.equals("text") && sumtext.length() != 0) {
							bhsNewColumnRowdat.write(TransactionUtils.intToshortByte(sumtext.getBytes("UTF-8").length));
							bhsNewColumnRowdat.write(sumtext.getBytes("UTF-8"));
						}
					}
				}

				// The length adds the id's length short (2), the id, the constant bytes, the
				// column bytes and the count short written below (2); for id "ds1", 10 constant
				// bytes and 20 column bytes it is 3 + 2 + 10 + 20 + 2 = 37.
				if (bhsNewColumnRowConst != null) {

					TransactionUtils.writeShort((short) (datasetId.length() + 2 + bhsNewColumnRowConst.size()
							+ bhsNewColumnRowdat.toByteArray().length + 2), dosnew);

					TransactionUtils.writeShort((short) datasetId.length(), dosnew);

					// writeBytes writes one byte per char, which keeps the byte count equal to
					// datasetId.length().
					dosnew.writeBytes(datasetId);

					dosnew.write(bhsNewColumnRowConst.toByteArray());
					// Cleared so that a later _RowType_ with no _Const_ of its own gets the
					// placeholder block, not these constants.
					bhsNewColumnRowConst = null;
				} else {
					// The 8 counts the four shorts written below; for id "ds1" and 20 column bytes
					// it is 3 + 2 + 8 + 20 + 2 = 35, and the cast to short keeps only the low 16
					// bits.
					TransactionUtils.writeShort((short) (datasetId.length() + 2 + 8 + bhsNewColumnRowdat.toByteArray().length + 2), dosnew);

					TransactionUtils.writeShort((short) datasetId.length(), dosnew);

					dosnew.writeBytes(datasetId);

					TransactionUtils.writeShort((short) 0xFE10, dosnew);
					TransactionUtils.writeShort((short) 5000, dosnew);
					TransactionUtils.writeShort((short) 2, dosnew);
					TransactionUtils.writeShort((short) 0, dosnew);
				}

				// Column count, excluding the _RowType_ token at index 0.
				TransactionUtils.writeShort((short) (recs1.length - 1), dosnew);

				dosnew.write(bhsNewColumnRowdat.toByteArray());

			} else {
				// Any other record is a parameter record; every unit, from index 0, reads
				// name[:TYPE(size)]=value.
				String onecolumn, colname, datatype, datasize;

				recs1 = columnRow.split(UnitSeparator);

				ByteArrayOutputStream bhsNewColumnRow = new ByteArrayOutputStream();

				for (j = 0; j < recs1.length; j++) {
					onecolumn = recs1[j];
					columns = onecolumn.split("=");
					String[] typeName = columns[0].split(":");

					colname = typeName[0];
					bhsNewColumnRow.write(TransactionUtils.intToshortByte(colname.getBytes("UTF-8").length));
					bhsNewColumnRow.write(colname.getBytes("UTF-8"));

					// A unit with no type part is written as a string, with the string value type
					// and the value's byte length before the value bytes; id=ab gives 2, "id", the
					// string type, 2 and "ab".
					if (typeName.length == 1) {
						bhsNewColumnRow.write(TransactionUtils.intToshortByte(TransactionUtils.CY_VT_STR));
						if (columns.length > 1) {
							if (columns[1] != null) {
								bhsNewColumnRow.write(TransactionUtils.intToshortByte(columns[1].getBytes("UTF-8").length));
							} else {
								bhsNewColumnRow.write(TransactionUtils.intToshortByte(0));
							}
						} else {
							bhsNewColumnRow.write(TransactionUtils.intToshortByte(0));
						}
					} else {
						// A typed parameter gets a column-type code and a size, and its value
						// bytes below carry no length.
						int ndx = typeName[1].indexOf("(");

						if (ndx > 0) {
							int endndx = typeName[1].indexOf(")");
							datatype = typeName[1].substring(0, ndx);
							datasize = typeName[1].substring(ndx + 1, endndx);
						} else {
							datatype = typeName[1];
							datasize = "";
						}

						if (datatype.equals("STRING")) {
							bhsNewColumnRow.write(TransactionUtils.COLUMN_TYPE_STRING_BYTE);
						} else if (datatype.equals("INT")) {
							bhsNewColumnRow.write(TransactionUtils.COLUMN_TYPE_INT_BYTE);
						} else if (datatype.equals("FLOAT") || datatype.equals("DECIMAL")) {
							bhsNewColumnRow.write(TransactionUtils.COLUMN_TYPE_FLOAT_BYTE);
						} else if (datatype.equals("BIGDECIMAL")) {
							bhsNewColumnRow.write(TransactionUtils.COLUMN_TYPE_FLOAT_BYTE);
						} else if (datatype.equals("DATE")) {
							bhsNewColumnRow.write(TransactionUtils.COLUMN_TYPE_DATE_BYTE);
						} else if (datatype.equals("TIME")) {
							bhsNewColumnRow.write(TransactionUtils.COLUMN_TYPE_TIME_BYTE);
						} else if (datatype.equals("DATETIME")) {
							bhsNewColumnRow.write(TransactionUtils.COLUMN_TYPE_DATETIME_BYTE);
						} else if (datatype.equals("BLOB")) {
							bhsNewColumnRow.write(TransactionUtils.COLUMN_TYPE_BLOB_BYTE);
						}

						if (datasize.length() != 0) {
							bhsNewColumnRow.write(TransactionUtils.intToshortByte(Integer.parseInt(datasize)));
						} else {
							bhsNewColumnRow.write(TransactionUtils.intToshortByte(0));
						}
					}

					if (columns.length > 1) {
						if (columns[1] != null) {
							bhsNewColumnRow.write(columns[1].getBytes("UTF-8"));
						}
					}

				}

				// The block length is the unit bytes plus 2 for the count, and the count is the
				// number of units.
				TransactionUtils.writeShort((short) (bhsNewColumnRow.toByteArray().length + 2), dosnew);
				TransactionUtils.writeShort((short) recs1.length, dosnew);
				paramsWritten = true;

				dosnew.write(bhsNewColumnRow.toByteArray());
			}

		}

		// The last dataset is closed with the same zero pair; a text with no dataset writes no
		// pair.
		if (!firstDs) {
			TransactionUtils.writeShort((short) 0, dosnew);
			TransactionUtils.writeShort((short) 0, dosnew);
		}
		dosnew.flush();
		// Closing the DataOutputStream also closes os, so the caller cannot write to it
		// afterwards.
		dosnew.close();

	}

	/**
	 * Row records need an earlier Dataset record and an earlier column record, because they read
	 * dst's columns. A record with "=" after its first character holds parameters, and any other
	 * record defines columns of the current dataset.
	 */
	public Root parse(String res) {
		String[] recs_s = res.split(RecordSeparator);
		String[] fields;
		String record = "";
		Row lastRow = null;
		Dataset dst = null;
		Root root = new Root();
		Parameter param = null;
		for (int i = 1; i < recs_s.length; i++) {
			fields = null;
			record = recs_s[i];
			if (record == null || record.equals(""))
				continue;
			if (record.startsWith("Dataset:")) {
				fields = record.split(":");
				dst = createDataset(fields[1]);
				root.addDataset(dst);
				continue;
			} else if (record.startsWith("N:")) {
				fields = record.split(":");
				// Splitting on ":" leaves in fields[1] only the text up to the next colon, so a
				// value containing a colon is cut there.
				lastRow = createRow(fields, null, dst.getColumns());
				dst.addRow(lastRow);
				continue;
			} else if (record.startsWith("I:")) {
				fields = record.split(":");
				lastRow = createRow(fields, "insert", dst.getColumns());
				dst.addRow(lastRow);
				continue;
			} else if (record.startsWith("U:")) {
				fields = record.split(":");
				lastRow = createRow(fields, "update", dst.getColumns());
				dst.addRow(lastRow);
				continue;
			} else if (record.startsWith("D:")) {
				fields = record.split(":");
				lastRow = createRow(fields, "delete", dst.getColumns());
				dst.addRow(lastRow);
				continue;
			} else if (record.startsWith("O:")) {
				fields = record.split(":");
				// O rows add original values to the previous row instead of making a new row, so
				// lastRow stays that row.
				lastRow = createRow(fields, null, dst.getColumns(), lastRow);
				continue;
			} else if (record.indexOf("=") > 0) {
				fields = record.split(UnitSeparator);
				for (int j = 0; j < fields.length; j++) {
					param = createParameter(fields[j]);
					root.addParameter(param);
				}
				continue;
			} else {
				fields = record.split(UnitSeparator);
				Column col = null;
				for (int j = 0; j < fields.length; j++) {
					col = createColumn(fields[j].split(":"));
					dst.addColumn(col);
				}
				continue;
			}
		}
		return root;
	}

	/**
	 * "a=b=c" gives value "b"; "a=" splits to one element, so params[1] throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public Parameter createParameter(String line) {
		String params[] = line.split("=");
		Parameter parameter = new Parameter();
		parameter.setId(params[0]);
		parameter.setValue(params[1]);
		return parameter;
	}

	public Dataset createDataset(String line) {
		Dataset dataset = new Dataset();
		dataset.setId(line);
		return dataset;
	}

	public Row createRow(String[] fields, String rowType, List<Column> columns) {
		return createRow(fields, rowType, columns, null);
	}

	/**
	 * Values are matched to columns by position, and only when their count equals the column
	 * count; split with -1 keeps trailing empties, so three columns and "a␟b␟" give a, b and "",
	 * while two or four values leave the row without cols.
	 */
	public Row createRow(String[] fields, String rowType, List<Column> columns, Row baseRow) {
		Row row = null;
		if (baseRow == null) {
			row = new Row();
			row.setType(rowType);
		} else {
			row = baseRow;
		}
		String[] recs = fields[1].split(UnitSeparator, -1);
		Col col = null;
		if (columns.size() == recs.length) {
			int i = 0;
			for (Column column : columns) {
				col = new Col();
				col.setId(column.getId());
				col.setValue(recs[i++]);
				if (baseRow == null)
					row.addCol(col);
				else
					row.addOrgRow(col);
			}
		}
		return row;
	}


	public Col createCol(String line) {
		Col col = new Col();
		return col;
	}

	/**
	 * Reads name:TYPE(size)[:prop[:sumtext]]; unlike parseOut, the property is kept as written,
	 * not lowercased, and a field without a type part throws ArrayIndexOutOfBoundsException.
	 */
	public Column createColumn(String[] fields) {
		Column col = new Column();
		col.setId(fields[0]);
		int ndx = fields[1].indexOf("(");
		if (ndx > 0) {
			int endndx = fields[1].indexOf(")");
			col.setType(fields[1].substring(0, ndx));
			col.setSize(fields[1].substring(ndx + 1, endndx));
		} else {
			col.setType(fields[1]);
		}
		if (fields.length > 2) {
			col.setProp(fields[2]);
		}
		if (fields.length > 3) {
			col.setSumtext(fields[3]);
		}
		return col;
	}

}
