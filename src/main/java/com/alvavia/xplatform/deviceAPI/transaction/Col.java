package com.alvavia.xplatform.deviceAPI.transaction;

/**
 * One cell of a Row: the column id and its value as text.
 */
public class Col {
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
	 * The value alone; Row adds the row prefix and the separators, and fields are read back by
	 * position.
	 */
	public String toSSV() {
		return value;
	}

	/**
	 * &lt;Col id="ID"&gt;VALUE&lt;/Col&gt;, unescaped like Column.toXML.
	 */
	public String toXML() {
		StringBuffer xml = new StringBuffer();
		xml.append("<Col id=\"");
		xml.append(id);
		xml.append("\">");
		xml.append(value);
		xml.append("</Col>");
		return xml.toString();
	}
}
