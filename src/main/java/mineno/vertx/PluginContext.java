/*
 * Holds one shared static WebContext, which Router consults when its own context has no mapping.
 */
package mineno.vertx;

public class PluginContext
{
	protected static WebContext context = new WebContext();
	
	public static WebContext getInstance()
	{
		return context;
	}
}
