/*
 * Compares two Bundles by keys and values, recursing into nested Bundles and comparing arrays by
 * content.
 */
package com.zentedor.ape.utils;

import android.os.Bundle;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class BundleUtils {
	

	/**
	 * Both arguments must be non-null, since size is called on each.
	 */
	public static boolean equalBundles(Bundle one, Bundle two) {
	    if(one.size() != two.size()) {
	        return false;
	    }
	    
	    // Size is the same. Are _all_ keys the same?
	    Set<String> oneKeys = new HashSet<String>(one.keySet());
	    // Iterates the union of both key sets; with equal sizes, a key found in only one bundle
	    // fails the containsKey check below.
	    oneKeys.addAll(two.keySet());
	    
	    Iterator<String> iterator = oneKeys.iterator();
	
	    // For each key in the list of keys
	    while(iterator.hasNext()) {
	        String key = iterator.next();
	        // Make sure the other Bundle has it too, value __not__ included
	        if(one.containsKey(key) && two.containsKey(key)) {
	        	// Example: int[]{1, 2} on both sides counts as equal because the values reach
	        	// deepEquals, and two null values count as equal too.
	        	Object valueOne = one.get(key);
	            Object valueTwo = two.get(key);
	            
	            // Recursion happens only when both sides are Bundles; a Bundle against a
	            // non-Bundle falls through to deepEquals, which compares them with equals.
	            if(valueOne instanceof Bundle && valueTwo instanceof Bundle){
	            	// Same result for both Bundles. Recurse.
	                if(equalBundles((Bundle) valueOne, (Bundle) valueTwo) == false) {
	                    return false;
	                }
	            }
	            else if(valueOne == null){
	            	// Null matches only null, so a key mapped to null in one bundle and to a value
	            	// in the other gives false.
	            	if(valueTwo != null){
	            		return false;
	            	}
	            }
	            else if(Arrays.deepEquals(new Object[]{valueOne}, new Object[]{valueTwo}) == false){
	            	// Different values; wrapped so that arrays, primitive ones too, compare by content
                    return false;
                }
	        }        
	        else {
	            return false;
	        }
	    }
	    return true;
	}

}
