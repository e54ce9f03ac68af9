/*
 * Pulls the code attribute of the yweather:condition element out of an XML string with SAX,
 * returning it or an empty string. parseWeatherResult turns off external entity loading, feeds the
 * string's UTF-8 bytes to a ParserHandler and then reads the handler's result. It reads that
 * result even when parsing stopped partway.
 */
package com.yx.extend.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlParser {
	
	 public static String parseWeatherResult(String result) {
		 SAXParserFactory spf = SAXParserFactory.newInstance();
		 ParserHandler parserHandler = new ParserHandler();
		 // 禁止解析外部实体
		 try {
			 // If a feature cannot be set, the error is printed and parsing still goes ahead.
			 spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			 spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		 } catch (Exception e) {
			 e.printStackTrace();
		 }
			try {
				SAXParser parser = spf.newSAXParser();
				 InputStream is = new ByteArrayInputStream(result.getBytes("utf-8"));
				 parser.parse(is, parserHandler);
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}	 

		 // Parse errors are only printed, so a condition element met before the error still yields
		 // its code.
		 return parserHandler.getResult();
	 }
	 
	 private static class ParserHandler extends DefaultHandler {
		public ParserHandler()
		{
			
		}

		private StringBuilder builder;

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException 
		{
			// Matching uses the prefixed name, so the same namespace under another prefix is not
			// matched. A later condition element replaces the builder, so the last one wins.
			if (qName.equals("yweather:condition"))
			{
				builder = new StringBuilder();
				if(attributes != null){
					for (int i = 0; i < attributes.getLength(); i++) {
						String str = attributes.getQName(i);
						if ( str.equals("code")) {
							builder.append(attributes.getValue(i));
						}
					}
				}
			}
			
			super.startElement(uri, localName, qName, attributes);
		}
	
		public String getResult()
		{
			// Empty when no condition element was seen, or when one was seen without a code
			// attribute.
			if(builder != null)
				return builder.toString();
			else
				return "";
		}
	 }
}
