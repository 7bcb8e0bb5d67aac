/*
 * Boots one WebServer with a Router built from ItemController plus an interceptor, then drives it
 * over HTTP and WebSocket. The tests pin down how routes are matched, how path, method and body
 * parameters are bound, how return values become responses, and how exceptions and unmapped paths
 * are answered. All tests share the server and the single controller instance, so queued results
 * carry across tests; events is cleared before it is checked. Plugin routes are registered at
 * runtime through WebContextResolver and must stop answering once unregistered.
 */
package mineno.vertx;

import static mineno.vertx.TestClient.get;
import static mineno.vertx.TestClient.next;
import static mineno.vertx.TestClient.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import mineno.vertx.annotation.Body;
import mineno.vertx.annotation.Method;
import mineno.vertx.annotation.Path;
import mineno.vertx.annotation.Route;
import mineno.vertx.annotation.WebSocket;
import mineno.vertx.daemon.WebServer;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.vertx.java.core.http.HttpServerRequest;
import org.vertx.java.core.http.HttpServerResponse;
import org.vertx.java.core.http.ServerWebSocket;

public class RouterTest
{
	public static class Item
	{
		public int id;
		public String name;
	}

	public static class ItemController
	{
		final BlockingQueue<String> deleted = new LinkedBlockingQueue<String>();

		/**
		 * A returned bean comes back as pretty-printed JSON, and the path segment "7" is bound to
		 * the int parameter.
		 */
		@Route("GET /items/{id}")
		public Item item(@Path("id") int id)
		{
			Item item = new Item();
			item.id = id;
			item.name = "item" + id;
			return item;
		}

		@Route("GET /names/{name}")
		public String name(@Path("name") String name)
		{
			return "name:" + name;
		}

		/**
		 * A void method that is not given the response still yields status 200 with an empty body;
		 * the id is queued so the test can confirm the call happened.
		 */
		@Route("DELETE /items/{id}")
		public void delete(@Path("id") String id)
		{
			deleted.add(id);
		}

		@Route("* /any")
		public String any(@Method String method)
		{
			return method;
		}

		/**
		 * Given the raw request and response, the method must end the response itself.
		 */
		@Route("GET /raw")
		public void raw(HttpServerRequest request, HttpServerResponse response)
		{
			response.end("raw:" + request.path());
		}

		/**
		 * ';' lists two paths for one method, so both /a and /b answer "ab".
		 */
		@Route("GET /a;/b")
		public String ab()
		{
			return "ab";
		}

		/**
		 * The thrown exception must come back as a 500 whose body contains the stack trace.
		 */
		@Route("GET /fail")
		public void fail()
		{
			throw new IllegalStateException("boom");
		}

		@Route("POST /items")
		public Item create(@Body Item item)
		{
			item.id++;
			return item;
		}

		@Route("POST /text")
		public String text(@Body String body)
		{
			return "text:" + body;
		}

		@WebSocket("/ws/*")
		public void ws(ServerWebSocket ws, @Path String path)
		{
			ws.writeTextFrame("path:" + path);
		}
	}

	public static class PluginController
	{
		@Route("GET /plugin")
		public String plugin()
		{
			return "plugin";
		}
	}

	static final ItemController controller = new ItemController();

	/**
	 * Filled by the interceptor on the server's threads and drained by the tests through next.
	 */
	static final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

	static int port;

	@BeforeClass
	public static void boot() throws Exception
	{
		Router router = new RouterFactory().create(controller);
		// start receives the request and end follows it; the tests expect one of each per request,
		// for a GET with no body and a POST with one alike.
		router.addInterceptor(new Interceptor()
		{
			public void start(HttpServerRequest req)
			{
				events.add("start " + req.path());
			}

			public void end()
			{
				events.add("end");
			}
		});
		port = TestClient.boot(new WebServer(), router);
	}

	@Test
	public void routesFillParametersAndAnswer() throws Exception
	{
		assertEquals("{\n  \"id\" : 7,\n  \"name\" : \"item7\"\n}", get(port, "/items/7"));
		assertEquals("name:bob", get(port, "/names/bob"));
		assertEquals("raw:/raw", get(port, "/raw"));
		assertEquals("ab", get(port, "/a"));
		assertEquals("ab", get(port, "/b"));
		assertEquals("PUT", send(port, "PUT", "/any", "")[2]);
		assertEquals("GET", get(port, "/any"));

		String[] deleted = send(port, "DELETE", "/items/9", null);
		assertEquals("200", deleted[0]);
		assertEquals("", deleted[2]);
		assertEquals("9", next(controller.deleted));
	}

	@Test
	public void unknownPathIs404AndThrowingRouteIs500() throws Exception
	{
		assertEquals("404", send(port, "GET", "/nothing", null)[0]);
		// A path that is mapped only for another verb answers 404.
		assertEquals("404", send(port, "POST", "/names/bob", "")[0]);

		String[] failed = send(port, "GET", "/fail", null);
		assertEquals("500", failed[0]);
		assertTrue(failed[2], failed[2].contains("IllegalStateException: boom"));
	}

	@Test
	public void bodyIsParsedIntoBeanOrString() throws Exception
	{
		// The handler adds 1 to the id, so posting id 1 returns id 2.
		assertEquals("{\n  \"id\" : 2,\n  \"name\" : \"x\"\n}", send(port, "POST", "/items", "{\"id\":1,\"name\":\"x\"}")[2]);
		assertEquals("text:{not json", send(port, "POST", "/text", "{not json")[2]);

		String[] malformed = send(port, "POST", "/items", "{not json");
		assertEquals("500", malformed[0]);
		assertTrue(malformed[2], malformed[2].contains("JsonParseException"));
	}

	@Test
	public void webSocketReachesMappedMethodOrIsRejected() throws Exception
	{
		BlockingQueue<String> mapped = TestClient.websocket(port, "/ws/chat", null);
		assertEquals("open", next(mapped));
		assertEquals("path:/ws/chat", next(mapped));

		// TestClient queues "rejected" when the handshake to an unmapped path fails.
		assertEquals("rejected", next(TestClient.websocket(port, "/unmapped", null)));
	}

	@Test
	public void interceptorsRunAroundRequest() throws Exception
	{
		events.clear();
		get(port, "/names/x");
		assertEquals("start /names/x", next(events));
		assertEquals("end", next(events));

		send(port, "POST", "/text", "x");
		assertEquals("start /text", next(events));
		assertEquals("end", next(events));
	}

	@Test
	public void pluginRoutesAnswerUntilUnregistered() throws Exception
	{
		PluginController plugin = new PluginController();
		WebContextResolver resolver = new WebContextResolver();

		// The already running server answers the plugin's route once it is registered, without a
		// new router, and answers 404 after it is unregistered.
		resolver.register(PluginContext.getInstance(), plugin);
		assertEquals("plugin", get(port, "/plugin"));

		resolver.unregister(PluginContext.getInstance(), plugin);
		assertEquals("404", send(port, "GET", "/plugin", null)[0]);
	}
}
