/*
 * Maps signed ints, including String hash codes, into the unsigned range 0 to 4294967295, held in
 * a long.
 */
package com.zentedor.ape.utils;

public class MathUtils {
	
	// Converts a signed int to its unsigned value held in a long.
	public static long toUnsigned(int signed) {
		long unsigned = signed;
		if(unsigned < 0) {
			// Adds 2^32 to negatives, so -1 becomes 4294967295; key in unsignedHash must be
			// non-null.
			unsigned = 4294967296L + unsigned;
		}
		return unsigned ;
	}
	
	public static long unsignedHash(String key){
		return toUnsigned(key.hashCode());
	}
	
	
}
