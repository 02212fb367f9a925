/*
 * Maps soft input mode names to integer values; parseSoftInputMode lower-cases its argument, so
 * "PAN" and "pan" both give 32, and unknown names give -1.
 */
package com.uzmap.pkg.device;

import java.util.Hashtable;

public class SoftInputMode {
	private static final Hashtable<String, Integer> modes = new Hashtable<String, Integer>();
		
	private static Hashtable<Integer, SoftInputMode> instances = new Hashtable<Integer, SoftInputMode>();

	static {
		modes.put("auto", 0);
		modes.put("resize", 16);
		modes.put("pan", 32);
	}

	public static int parseSoftInputMode(String str) {
		str = str.toLowerCase();
		Integer integer = modes.get(str);
		if (integer == null) {
			return -1;
		}
		 return integer;
	}
}
