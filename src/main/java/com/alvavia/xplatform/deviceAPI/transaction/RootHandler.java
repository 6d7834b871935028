/*
 * Builds a Root from dataset XML through SAX callbacks, keeping the most recent Root, Parameter,
 * Dataset, Row and Col so each child element is attached to its open parent. Text collected since
 * the last start tag becomes the value of a Parameter or Col at its end tag. Elements must arrive
 * in document order: Root before Parameter or Dataset, Dataset before Column or Row, and a Row
 * before any Col, or the field they need is still null.
 */
package com.alvavia.xplatform.deviceAPI.transaction;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class RootHandler extends DefaultHandler {
	private Root root = null;
	private Parameter parameter = null;
	private Dataset dataset = null;
	private Row row = null;
	private Col col = null;
	private String data = null;
	private StringBuilder builder = new StringBuilder();
	private String name = null;
	
	public RootHandler() {
	}
	
	/**
	 * Null until a Root element has been parsed.
	 */
	public Root getRoot() {
		return root;
	}
	
	/**
	 * Text may arrive in several chunks; builder collects them. Both are cleared at every start
	 * tag, so an element with no text gets "".
	 */
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		super.characters(ch, start, length);
		builder.append(ch, start, length);
		data = builder.toString();
		
	}
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		
		if (qName.equals("Root")) {
			root = new Root();
		} else if (qName.equals("Parameter")) {
			parameter = new Parameter();
			parameter.setId(attributes.getValue("id"));
			root.addParameter(parameter);
		} else if (qName.equals("Dataset")) {
			dataset = new Dataset();
			dataset.setId(attributes.getValue("id"));
			root.addDataset(dataset);
		} else if (qName.equals("Column")) {
			Column column = new Column();
			column.setId(attributes.getValue("id"));
			column.setSize(attributes.getValue("size"));
			column.setType(attributes.getValue("type"));
			column.setProp(attributes.getValue("prop"));
			column.setSumtext(attributes.getValue("sumtext"));
			dataset.addColumn(column);
		} else if (qName.equals("Row")) {
			// name chooses where Cols go: each Row resets it, and after an OrgRow it stays
			// "OrgRow" until the next Row.
			name = qName;
			row = new Row();
			row.setType(attributes.getValue("type"));
			dataset.addRow(row);
		} else if (qName.equals("OrgRow")) {
			name = qName;
		} else if (qName.equals("Col")) {
			col = new Col();
			col.setId(attributes.getValue("id"));
			if (null != attributes.getValue("id")) {
				col.setId(attributes.getValue("id"));
			}
			// Cols after an OrgRow start tag go to the row's original values, all others to its
			// current values.
			if (name.equals("OrgRow")) {
				row.addOrgRow(col);
			} else {
				row.addCol(col);
			}
		}
		
		builder.setLength(0);
		data = "";
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);
		
		// data holds only the text since the last start tag, so a Parameter or Col with no text
		// gets "".
		if (qName.equals("Parameter")) {
			parameter.setValue(data);
		} else if (qName.equals("Col")) {
			col.setValue(data);
		}
	}
}
