/*
 * Collects bytes in bst and text in sbuf separately; each getter returns a new stream or reader
 * over everything added so far.
 */
package com.selberix.jdbcgateway;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;

/**
 * Used to capture streams to send to Cache
 */
public class StreamContainer{
	ByteArrayOutputStream bst = new ByteArrayOutputStream();
	StringBuffer sbuf = new StringBuffer();

	/**
	 * Returns 0 if the write succeeds and -1 if it throws.
	 */
	public int addBytes(byte[] bt){
		try{
			bst.write(bt);
		} catch (Exception ex){
			return -1;
		}
		return 0;
	}
	
	public int addString(String s){
		sbuf.append(s);
		return 0;
	}
	
	public int getBinaryLength(){
		return bst.size();
	}
	
	public int getStrLength(){
		return sbuf.length();
	}
	
	public InputStream getInputStream(){
		return new ByteArrayInputStream(bst.toByteArray());
	}
	
	public StringReader getReader(){
		return new StringReader(sbuf.toString());
	}

}
