/*
 * Scans controller objects for public methods annotated with Route or WebSocket, creates one
 * Mapping per path and adds it to a WebContext. Each added mapping is also recorded in history
 * under the pair of context and controller, so unregister can later remove exactly those mappings.
 */
package mineno.vertx;

import mineno.util.CollectionMap;
import mineno.util.CollectionUtils;
import mineno.util.Logger;
import mineno.util.StringUtils;
import mineno.vertx.annotation.Route;
import mineno.vertx.annotation.WebSocket;

import java.lang.reflect.Method;
import java.util.Collection;

public class WebContextResolver
{
	protected final Logger logger = Logger.getLogger(getClass());
	
	protected final PathMatcherFactory factory = new PathMatcherFactory();
	
	/**
	 * Value key over any number of objects: the hash is the sum of the keys' hashes, and equality
	 * compares the keys position by position.
	 */
	class Pair
	{
		Object[] keys;
		
		public Pair(Object... keys)
		{
			this.keys = keys;
		}
		
		@Override
		public int hashCode()
		{
			int hash = 0;
			
			for (int i=0, n=keys.length; i<n; i++)
			{
				hash += keys[i].hashCode();
			}
			
			return hash;
		}
		
		@Override
		public boolean equals(Object obj)
		{
			if (!(obj instanceof Pair))
			{
				return false;
			}
			
			final Pair other = (Pair)obj;
			
			for (int i=0, n=keys.length; i<n; i++)
			{
				if (!keys[i].equals(other.keys[i]))
				{
					return false;
				}
			}
			
			return true;
		}
	}
	
	/**
	 * Maps each (context, controller) pair to one-key pairs holding a WebSocket mapping, or to
	 * two-key pairs holding an HTTP mapping and its method name; unregister tells them apart by
	 * length.
	 */
	protected final CollectionMap<Pair, Pair> history = new CollectionMap<Pair, Pair>();

	public void register(WebContext context, Object... controllers)
	{
		for (Object controller : controllers)
		{
			Class<?> controllerClass = controller.getClass();
	
			// getMethods returns public methods, including inherited ones, so only public methods
			// can become routes.
			Method[] methods = controllerClass.getMethods();
			
			for (Method m : methods)
			{
				logger.trace("Method: {0}", m);
				
				processRoute(context, controller, m);
				
				processWebSocket(context, controller, m);
			}
		}
	}
	
	public void unregister(WebContext context, Object... controllers)
	{
		for (Object controller : controllers)
		{
			Collection<Pair> pairs = history.get(new Pair(context, controller));
			
			if (null != pairs)
			{
				for (Pair pair : pairs)
				{
					if (1 == pair.keys.length)
					{
						context.removeWebSocketMapping((Mapping)pair.keys[0]);
					}
					else if (2 == pair.keys.length)
					{
						context.removeHttpMapping((String)pair.keys[1], (Mapping)pair.keys[0]);
					}
				}
			}
		}
	}
	
	protected void processWebSocket(WebContext context, Object controller, Method m)
	{
		WebSocket ws = m.getAnnotation(WebSocket.class);

		logger.trace("WebSocket Annotation: {0}", ws);
		
		if (null == ws)
		{
			return;
		}			
		
		String path = ws.value();
		
		PathMatcher pathMatcher = factory.create(path);
		
		Mapping mapping = new Mapping(pathMatcher, m, controller);
		
		context.addWebSocketMapping(mapping);
		
		history.put(new Pair(context, controller), new Pair(mapping));
	}
	
	/**
	 * Each Route value has the form "METHOD paths", split on a space, with several paths separated
	 * by ";". Example: "GET /a;/b" adds two GET mappings for this method, one for "/a" and one for
	 * "/b".
	 */
	protected void processRoute(WebContext context, Object controller, Method method)
	{
		Route route = method.getAnnotation(Route.class);
		
		if (null == route)
		{
			return;
		}
		
		String[] definitions = route.value();

		logger.debug("Definitions: {0}", CollectionUtils.toString(definitions));

		for (String definition : definitions)
		{
			String[] methodAndPath = StringUtils.split(definition, " ");

			String pathString = methodAndPath[1];

			String[] pathes = pathString.split(";");

			for (String path : pathes)
			{
				PathMatcher pathMatcher = factory.create(path);

				Mapping mapping = new Mapping(pathMatcher, method, controller);

				String methodName = methodAndPath[0];

				logger.debug("Method: {0},  Path: {1}", methodName, path);

				context.addHttpMapping(methodName, mapping);
				
				// Recorded under the same pair as WebSocket mappings, so unregister removes both
				// kinds for a controller.
				history.put(new Pair(context, controller), new Pair(mapping, methodName));
			}
		}
	}
}
