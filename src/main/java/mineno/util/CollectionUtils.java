/*
 * Formats an array as Arrays.toString does, such as [a, b].
 */
package mineno.util;

import java.util.Arrays;

public class CollectionUtils
{
	public static String toString(Object[] array)
	{
		return Arrays.toString(array);
	}
}
