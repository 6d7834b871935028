/*
 * Parses XML messages into a Root with a SAX parser created by a lazily built shared instance;
 * each parse uses a new RootHandler, prints any error and still returns that handler's Root.
 */
package com.alvavia.xplatform.deviceAPI.transaction;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class XMLParser 
{
	private static XMLParser	parser;

	/**
	 * Public and static, and assigned by the constructor, which runs on the first getInstance
	 * call.
	 */
	public static SAXParser sp;
	
	private XMLParser() 
	{
		SAXParserFactory factory = SAXParserFactory.newInstance();
		try 
		{
			// keep documents from pulling in external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} 
		catch (Exception e) 
		{
			// parser without these features keeps its defaults
		}
		try 
		{
			sp = factory.newSAXParser();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	public static XMLParser getInstance() 
	{
		if (parser == null)
			parser = new XMLParser();
		return parser;
	}

	public Root parse(String msg) 
	{
		ByteArrayInputStream inStream = new ByteArrayInputStream(msg.getBytes());

		RootHandler handler = new RootHandler();
		try
		{
			sp.parse(inStream, handler);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		return handler.getRoot();
	}
}
