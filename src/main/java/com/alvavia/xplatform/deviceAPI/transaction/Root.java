/*
 * Holds parameters and datasets in insertion order and serializes them as SSV text, XML or the
 * binary transport format, leaving each item's own encoding to Parameter and Dataset. In SSV, 0x1e
 * ends a record and 0x1f separates fields.
 */
package com.alvavia.xplatform.deviceAPI.transaction;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class Root {
	private List<Parameter> parameters = new ArrayList<Parameter>();
	private List<Dataset> datasets = new ArrayList<Dataset>();
	
	public Root() {
		
	}
	
	public void addParameter(Parameter parameter) {
		parameters.add(parameter);
	}
	
	public void addDataset(Dataset dataset) {
		datasets.add(dataset);
	}
	
	public String toSSV() {
		StringBuffer buf = new StringBuffer();
		buf.append("SSV:utf-8");
		buf.append((char) 0x1e);
		
		int count = 0;
		// Every parameter but the last is followed by 0x1f and the last by 0x1e; parameters a and
		// b give "SSV:utf-8", 0x1e, a, 0x1f, b, 0x1e. With no parameters, the datasets follow the
		// header directly.
		int length = parameters.size() - 1;
		for(Parameter param: parameters) {
			buf.append(param.toSSV());
			if(count++ < length) {
				buf.append((char) 0x1f);
			} else {
				buf.append((char) 0x1e);
			}
		}
		
		for(Dataset dataset: datasets) {
			buf.append(dataset.toSSV());
			buf.append((char) 0x1e);
		}
		
		return buf.toString();
	}
	
	public String toXML() {
		StringBuffer buf = new StringBuffer();
		buf.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		buf.append("<Root xmlns=\"http://www.alvavia.com/platform/Dataset\" ver=\"5000\">");
		// The Parameters element is written only when there is at least one parameter.
		if (!parameters.isEmpty()) {
			buf.append("<Parameters>");
		}
		
		for(Parameter param: parameters) {
			buf.append(param.toXML());
		}
		
		if (!parameters.isEmpty()) {
			buf.append("</Parameters>");
		}
		
		for(Dataset dataset: datasets) {
			buf.append(dataset.toXML());
		}
		
		buf.append("</Root>");
		
		return buf.toString();
	}
	
	/** One char per byte (ISO-8859-1), so the bytes come back whole with getBytes("ISO-8859-1"). */
	public String toBinaryString() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		toBinary(new DataOutputStream(baos));
		return new String(baos.toByteArray(), java.nio.charset.StandardCharsets.ISO_8859_1);
	}
	
	/**
	 * Wraps any stream in a DataOutputStream and writes the same bytes as toBinary.
	 */
	public void toBinarydata(OutputStream o) {
		DataOutputStream dos = new DataOutputStream(o);
		toBinary(dos);
	}
	
	public void toBinary(DataOutputStream dos) {
		try {
			// 1.두 byte : 의미 없음 (0xfe,0x10)
			dos.writeShort((short) 0xFE10);

			// 2.두 byte : Transport protocol 버전 정보 (0x1388)
			dos.writeShort((short) 5000);

			// count is the total byte length of all encoded parameters; parameters of 10 and 6
			// bytes give 16, and the meta data size written next is 18. Each parameter is encoded
			// twice, here and in the write loop, so its toBinary must return the same bytes both
			// times.
			short count = 0;
			for (Parameter param : parameters) {
				count += param.toBinary().length;
			}

			// 3.두 byte : Transport meta data 크기 (count 값)
			// (byte 단위)
			TransactionUtils.writeShort((short) (count + 2), dos);
			// 4.두 byte : 파라메터 개수 입력
			TransactionUtils.writeShort((short) parameters.size(), dos);
			
			for (Parameter param : parameters) {
				dos.write(param.toBinary());
			}
			
			for(Dataset dataset: datasets) {
				dataset.toBinary(dos);
			}
			
			dos.flush();
		} catch (IOException e) {
			// An IOException is printed and swallowed, so callers, toBinaryString included, get
			// whatever was written so far and no exception.
			e.printStackTrace();
		}
		
	}
}
