/*
 * Binds one controller method to a path matcher and runs it for a matched HTTP request or
 * WebSocket. For HTTP, run builds the argument array from the request, the response, the matcher's
 * captured path variables, the method name and the body; invoke then calls the method reflectively
 * and writes a non-null result as text or JSON. Body arguments arrive asynchronously, so argument
 * building may hand the call to the request's end handler instead of returning an array. Named
 * path values come from the matcher's per-thread captures, so the matcher must have just accepted
 * this path on the same thread.
 */
package mineno.vertx;

import com.fasterxml.jackson.core.JsonProcessingException;

import mineno.util.CollectionUtils;
import mineno.util.Logger;
import mineno.util.StringUtils;
import mineno.util.TraceUtils;
import mineno.vertx.annotation.Body;
import mineno.vertx.annotation.Path;
import mineno.vertx.util.JsonUtils;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicInteger;

import org.vertx.java.core.Handler;
import org.vertx.java.core.buffer.Buffer;
import org.vertx.java.core.http.HttpServerRequest;
import org.vertx.java.core.http.HttpServerResponse;
import org.vertx.java.core.http.ServerWebSocket;

public class Mapping
{
	protected final Logger logger = Logger.getLogger(getClass());
	
	protected final PathMatcher matcher;
	
	protected final Method target;
	
	protected final Object instance;
	
	public Mapping(PathMatcher matcher, Method target, Object instance)
	{
		this.matcher = matcher;
		this.target = target;
		this.instance = instance;
	}

	public PathMatcher getMatcher()
	{
		return this.matcher;
	}

	public Method getTarget()
	{
		return this.target;
	}

	public Object[] getParameters(HttpServerRequest request, final Handler<Void> endHandler)
	{
		Annotation[][] parameterAnnotations = target.getParameterAnnotations();
		Class<?>[] types = target.getParameterTypes();
		
		// Number of parameters still unresolved; body parameters are filled later by the end handler
		final AtomicInteger nCount = new AtomicInteger(types.length);

		logger.debug("Types: {0}", CollectionUtils.toString(types));
		
		final Object[] parameters = new Object[types.length];
		
		for (int i=0,  n=types.length; i < n; i++)
		{
			// Copied into finals because the anonymous body handler runs later and needs this slot
			// and type.
			final int index = i;
			final Class<?> type = types[i];

			logger.trace("Type: {0}", type);
			
			final Annotation[] annotations = parameterAnnotations[i];
			
			if (HttpServerRequest.class.isAssignableFrom(type))
			{
				parameters[i] = request;
				
				nCount.decrementAndGet();
			}
			else if (HttpServerResponse.class.isAssignableFrom(type))
			{
				parameters[i] = request.response();
				
				nCount.decrementAndGet();
			}
			else
			{
				for (Annotation annotation : annotations)
				{
					if (annotation instanceof Path)
					{
						Path path = (Path)annotation;
						
						String value = null;
						
						// An empty Path value passes the whole request path; otherwise it passes
						// the variable captured under that name by the matcher's last accept, or
						// null if there is none.
						if (StringUtils.isEmpty(path.value()))
						{
							value = request.path();
						}
						else
						{
							value = matcher.getParameter(path.value().trim());
						}
						
						logger.trace("Path value: {0}", value);
						
						if (String.class.equals(type))
						{
							parameters[i] = value;
						}
						else if (Integer.class.equals(type) || int.class.equals(type))
						{
							// A parse failure throws out of run, and Router answers it with status
							// 500; with Path on any other type, the slot stays null.
							parameters[i] = Integer.parseInt(value);
						}
						else if (Long.class.equals(type) || long.class.equals(type))
						{
							parameters[i] = Long.parseLong(value);
						}
						else if (Float.class.equals(type) || float.class.equals(type))
						{
							parameters[i] = Float.parseFloat(value);
						}
						else if (Double.class.equals(type) || double.class.equals(type))
						{
							parameters[i] = Double.parseDouble(value);
						}
						
						nCount.decrementAndGet();
					}
					else if (annotation instanceof Body)
					{
						// Collects every chunk so the body is decoded once, when the request ends.
						final Buffer buffer = new Buffer(0);
						
						request.dataHandler(new Handler<Buffer>() {
							@Override
							public void handle(Buffer b)
							{
								buffer.appendBuffer(b);
							}});
						
						request.endHandler(new Handler<Void>() {
							@Override
							public void handle(Void arg0)
							{
								String body = buffer.getString(0, buffer.length());
								
								logger.debug("Body: {0}", body);

								try
								{
									if (String.class.equals(type))
									{
										parameters[index] = body;
									}
									else
									{
										parameters[index] = JsonUtils.parse(body, type);
									}
									
									// Only the last outstanding argument triggers the call, so the
									// method runs once with a complete array.
									if (0 == nCount.decrementAndGet())
									{
										invoke(request, parameters);
									}
								}
								catch (Throwable e)
								{
									logger.info("Exception:", e);
									
									// Failures in parsing or in the call are answered here,
									// because Router's try block returned long before this handler
									// runs.
									request.response().setStatusCode(500);
									request.response().end(TraceUtils.toString(e));
								}
								
								// Called on both success and failure, so the interceptors' end
								// still runs.
								endHandler.handle(arg0);
							}});
					}
					else if (annotation instanceof mineno.vertx.annotation.Method)
					{
						parameters[i] = request.method();
						
						nCount.decrementAndGet();
					}
				}
			}
			
			logger.debug("{0} th parameter: {1}", i, parameters[i]);
		}
		
		return 0 == nCount.get() ? parameters : null;
	}
	
	/**
	 * WebSocket arguments resolve synchronously: the socket itself, or the socket's full path for
	 * a String parameter marked with Path; any other parameter stays null.
	 */
	public Object[] getParameters(ServerWebSocket request)
	{
		Annotation[][] parameterAnnotations = target.getParameterAnnotations();
		Class<?>[] types = target.getParameterTypes();
		
		logger.debug("Types: {0}", CollectionUtils.toString(types));
		
		final Object[] parameters = new Object[types.length];
		
		for (int i=0,  n=types.length; i < n; i++)
		{
			final Class<?> type = types[i];

			logger.trace("Type: {0}", type);
			
			final Annotation[] annotations = parameterAnnotations[i];
			
			if (ServerWebSocket.class.isAssignableFrom(type))
			{
				parameters[i] = request;
			}
			else if (String.class.equals(type))
			{
				for (Annotation annotation : annotations)
				{
					if (annotation instanceof Path)
					{
						parameters[i] = request.path();
					}
				}
			}
			
			logger.debug("{0} th parameter: {1}", i, parameters[i]);
		}
		
		return parameters;
	}
	
	/**
	 * A String result is sent unchanged; any other result is serialised to JSON by JsonUtils, and
	 * the response is then ended.
	 */
	public void handle(HttpServerRequest request, Object result) throws JsonProcessingException
	{
		logger.trace("Result: {0}", result);
		
		HttpServerResponse res = request.response();
		
		String jsonString = (result instanceof String) ?
			(String)result : JsonUtils.write(result);
		
		logger.debug("JSON:\n{0}", jsonString);
		
		res.end(jsonString);
	}
	
	@Override
	public String toString()
	{
		return matcher + ":" + target;
	}

	/**
	 * A request or response parameter means the target handles the response itself, so a null
	 * result leaves the response open; with neither, a null result ends the response with no body.
	 * Any non-null result is written by handle.
	 */
	public void invoke(HttpServerRequest request, Object[] parameters) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, JsonProcessingException
	{
		Object result = target.invoke(instance, parameters);

		boolean noResponse = true;
		
		for (Object parameter : parameters)
		{
			if ((parameter instanceof HttpServerRequest) || (parameter instanceof HttpServerResponse))
			{
				noResponse = false;
			}
		}
		
		if (null == result)
		{
			logger.debug("No result");
			
			if (noResponse)
			{
				request.response().end();
			}
		}
		else
		{
			handle(request, result);
		}
	}
	
	public void run(HttpServerRequest request, Handler<Void> endHandler) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, JsonProcessingException
	{
		Object[] parameters = getParameters(request, endHandler);
		
		// A null array means a body is still arriving and the call will be made from its end
		// handler, so nothing more happens here.
		if (null == parameters)
		{
			return;
		}
		
		logger.debug("Parameters: {0}", CollectionUtils.toString(parameters));

		invoke(request, parameters);
	}

	public void run(ServerWebSocket request) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException
	{
		Object[] parameters = getParameters(request);
		
		logger.debug("Parameters: {0}", CollectionUtils.toString(parameters));
		
		// The result is only logged; nothing is written back to the socket here.
		Object result = target.invoke(instance, parameters);
		
		logger.debug("Result: {0}", result);
	}
}
