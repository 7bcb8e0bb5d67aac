/*
 * Connects a WebContext to a vert.x HTTP server; activate installs one handler for requests and
 * one for WebSockets. For each request, every interceptor's start runs, then the request is looked
 * up first in this router's context and then in the shared PluginContext. The request gets 404
 * when neither maps it, or 500 with the stack trace when lookup or the call throws. The
 * interceptors' end runs through the end handler once the request finishes.
 */
package mineno.vertx;

import mineno.util.Logger;
import mineno.util.TraceUtils;

import java.util.ArrayList;
import java.util.Arrays;

import org.vertx.java.core.Handler;
import org.vertx.java.core.http.HttpServer;
import org.vertx.java.core.http.HttpServerRequest;
import org.vertx.java.core.http.ServerWebSocket;

public class Router
{
	protected final Logger logger = Logger.getLogger(getClass());

	protected final WebContext context;
	
	protected final ArrayList<Interceptor> interceptors = new ArrayList<Interceptor>();
	
	public Router(WebContext context)
	{
		this.context = context;
	}
	
	public WebContext getWebContext()
	{
		return context;
	}
	
	protected Handler<Void> httpEndHandler = new Handler<Void>() {
		@Override
		public void handle(Void arg)
		{
			for (Interceptor interceptor : interceptors)
			{
				interceptor.end();
			}
		}};
	
	protected Handler<HttpServerRequest> httpStartHandler = new Handler<HttpServerRequest>() {
		public void handle(final HttpServerRequest httpRequest)
		{
			// Registered before dispatch; a Body argument replaces this handler, which is why
			// Mapping receives it and calls it itself.
			httpRequest.endHandler(httpEndHandler);
			
			for (Interceptor interceptor : interceptors)
			{
				interceptor.start(httpRequest);
			}

			try
			{
				final Mapping mapping = context.map(httpRequest);
				
				if (null != mapping)
				{
					mapping.run(httpRequest, httpEndHandler);
					return;
				}
				else
				{
					final Mapping m = PluginContext.getInstance().map(httpRequest);
				
					if (null != m)
					{
						logger.info("{0}[{1}] => {2}", httpRequest.path(), httpRequest.method(), m);
						
						m.run(httpRequest, httpEndHandler);
						
						return;
					}
				}
				
				httpRequest.response().setStatusCode(404);
				httpRequest.response().end();
				
				logger.info("{0}[{1}] Not found", httpRequest.path(), httpRequest.method());
			}
			catch (Throwable e)
			{
				logger.info("Exception:", e);
				
				httpRequest.response().setStatusCode(500);
				httpRequest.response().end(TraceUtils.toString(e));
			}
		}
	};
	
	/**
	 * WebSockets follow the same lookup order and are rejected when nothing maps them or when the
	 * call throws.
	 */
	protected Handler<ServerWebSocket> wsHandler = new Handler<ServerWebSocket>() {
		@Override
		public void handle(final ServerWebSocket ws)
		{
			logger.trace("WebSocket: {0}", ws);
			
			ws.closeHandler(new Handler<Void>() {
				@Override
				public void handle(Void arg0)
				{
					logger.info("WebSocket이 종료되었습니다: {0}", ws);
				}});
			
			try
			{
				final Mapping mapping = context.map(ws);
				
				if (null != mapping)
				{
					mapping.run(ws);
					
					logger.info("WebSocket이 연결되었습니다: {0}", ws);
				}
				else
				{
					final Mapping m = PluginContext.getInstance().map(ws);
				
					if (null != m)
					{
						m.run(ws);
					}
					else
					{
						ws.reject();
						
						logger.warn("WebSocket 연결이 거부되었습니다: {0}", ws);
					}
				}
			}
			catch (Throwable e)
			{
				logger.info("Exception:", e);
				
				ws.reject();
			}
		}
	};

	public void activate(HttpServer server)
	{
		server.requestHandler(httpStartHandler);
		server.websocketHandler(wsHandler);
	}
	
	/**
	 * Interceptors run in the order they were added.
	 */
	public void addInterceptor(Interceptor... interceptors)
	{
		this.interceptors.addAll(Arrays.asList(interceptors));
	}
}
