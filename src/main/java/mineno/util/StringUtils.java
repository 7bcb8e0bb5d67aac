package mineno.util;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class StringUtils
{
	public static boolean isEmpty(String str)
	{
		return null == str || str.isEmpty();
	}

	/**
	 * Splits by any character of the delimiter; empty tokens are left out.
	 */
	public static String[] split(String str, String delimiter)
	{
		ArrayList<String> tokens = new ArrayList<String>();

		StringTokenizer tokenizer = new StringTokenizer(str, delimiter);

		while (tokenizer.hasMoreTokens())
		{
			tokens.add(tokenizer.nextToken());
		}

		return tokens.toArray(new String[tokens.size()]);
	}
}
