/*
 * Hooks run when each HTTP request starts and again when it ends.
 */
package mineno.vertx;

import org.vertx.java.core.http.HttpServerRequest;

public interface Interceptor
{
	void start(HttpServerRequest req);
	void end();
}
