/*
 * Checks an argument, throwing IllegalArgumentException on null.
 */
package mineno.util;

public class Assert
{
	public static void notNull(Object obj)
	{
		if (null == obj)
		{
			throw new IllegalArgumentException("Must not be null");
		}
	}
}
