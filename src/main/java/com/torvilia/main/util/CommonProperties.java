package com.torvilia.main.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Class containing common helpers.
 */
public class CommonProperties
{
	/**
	 * Returns the whole stack trace, as printStackTrace prints it, including its causes.
	 */
	public static String getStackTraceAsString( Throwable throwable )
	{
		StringWriter stringWriter = new StringWriter();
		// The PrintWriter adds no buffer over the StringWriter, so the text is complete without a
		// flush.
		throwable.printStackTrace( new PrintWriter( stringWriter ) );
		return stringWriter.toString();
	}
}
