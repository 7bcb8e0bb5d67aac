/*
 * Matches request paths against a pattern in which {name} captures a variable, * matches any run
 * of characters and ? matches exactly one character. The constructor rewrites each {name} as * and
 * records the name by that *'s position in the rewritten pattern. accept then backtracks
 * recursively and stores captured values in a per-thread map. Callers read those values through
 * getParameter after accept, on the same thread.
 */
package mineno.vertx;

import mineno.util.Logger;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

public class PathMatcher implements Matcher<String>
{
	protected final Logger logger = Logger.getLogger(getClass());

	protected String pattern;

	protected char[] patternChars;

	/**
	 * Keys are positions of a * in the rewritten pattern; a * written literally in the pattern has
	 * no entry.
	 */
	protected HashMap<Integer, String> index2variable = new HashMap<Integer, String>();

	/**
	 * Per-thread, so matches running on different threads do not overwrite each other's captures.
	 */
	protected ThreadLocal<HashMap<String, String>> variable2value = new ThreadLocal<HashMap<String, String>>()
	{
		protected HashMap<String, String> initialValue()
		{
			return new HashMap<String, String>();
		}
	};

	public PathMatcher(String pattern)
	{
		StringReader reader = new StringReader(pattern);
		StringWriter writer = new StringWriter();
		
		StringBuilder variable = new StringBuilder();
		
		int ch = 0;
		
		final int ST_NORMAL = 0;
		final int ST_VARIABLE = 1;
		
		int status = ST_NORMAL;
		
		try
		{
			while(0 <= (ch = reader.read()))
			{
				switch (status)
				{
				case ST_NORMAL:
					if ('{' == ch)
					{
						status = ST_VARIABLE;
					}
					else
					{
						writer.write(ch);
					}
					break;
				case ST_VARIABLE:
					if ('}' == ch)
					{
						status = ST_NORMAL;
						
						final int index = writer.toString().length();
						
						writer.write('*');
						
						index2variable.put(index, variable.toString().trim());
						
						variable.delete(0, variable.length());
					}
					else
					{
						variable.append((char)ch);
					}
					break;
				default:
					break;
				}
			}
		}
		catch (IOException e)
		{
		}
		
		this.pattern = writer.toString();
		this.patternChars = this.pattern.toCharArray();
		
		logger.debug("Pattern: {0}", this.pattern);
	}

	public boolean accept(String path)
	{
		// Drops the previous captures; the ThreadLocal creates a fresh empty map on the next get.
		variable2value.remove();

		final boolean bMatch = accept(patternChars, 0, path.toCharArray(), 0, "");
		
		if (bMatch)
		{
			logger.info("{0} matches {1}", pattern, path);
		}
		else
		{
			logger.debug("{0} does not match {1}", pattern, path);
		}

		return bMatch;
	}

	public boolean accept(final char[] pattern, int patternIndex, final char[] path, int pathIndex, String vBuffer)
	{
		while (patternIndex < pattern.length)
		{
			if ('?' == pattern[patternIndex])
			{
				if (path.length <= pathIndex)
				{
					return false;
				}

				pathIndex++;
				patternIndex++;
			}
			else if ('*' == pattern[patternIndex])
			{
				if (accept(pattern, patternIndex + 1, path, pathIndex, vBuffer))
				{
					final String variable = index2variable.get(patternIndex);

					variable2value.get().put(variable, vBuffer);
					
					return true;
				}

				if ((pathIndex < path.length) && accept(pattern, patternIndex, path, pathIndex + 1,
						vBuffer + path[pathIndex]))
				{
					return true;
				}

				return false;
			}
			else
			{
				// A literal resets the buffer, so a later * starts capturing from empty.
				vBuffer = "";

				if (path.length <= pathIndex)
				{
					return false;
				}

				if (pattern[patternIndex++] != path[pathIndex++])
				{
					return false;
				}
			}
		}

		// The match succeeds only if the whole path was consumed.
		return path.length <= pathIndex;
	}

	public Map<String, String> getParameters()
	{
		return variable2value.get();
	}

	public String getParameter(String key)
	{
		String val = variable2value.get().get(key);
		
		if (null == val)
		{
			logger.debug("Key: {0}, Parameter: {1}", key, variable2value);
		}
		
		return val;
	}

	@Override
	public String toString()
	{
		return pattern;
	}

}
