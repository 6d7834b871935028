/*
 * Parses XML messages with one SAX parser held by a lazily created shared instance. parse gives
 * each call a new RootHandler and returns the Root it built. parseOut reuses one RootOutHandler
 * and hands it the caller's builder before each parse. Parse errors are printed, and parse still
 * returns whatever Root its handler holds.
 */
package com.alvavia.xplatform.deviceAPI.transaction;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class XML2Parser 
{
	private static XML2Parser	parser;

	private SAXParser sp;
	private RootOutHandler outHandler;
	
	private XML2Parser() 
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
		
		outHandler = new RootOutHandler();
		try 
		{
			sp = factory.newSAXParser();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	public static XML2Parser getInstance() 
	{
		if (parser == null)
			parser = new XML2Parser();
		return parser;
	}

	public Root parse(String msg) 
	{
		// getBytes encodes with the platform default charset.
		InputStream inStream = new ByteArrayInputStream(msg.getBytes());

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
	
	public void parseOut(InputStream inStream, StringBuilder builder)
	{
		outHandler.setBuilder(builder);
		try 
		{
			sp.parse(inStream, outHandler);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
}
