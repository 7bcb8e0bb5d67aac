/*
 * Starts a web server on port args[0] that routes the annotated methods of a sample controller and
 * serves pages from folder args[1] with a LiveReload web socket. It then blocks the main thread
 * for good.
 */
package mineno.vertx.example;

import mineno.vertx.Mapping;
import mineno.vertx.Router;
import mineno.vertx.RouterFactory;
import mineno.vertx.annotation.Body;
import mineno.vertx.annotation.Path;
import mineno.vertx.annotation.Route;
import mineno.vertx.daemon.WebServer;
import mineno.vertx.livereload.StaticResourceController;

import java.util.Collections;
import java.util.Map;

/**
 * Serves a small controller and a folder's pages with live reload: Example PORT FOLDER
 */
public class Example
{
	public static class HelloController
	{
		@Route("GET /hello/{name}")
		public Map<String, String> hello(@Path("name") String name)
		{
			return Collections.singletonMap("message", "Hello, " + name);
		}

		@Route("POST /echo")
		public Map<?, ?> echo(@Body Map<?, ?> body)
		{
			return body;
		}
	}

	public static void main(String[] args) throws InterruptedException
	{
		WebServer server = new WebServer();

		Router router = new RouterFactory().create(new HelloController());

		StaticResourceController controller = new StaticResourceController(server.getVertx(), args[1]);

		// Each pattern becomes a GET mapping on the router's web context.
		for (Mapping mapping : controller.createMapping("*.html", "/livereload.js", "/js/*", "/css/*", "/img/*"))
		{
			router.getWebContext().addHttpMapping("GET", mapping);
		}

		router.getWebContext().addWebSocketMapping(controller.getWebSocketMapping());

		server.setPort(Integer.parseInt(args[0]));
		server.setRouter(router);
		server.boot();

		// A thread joining itself never returns, so main stays alive after boot.
		Thread.currentThread().join();
	}
}
