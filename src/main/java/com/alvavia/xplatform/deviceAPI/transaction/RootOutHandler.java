/*
 * Turns dataset XML straight into SSV text through SAX callbacks, appending to the StringBuilder
 * given by setBuilder, which must be set before parsing. Parameters become id=value fields. Each
 * dataset becomes a "Dataset:id" record, a record of column definitions, then one record per row
 * prefixed N, I, D, U or O. Column ids are kept in document order and Col values are gathered by
 * id, then written in column order when a row or original row ends. Before a new record starts,
 * the last character, often a trailing 0x1f, is cut and replaced with 0x1e.
 */
package com.alvavia.xplatform.deviceAPI.transaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class RootOutHandler extends DefaultHandler {
	
	private String data 	= null;
	private StringBuilder builder = null;
	
	private StringBuilder mSB = null;
	private boolean bColFirst = true;
	private boolean bRowFirst = true;
	private boolean bRowOpen = false;
	private String tmpStr = null;
	
	/**
	 * Static, so these two collections are shared by every instance; each constructor replaces
	 * them and destroy nulls them for all.
	 */
	private static List<String> mColInfo = null;
	
	private static Map<String, String> mColValue = null;
	private String tmpColID = null;
	
	public RootOutHandler() {
		builder = new StringBuilder(1024);
		mColInfo = new ArrayList<String>();
		mColValue = new HashMap<String, String>();
	}
	
	public void setBuilder(StringBuilder buf) {
		mSB = buf;
	}
	
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		super.characters(ch, start, length);
		builder.append(ch, start, length);
		data = builder.toString();
		
	}
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		
		if (qName.equalsIgnoreCase("root")) {
			mSB.append("SSV:utf-8");
			mSB.append((char) 0x1e);	
		}else if (qName.equalsIgnoreCase("parameter")){
			mSB.append(attributes.getValue("id"));
			mSB.append("=");
		}else if (qName.equalsIgnoreCase("dataset")){
			// The cut character is the 0x1f after the last parameter, the 0x1e ending the previous
			// dataset's last record, or the header's 0x1e, so a record break comes before
			// "Dataset:".
			mSB.setLength(mSB.length()-1);	//마지막"\u001f" 지움
			mSB.append((char) 0x1e);
			mSB.append("Dataset:");
			mSB.append(attributes.getValue("id"));
			mSB.append((char) 0x1e);
			
			bColFirst = true;
			bRowFirst = true;
			mColInfo.clear();
		}
		else if (qName.equalsIgnoreCase("column")){	
			if(bColFirst){
				bColFirst = false;
				mSB.setLength(mSB.length()-1);	//마지막"\u001f" 지움
				mSB.append((char) 0x1e);
			}
			mSB.append(attributes.getValue("id"));
			mSB.append(':');
			mSB.append(attributes.getValue("type"));
			//dataset의 복수 row를 읽었을 경우 col/value를 읽어들이기 위해 column id를 저장
			mColInfo.add(attributes.getValue("id"));
			
			// A column definition is id:type, then (size), :prop and :sumtext, each only when
			// non-empty; id "name", type "STRING" and size "20" give name:STRING(20).
			tmpStr = attributes.getValue("size");
			if(tmpStr != null && !tmpStr.equals("")){
				mSB.append('(');
				mSB.append(tmpStr);
				mSB.append(')');
			}
			tmpStr = attributes.getValue("prop");
			if(tmpStr != null && !tmpStr.equals("")){
				mSB.append(':');
				mSB.append(tmpStr);
			}
			tmpStr = attributes.getValue("sumtext");
			if(tmpStr != null && !tmpStr.equals("")){
				mSB.append(':');
				mSB.append(tmpStr);
			}
			mSB.append((char) 0x1f);
		}		
		else if (qName.equalsIgnoreCase("row")){
			// The first row closes the column record: "a:INT" 0x1f "b:STRING" 0x1f becomes "a:INT"
			// 0x1f "b:STRING" 0x1e.
			if(bRowFirst){
				bRowFirst = false;
				mSB.setLength(mSB.length()-1);	//마지막"\u001f" 지움
				mSB.append((char) 0x1e);
			}
			bRowOpen = true;
			tmpStr = attributes.getValue("type");
			// Type is matched case-insensitively; a missing or unrecognized type gives N.
			if(tmpStr == null)	mSB.append("N:");
			else if(tmpStr.equalsIgnoreCase("insert"))	mSB.append("I:");
			else if(tmpStr.equalsIgnoreCase("delete"))	mSB.append("D:");
			else if(tmpStr.equalsIgnoreCase("update"))	mSB.append("U:");
			else	mSB.append("N:");
		}
		else if (qName.equalsIgnoreCase("orgrow")){
			// Nested in its Row, as Row.toXML writes it, the row's values are written first.
			if (bRowOpen) endElement(uri, localName, "row");
			// When the row was just flushed above, the cut character is its closing 0x1e, which is
			// written back before the O record begins.
			mSB.setLength(mSB.length()-1);	//마지막"\u001f" 지움
			mSB.append((char) 0x1e);
			mSB.append("O:");
		}
		else if (qName.equalsIgnoreCase("col")){
			tmpColID = attributes.getValue("id");
		}
		
		builder.setLength(0);
		data = "";
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);
		
		if (qName.equalsIgnoreCase("parameter")) {
			mSB.append(data); mSB.append((char) 0x1f);
		} else if (qName.equalsIgnoreCase("col")) {
			mColValue.put(tmpColID, data);			
		}else if ((qName.equalsIgnoreCase("row") && bRowOpen) || qName.equalsIgnoreCase("orgrow")){
			bRowOpen = false;
			//dataset의 복수 row를 읽었을 경우 col/value를 읽어 SSV형태로 return
			for(int i=0; i<mColInfo.size(); i++){
				tmpStr = mColValue.get(mColInfo.get(i));
				if(tmpStr != null){
					mSB.append(tmpStr);
				}
				if(i < (mColInfo.size() - 1)){
					mSB.append((char) 0x1f);
				}
				else{
					mSB.append((char) 0x1e);
				}				
			}
			// Clearing the map keeps one row's values out of the next row.
			mColValue.clear();
		}
	}
	
	/**
	 * Nulls every field, the shared static collections included, so this instance cannot parse
	 * again, and other instances lose those collections until a new one is constructed.
	 */
	public void destroy() {
		data 	= null;
		builder = null;
		mSB = null;
		tmpStr = null;
		
		mColInfo = null;
		mColValue = null;
		tmpColID = null;
	}
}
