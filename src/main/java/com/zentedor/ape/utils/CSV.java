/*
 * Builds one line of values joined by a chosen separator, formatting each value with the static
 * format methods. append writes the separator before every value except the first and returns this
 * for chaining, and toString returns the line built so far.
 */
package com.zentedor.ape.utils;

/**
 * Builds a line of separated values
 *
 */
public class CSV {
	
	private char separator;
	private StringBuilder builder;
	/**
	 * True until the first append, so separators go between values and never at the start.
	 */
	private boolean first;

	public CSV(char separator) {
		this.separator = separator;
		this.builder = new StringBuilder();
		this.first = true;
	}

	/**
	 * Example with ',': appending "x", 3, null and true yields "x",3,,1.
	 */
	public CSV append(Object object) {
		this.appendSeparator();
		builder.append(format(object));
		return this;
	}
	
	private void appendSeparator() {
		if(!this.first) {
			builder.append(this.separator);
		} else {
			this.first = false;
		}
	}
	
	/**
	 * <p>The task of this method is to output the CSV</p>
	 * 
	 * @return The string with the elements added in this csv object.
	 */
	@Override
	public String toString() {
		return builder.toString();
	}
	
	/**
	 * Dispatches on the runtime type; the casts pick the typed overloads, and without them the
	 * call would come back here without end.
	 */
	public static String format(Object object) {
		if(object == null) {
			return "";
		}
		if(object instanceof String) {
			return format((String)object);
		}
		if(object instanceof Number) {
			return format((Number)object);
		}
		if(object instanceof Boolean) {
			return format((Boolean)object);
		}
		return format(object.toString());
	}
	
	public static String format(String string) {
		// Null and empty text both give an empty field, so they can't be told apart in the output.
		if(string == null || string.isEmpty()) {
			return "";
		}
		// The text a"b becomes "a""b".
		string = string.replace("\"", "\"\""); // Escape character inside the string
		return "\"" + string + "\"";
	}
	
	/**
	 * Float or Double NaN gives an empty field; other numbers use toString and stay unquoted.
	 */
	public static String format(Number number) {
		if(number == null || (number instanceof Float && ((Float)number).isNaN()) || 
				(number instanceof Double && ((Double)number).isNaN())) {
			return "";
		}
		return number.toString();
	}
	
	public static String format(Boolean bool) {
		if(bool == null) {
			return "";
		}
		// Booleans become 1 or 0.
		return bool ? "1" : "0";
	}
}
