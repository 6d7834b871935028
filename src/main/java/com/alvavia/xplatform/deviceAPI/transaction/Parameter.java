package com.alvavia.xplatform.deviceAPI.transaction;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * A named transaction parameter; the value is always carried as a STRING.
 */
public class Parameter {
	private String id;
	private String value;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * id=value; Root joins parameters with 0x1f.
	 */
	public String toSSV() {
		return id + "=" + (value == null ? "" : value);
	}

	/**
	 * &lt;Parameter id="ID"&gt;VALUE&lt;/Parameter&gt;, unescaped like Column.toXML.
	 */
	public String toXML() {
		StringBuffer xml = new StringBuffer();
		xml.append("<Parameter id=\"");
		xml.append(id);
		xml.append("\">");
		if (value != null) {
			xml.append(value);
		}
		xml.append("</Parameter>");
		return xml.toString();
	}

	/**
	 * Big-endian: u16 id length, id (UTF-8), u16 type 21 (STRING), u16 value length, value (UTF-8).
	 * For example id "a", value "abc" gives 00 01 61 00 15 00 03 61 62 63. A null value is written
	 * as empty.
	 */
	public byte[] toBinary() throws IOException {
		byte[] idBytes = id.getBytes(StandardCharsets.UTF_8);
		byte[] valueBytes = (value == null ? "" : value).getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(TransactionUtils.intToshortByte(idBytes.length));
		baos.write(idBytes);
		baos.write(TransactionUtils.intToshortByte(TransactionUtils.CY_VT_STR));
		baos.write(TransactionUtils.intToshortByte(valueBytes.length));
		baos.write(valueBytes);
		return baos.toByteArray();
	}
}
