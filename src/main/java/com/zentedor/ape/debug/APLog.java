/*
 * Logging sink plugged into APDebug; each method gets a tag, a message and a possibly null
 * throwable.
 */
package com.zentedor.ape.debug;

public interface APLog
{
	void v(String tag, String message, Throwable tb);
	void d(String tag, String message, Throwable tb);
	void i(String tag, String message, Throwable tb);
	void w(String tag, String message, Throwable tb);
	void e(String tag, String message, Throwable tb);
	
}
