/*
 * Predicate that decides whether a context value, such as a path, is accepted.
 */
package mineno.vertx;

public interface Matcher<T>
{
	boolean accept(T context);
}
