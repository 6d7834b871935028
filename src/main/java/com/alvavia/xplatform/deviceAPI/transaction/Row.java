/*
 * Holds one data row: its current column values, optionally the values it had before a change, and
 * a change type, and writes it out in three formats. Values are collected through addCol and
 * addOrgRow and the type through setType before toSSV, toXML or toBinary is called, and the three
 * writers only read that state. toSSV matches values to a column list by id. toBinary matches them
 * by position, and toXML ignores any column list and uses the order the values were added.
 */
package com.alvavia.xplatform.deviceAPI.transaction;

import android.util.Log;

import com.sz.fspmobile.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Row {
	private static final String			LOG_TAG		= "Row";
	/**
	 * Current values in the order addCol received them; toBinary pairs the n-th entry with the
	 * n-th column, so this order must follow the column list there.
	 */
	private List<Col> cols		= new ArrayList<Col>();
	/**
	 * Values from before the change; when non-empty, every writer appends them as a second section
	 * after the current values.
	 */
	private List<Col>	orgRows		= new ArrayList<Col>();
	/**
	 * Change type name such as insert, update or delete; null or empty marks an unchanged row in
	 * toSSV.
	 */
	private String	type;

	/**
	 * 데이터 type을 얻을 수 있는 메소드
	 * 
	 * @return type
	 */
	public String getType() {
		return type;
	}

	/**
	 * 데이터 type을 설정할 수 있는 메소드
	 * 
	 * @param type
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * 현재 데이터 col을 추가 할 수 있는 메소드
	 * 
	 * @param col
	 */
	public void addCol(Col col) {
		cols.add(col);
	}

	/**
	 * (변경 되기 전)원본 데이터를 추가 할 수 있는 메소드
	 * 
	 * @param col
	 * 		Col class의 instance
	 */
	public void addOrgRow(Col col) {
		orgRows.add(col);
	}

	/**
	 * SSV형식의 String으로 변경하는 메소드
	 * 
	 * @param columnList
	 * 		column list
	 * @return SSV Format String
	 */
	public String toSSV(List<Column> columnList) {
		StringBuffer sSV = new StringBuffer();
		// A null or empty type gives the N: prefix, while any name other than the three below adds
		// no prefix at all.
		if (type == null || type.equals("")) {
			sSV.append("N:");
		} else {
			if (type.equals("insert")) {
				sSV.append("I:");
			} else if (type.equals("update")) {
				sSV.append("U:");
			} else if (type.equals("delete")) {
				sSV.append("D:");
			}
		}
		int j = 0;
		// Index of the last column, so a separator goes between columns but not after the last;
		// for an empty list it is -1 and no values are written.
		int colSize = columnList.size() - 1;
		String columnId = "";
		for (Column srcColumn : columnList) {
			columnId = srcColumn.getId();
			// Linear search for the first value whose id equals the column id. A column with no
			// value writes nothing but still gets its separator, so columns a, b, c with values
			// only for a and c on an update row give U:, then a, two 0x1F separators, then c.
			for(Col col:cols) {
				if(columnId.compareTo(col.getId()) == 0) {
					sSV.append(col.toSSV());
					break;
				}
			}
			if (j++ < colSize) sSV.append('\u001f');
		}
		if (!orgRows.isEmpty()) {
			// A 0x1E separator and the O: marker split the original values from the current ones,
			// which use the same column order and separators.
			sSV.append('\u001e');
			sSV.append("O:");
			j = 0;
			colSize = columnList.size() - 1;
			for (Column srcColumn : columnList) {
				columnId = srcColumn.getId();
				for(Col col:orgRows) {
					if(columnId.compareTo(col.getId()) == 0) {
						sSV.append(col.toSSV());
						break;
					}
				}
				if (j++ < colSize)  sSV.append('\u001f');
			}
		}
		return sSV.toString();
	}
	
	/**
	 * xml형식의 String으로 변경하는 메소드
	 * 
	 * @return XML Format String
	 */
	public String toXML() {
		StringBuffer xml = new StringBuffer();
		xml.append("<Row");
		// The type attribute is left out for a null or empty type.
		if (type != null && !type.equals("")) {
			xml.append(" type=\"");
			xml.append(type);
			xml.append("\"");
		}
		xml.append(">");
		// Values go out in insertion order rather than column order, since no column list is
		// passed here.
		for(Col col : cols) {
			xml.append(col.toXML());
		}
		if (!orgRows.isEmpty()) {
			xml.append("<OrgRow>");
			for(Col orgCol : orgRows) {
				xml.append(orgCol.toXML());
			}
			xml.append("</OrgRow>");
		}
		xml.append("</Row>");
		return xml.toString();
	}
	
	/**
	 * binary data를 DataOutputStream에 write할 수 있는 메소드
	 *
	 * @param out
	 * 		DataOutputStream의 instance
	 * @param columnList
	 * 		column list
	 * @throws IOException
	 */
	public void toBinary(DataOutputStream out, List<Column> columnList) throws IOException {

		// The row is built in memory first because its total size must be written before its
		// bytes.
		ByteArrayOutputStream headBuf 	= new ByteArrayOutputStream();								
		ByteArrayOutputStream colDataBuf = new ByteArrayOutputStream();
		Logger logger = Logger.getLogger();
		
		// j walks cols and columnList together, so columnList needs at least as many entries as
		// cols or get throws.
		int j =0;
		for(Col col : cols) {
			Column column = columnList.get(j);
			String type = column.getType();
			// Each known column type writes a type code, then the value's byte length, then the
			// bytes; a column type matching none of these names writes nothing for that value.
			if (type.equals("STRING")) {
				colDataBuf.write(TransactionUtils.intToshortByte(TransactionUtils.CY_VT_STR));
				// The length prefix counts encoded bytes in the platform default charset, not
				// characters. Every type carries it.
				colDataBuf.write(TransactionUtils.intToshortByte(col.getValue().getBytes().length));
				colDataBuf.write(col.getValue().getBytes());
			} else if (type.equals("INT")) {
				colDataBuf.write(TransactionUtils.intToshortByte(TransactionUtils.CY_VT_I4));
				colDataBuf.write(TransactionUtils.intToshortByte(col.getValue().getBytes().length));
				colDataBuf.write(col.getValue().getBytes());
			} else if (type.equals("FLOAT")||type.equals("DECIMAL")) {
				colDataBuf.write(TransactionUtils.intToshortByte(TransactionUtils.CY_VT_R8));
				colDataBuf.write(TransactionUtils.intToshortByte(col.getValue().getBytes().length));
				colDataBuf.write(col.getValue().getBytes());
			} else if (type.equals("BIGDECIMAL")) {
				colDataBuf.write(TransactionUtils.intToshortByte(TransactionUtils.CY_VT_DECIMAL));
				colDataBuf.write(TransactionUtils.intToshortByte(col.getValue().getBytes().length));
				colDataBuf.write(col.getValue().getBytes());
			} else if (type.equals("DATE")) {
				colDataBuf.write(TransactionUtils.intToshortByte(TransactionUtils.CY_VT_DATE));
				colDataBuf.write(TransactionUtils.intToshortByte(col.getValue().getBytes().length));
				colDataBuf.write(col.getValue().getBytes());
			} else if (type.equals("BLOB")) {
				colDataBuf.write(TransactionUtils.intToshortByte(TransactionUtils.CY_VT_BINARY));
				colDataBuf.write(TransactionUtils.intToshortByte(col.getValue().getBytes().length));
				colDataBuf.write(col.getValue().getBytes());
			}
			j++;
		}
		if (!orgRows.isEmpty()) {
			// The original values are prefixed by their own count, unlike the current values,
			// whose count goes into the header below.
			colDataBuf.write(TransactionUtils.intToshortByte(orgRows.size()));
			int k = 0;
			for(Col orgCol : orgRows) {
				// Original values are paired with columns by position starting from the first
				// column, the same way as the current ones.
				Column column = columnList.get(k);
				String type = column.getType();	
				logger.write(LOG_TAG, Log.DEBUG, "TYPE==>" + type);
	    		if (type.equals("STRING")) {
	    			colDataBuf.write(TransactionUtils.intToshortByte(TransactionUtils.CY_VT_STR));
					colDataBuf.write(TransactionUtils.intToshortByte(orgCol.getValue().getBytes().length));
					colDataBuf.write(orgCol.getValue().getBytes());
				} else if (type.equals("INT")) {
					colDataBuf.write(TransactionUtils.intToshortByte(TransactionUtils.CY_VT_I4));
					colDataBuf.write(TransactionUtils.intToshortByte(orgCol.getValue().getBytes().length));
					colDataBuf.write(orgCol.getValue().getBytes());
				} else if (type.equals("FLOAT")||type.equals("DECIMAL")) {
					colDataBuf.write(TransactionUtils.intToshortByte(TransactionUtils.CY_VT_R8));
					colDataBuf.write(TransactionUtils.intToshortByte(orgCol.getValue().getBytes().length));
					colDataBuf.write(orgCol.getValue().getBytes());
				} else if (type.equals("BIGDECIMAL")) {
					colDataBuf.write(TransactionUtils.intToshortByte(TransactionUtils.CY_VT_DECIMAL));
					colDataBuf.write(TransactionUtils.intToshortByte(orgCol.getValue().getBytes().length));
					colDataBuf.write(orgCol.getValue().getBytes());
				} else if (type.equals("DATE")) {
					colDataBuf.write(TransactionUtils.intToshortByte(TransactionUtils.CY_VT_DATE));
					colDataBuf.write(TransactionUtils.intToshortByte(orgCol.getValue().getBytes().length));
					colDataBuf.write(orgCol.getValue().getBytes());
				} else if (type.equals("BLOB")) {
					colDataBuf.write(TransactionUtils.intToshortByte(TransactionUtils.CY_VT_BINARY));
					colDataBuf.write(TransactionUtils.intToshortByte(orgCol.getValue().getBytes().length));
					colDataBuf.write(orgCol.getValue().getBytes());
				}				
	    	    k++;
			}			
		}
		
		// Here type is the row's field again, because the column type locals exist only inside the
		// loops. A null type marks the row as null when no value data was written and as normal
		// otherwise, and a type matching none of the names below writes no type byte.
		if (type == null) {
			if (colDataBuf.size() == 0) {
				headBuf.write(TransactionUtils.ROW_TYPE_NULL_BYTE);
			} else {
				headBuf.write(TransactionUtils.ROW_TYPE_NORMAL_BYTE);
			}
		} else {
			if (type.equals("insert")) {
				headBuf.write(TransactionUtils.ROW_TYPE_INSERT_BYTE);
			} else if (type.equals("update")) {
				headBuf.write(TransactionUtils.ROW_TYPE_UPDATE_BYTE);
			} else if (type.equals("delete")) {
				headBuf.write(TransactionUtils.ROW_TYPE_DELETE_BYTE);
			} else if (type.equals("logical") || type.equals("group")) {
				headBuf.write(TransactionUtils.ROW_TYPE_LOGICAL_BYTE);
			} else if (type.equals("pivot")) {
				headBuf.write(TransactionUtils.ROW_TYPE_PIVOT_BYTE);
			} else if (type.equals("merge")) {
				headBuf.write(TransactionUtils.ROW_TYPE_MERGE_BYTE);
			}
		}
		// The header ends with the number of current values, counting also values whose column
		// type wrote nothing.
		headBuf.write(TransactionUtils.intToshortByte(cols.size()));
		headBuf.write(colDataBuf.toByteArray());

		// The row goes out as a 16-bit length covering header plus data, followed by those bytes;
		// writeShort keeps only the low 16 bits of the size.
		out.writeShort(headBuf.size()); // chunk size
		out.write(headBuf.toByteArray()); // chunk data
	}
}
