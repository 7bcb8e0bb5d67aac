/*
 * Creates PathMatcher instances from pattern strings.
 */
package mineno.vertx;

public class PathMatcherFactory
{
	public PathMatcher create(String pattern)
	{
		return new PathMatcher(pattern);
	}
}
