/*
 * Reads an input stream to its end, either into a byte array through a fixed-size copy buffer or
 * into a string built line by line, and returns null instead of throwing when reading fails.
 */
package com.zentedor.ape.io;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class APIOUtils {
        
	/**
	 * The stream is not closed here, and any exception during reading yields null rather than a
	 * partial array.
	 */
	public static byte[] toByteArray(InputStream input, int bufferSize) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[bufferSize];
        int n = 0;
        
		try {
			while (-1 != (n = input.read(buffer, 0, bufferSize))) {
			    output.write(buffer, 0, n);
			}
	        
	        output.flush();
	        
	        return output.toByteArray();
	        
		} catch (Exception e) {
			return null;
		}
	}
	
	public static byte[] toByteArray(InputStream input) {
		return toByteArray(input, 4096);
	}
	
	public static String toString(InputStream input) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(input));
		StringBuilder sb = new StringBuilder();
		String line = null;
		
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
		} catch (IOException e) {
			return null;
		}
		
		return sb.toString(); 
	}
}
