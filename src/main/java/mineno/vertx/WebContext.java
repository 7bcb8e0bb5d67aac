/*
 * Holds the registered HTTP and WebSocket mappings and returns the first one whose matcher accepts
 * a path. HTTP mappings are kept per upper-cased method name, and mappings registered under "*"
 * are tried only when no method-specific mapping matches. A lookup also leaves the accepting
 * matcher holding the path's captured values for the current thread.
 */
package mineno.vertx;

import mineno.util.CollectionMap;
import mineno.util.Logger;

import java.util.ArrayList;
import java.util.Collection;

import org.vertx.java.core.http.HttpServerRequest;
import org.vertx.java.core.http.ServerWebSocket;

public class WebContext implements Mapper
{
	protected final Logger logger = Logger.getLogger(getClass());
	
	protected final CollectionMap<String, Mapping> methods = new CollectionMap<String, Mapping>();

	protected final Collection<Mapping> allMethods =  new ArrayList<Mapping>();
	
	protected final Collection<Mapping> wsMappings = new ArrayList<Mapping>();
	
	@Override
	public void addHttpMapping(String method, Mapping mapping)
	{
		// Upper-casing on both add and lookup makes "get" and "GET" the same key.
		if ("*".equals(method))
		{
			allMethods.add(mapping);
		}
		else
		{
			methods.put(method.toUpperCase(), mapping);
		}
		
		logger.info("{0} added", mapping);
	}
	
	public void removeHttpMapping(String method, Mapping mapping)
	{
		if ("*".equals(method))
		{
			allMethods.remove(mapping);
		}
		else
		{
			methods.remove(method.toUpperCase(), mapping);
		}
	}
	
	@Override
	public void addWebSocketMapping(Mapping mapping)
	{
		wsMappings.add(mapping);
		
		logger.info("{0} added", mapping);
	}
	
	public void removeWebSocketMapping(Mapping mapping)
	{
		wsMappings.remove(mapping);
	}

	@Override
	public Mapping map(HttpServerRequest request)
	{
		final String method = request.method();
		
		final Collection<Mapping> mappings = methods.get(method.toUpperCase());
		
		Mapping ret = null;
		
		if (null != (ret = map(request, mappings)))
		{
			return ret;
		}
		else
		{
			return map(request, allMethods);
		}
	}
	
	protected Mapping map(HttpServerRequest request, Collection<Mapping> mappings)
	{
		logger.trace("Request: {0}, Mappings: {1}", request, mappings);
		
		// A method with no mappings yields null, so the "*" fallback is tried next.
		if (null == mappings)
		{
			return null;
		}

		final String path = request.path();
		
		logger.debug("Path: {0}", path);
		
		for (Mapping mapping : mappings)
		{
			if (null == mapping)
			{
				continue;
			}
			
			PathMatcher pathMatcher = mapping.getMatcher();
			
			logger.trace("Mapping: {0}", mapping);
			
			// accept runs on each candidate in turn, and the search stops at the first match, so
			// the matched matcher keeps its captures for argument building.
			if (pathMatcher.accept(path))
			{
				logger.info("{0} accept {1}", mapping, path);
				
				return mapping;
			}
		}
		
		return null;
	}

	@Override
	public Mapping map(ServerWebSocket ws)
	{
		final String path = ws.path();
		
		logger.debug("Path: {0}", path);
		
		// WebSocket mappings are not split by method; the first match in registration order wins.
		for (Mapping mapping : wsMappings)
		{
			Matcher<String> pathMatcher = mapping.getMatcher();
			
			logger.trace("Path matcher: {0}", pathMatcher);
			
			if (pathMatcher.accept(path))
			{
				return mapping;
			}
		}
		
		return null;
	}
}
