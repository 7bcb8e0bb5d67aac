/*
 * Builds a Router over a fresh WebContext filled with the annotated methods of the given
 * controllers; no interceptors are added.
 */
package mineno.vertx;

import mineno.util.Logger;

public class RouterFactory
{
	protected final Logger logger = Logger.getLogger(getClass());
	
	protected final PathMatcherFactory factory = new PathMatcherFactory();
	
	public Router create(Object... controllers)
	{
		WebContext context = new WebContext();

		WebContextResolver resolver = new WebContextResolver();

		resolver.register(context, controllers);
		
		Router router = new Router(context);

		return router;
	}
}
