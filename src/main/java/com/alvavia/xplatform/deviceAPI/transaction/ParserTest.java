/*
 * JUnit 3 tests that read fixture files from fixed absolute paths and print conversions between
 * the formats: XML to SSV, SSV to XML, CSV parsing, XML written to a binary file, and a binary
 * reply parsed back to XML. None of them asserts anything, so a test fails only when an exception
 * is thrown.
 */
package com.alvavia.xplatform.deviceAPI.transaction;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import junit.framework.TestCase;

import org.xml.sax.SAXException;

public class ParserTest extends TestCase {
	
	public void testXMLParse() throws IOException, SAXException {
		// The fixture paths are absolute, so these tests run only where those files exist.
		String str = TransactionUtils.readFile("/Users/tester/Downloads/dst_sample/3_TestData/xml.xml");
		Root root = XML2Parser.getInstance().parse(str);
		System.out.println(root.toSSV());
		System.out.println(str);
	}
	
	public void testSSVParse() throws IOException, SAXException {
		String str = TransactionUtils.readFile("/Users/tester/Downloads/dst_sample/3_TestData/SSV.txt");
		Root root = SSVParser.getInstance().parse(str);
		System.out.println(root.toXML());
	}
	
	public void testCSVParse() throws IOException, SAXException {
		String str = TransactionUtils.readFile("/Users/tester/Downloads/dst_sample/3_TestData/CSV.txt");
		CSVParser parser = CSVParser.getInstance();
		parser.parse(str);
	}
	
	public void testWriteBinary() throws IOException {
		String xml = TransactionUtils.readFile("/Users/tester/Downloads/dst_sample/3_TestData/xml.xml");
		Root root = XML2Parser.getInstance().parse(xml);
		FileOutputStream fos = new FileOutputStream("/Users/tester/Downloads/dst_sample/3_TestData/test1.bin");
		root.toBinary(new DataOutputStream(fos));
	}
	
	public void testReadBinary() throws IOException {		
		InputStream is = TransactionUtils.sendRequestBinary("투비소프트 URL", "");
		DataInputStream dataInputStream = new DataInputStream(is);
		
		BinaryParser bParser = BinaryParser.getInstance();
		// 0xFE10 is the same leading marker that Root.toBinary writes and that LocalTransaction
		// checks for.
		Root root = bParser.parse(dataInputStream, (short) 0xFE10);
		System.out.println(root.toXML());
	}
	
}
