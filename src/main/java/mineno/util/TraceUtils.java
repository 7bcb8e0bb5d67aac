/*
 * Renders a throwable's stack trace, causes included, as a single string.
 */
package mineno.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class TraceUtils
{
	public static String toString(Throwable e)
	{
		StringWriter writer = new StringWriter();

		e.printStackTrace(new PrintWriter(writer));

		return writer.toString();
	}
}
