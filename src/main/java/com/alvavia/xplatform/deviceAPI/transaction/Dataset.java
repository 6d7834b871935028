/*
 * Collects a dataset's id, ordered column definitions and rows, and serializes them as SSV text,
 * XML or a binary stream. Each Row is serialized against the column list passed to it, so the
 * columns must be complete before rows are written.
 */
package com.alvavia.xplatform.deviceAPI.transaction;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Dataset {
	private String id;
	private List<Column> columns = new ArrayList<Column>();
	private List<Row> rows = new ArrayList<Row>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public List<Column> getColumns() {
		return columns;
	}

	public void addColumn(Column column) {
		columns.add(column);
	}

	public void addRow(Row row) {
		rows.add(row);
	}

	/**
	 * The header and each row end at 0x1e, and columns are joined by 0x1f. For id ds, columns a
	 * and b and two rows, the text is Dataset:ds, 0x1e, a, 0x1f, b, 0x1e, row1, 0x1e, row2, with
	 * nothing after the last row. With no columns, the header's own 0x1e is followed directly by
	 * the rows.
	 */
	public String toSSV() {
		StringBuffer strValue = new StringBuffer();
		strValue.append("Dataset:");
		strValue.append(id);
		strValue.append((char) 0x1e);
		int i = 0;
		int u = columns.size() - 1;
		for (Column col : columns) {
			strValue.append(col.toSSV());
			if (i++ < u) {
				strValue.append((char) 0x1f);
			} else {
				strValue.append((char) 0x1e);
			}
		}
		i = 0;
		u = rows.size() - 1;
		for (Row row : rows) {
			strValue.append(row.toSSV(columns));
			if (i++ < u) {
				strValue.append((char) 0x1e);
			}
		}
		return strValue.toString();
	}

	public String toXML() {
		StringBuffer strValue = new StringBuffer();
		strValue.append("<Dataset id=\"");
		strValue.append(id);
		strValue.append("\">");
		// The ColumnInfo and Rows wrappers are emitted only when their lists are non-empty.
		if (!columns.isEmpty()) {
			strValue.append("<ColumnInfo>");
		}
		for (Column col : columns) {
			strValue.append(col.toXML());
		}
		if (!columns.isEmpty()) {
			strValue.append("</ColumnInfo>");
		}
		if (!rows.isEmpty()) {
			strValue.append("<Rows>");
		}
		for (Row r : rows) {
			strValue.append(r.toXML());
		}
		if (!rows.isEmpty()) {
			strValue.append("</Rows>");
		}
		strValue.append("</Dataset>");

		return strValue.toString();
	}

	public void toBinary(DataOutputStream dos) throws IOException {
		TransactionUtils.writeShort((short) 0xFE01, dos);
		TransactionUtils.writeShort((short) 5000, dos);
		int datalen = 0;
		for (Column col : columns) {
			datalen += col.toBinary().length;
		}

		// The length field sums the id-length short, the id, four fixed shorts (8), every column
		// block and the column-count short (2); rows are not counted. id.length() matches what
		// writeBytes writes, one byte per character.
		TransactionUtils.writeShort((short) (2 + id.length() + 8 + datalen + 2), dos);

		TransactionUtils.writeShort((short) id.length(), dos);
		dos.writeBytes(id);
		TransactionUtils.writeShort((short) 0xFE10, dos);
		TransactionUtils.writeShort((short) 5000, dos);
		TransactionUtils.writeShort((short) 0x0002, dos);
		TransactionUtils.writeShort((short) 0, dos);
		TransactionUtils.writeShort((short) columns.size(), dos);
		for (Column col : columns) {
			dos.write(col.toBinary());
		}
		// Rows follow the columns directly, each written against the same column list.
		for (Row row : rows) {
			row.toBinary(dos, columns);
		}

		// Two zero shorts close the dataset.
		TransactionUtils.writeShort((short) 0x0000, dos);
		TransactionUtils.writeShort((short) 0x0000, dos);
	}
}
