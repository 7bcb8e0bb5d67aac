/*
 * Specifies PathMatcher by example. Braces name a segment and capture it, and spaces around the
 * name are ignored. A failed match leaves no captured value. '*' spans any run of characters,
 * slashes and the empty run included, and '?' stands for exactly one character.
 */
package mineno.vertx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PathMatcherTest
{
	@Test
	public void variablesTakeTheMatchedSegments()
	{
		PathMatcher matcher = new PathMatcher("/users/{user}/posts/{ post }");

		assertTrue(matcher.accept("/users/kim/posts/42"));
		assertEquals("kim", matcher.getParameter("user"));
		assertEquals("42", matcher.getParameter("post"));

		assertFalse(matcher.accept("/users/kim/comments/42"));
		assertEquals(null, matcher.getParameter("user"));
	}

	@Test
	public void wildcardsMatchAnyRunOrOneCharacter()
	{
		PathMatcher any = new PathMatcher("*.html");

		assertTrue(any.accept("/a/b/index.html"));
		assertTrue(any.accept(".html"));
		// The pattern is anchored at the end, so a shorter or a longer suffix fails.
		assertFalse(any.accept("/index.htm"));
		assertFalse(any.accept("/index.html.bak"));

		PathMatcher one = new PathMatcher("/v?/x");

		assertTrue(one.accept("/v1/x"));
		assertFalse(one.accept("/v/x"));
		assertFalse(one.accept("/v12/x"));
	}
}
