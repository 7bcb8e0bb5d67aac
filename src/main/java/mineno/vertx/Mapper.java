/*
 * Registry contract: add HTTP mappings per method name and WebSocket mappings, then find the
 * mapping for a request or socket.
 */
package mineno.vertx;

import org.vertx.java.core.http.HttpServerRequest;
import org.vertx.java.core.http.ServerWebSocket;

public interface Mapper
{
	void addHttpMapping(String method, Mapping mapping);
	
	void addWebSocketMapping(Mapping mapping);
	
	Mapping map(HttpServerRequest request);
	
	Mapping map(ServerWebSocket ws);
}
