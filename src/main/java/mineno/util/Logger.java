/*
 * Wraps a java.util.logging logger named after a class, so that trace, debug, info, warn and error
 * map to FINEST, FINE, INFO, WARNING and SEVERE. Each method forwards to log, which returns before
 * formatting when the level is disabled, and otherwise formats the pattern with MessageFormat.
 */
package mineno.util;

import java.text.MessageFormat;
import java.util.logging.Level;

public class Logger
{
	protected final java.util.logging.Logger logger;

	protected Logger(java.util.logging.Logger logger)
	{
		this.logger = logger;
	}

	public static Logger getLogger(Class<?> clazz)
	{
		return new Logger(java.util.logging.Logger.getLogger(clazz.getName()));
	}

	public void trace(String pattern, Object... args)
	{
		log(Level.FINEST, pattern, args);
	}

	public void debug(String pattern, Object... args)
	{
		log(Level.FINE, pattern, args);
	}

	public void info(String pattern, Object... args)
	{
		log(Level.INFO, pattern, args);
	}

	public void warn(String pattern, Object... args)
	{
		log(Level.WARNING, pattern, args);
	}

	public void error(String pattern, Object... args)
	{
		log(Level.SEVERE, pattern, args);
	}

	protected void log(Level level, String pattern, Object... args)
	{
		if (!logger.isLoggable(level))
		{
			return;
		}

		// A Throwable given last is logged with its stack trace
		Throwable thrown = null;

		// The Throwable stays in args as well, so a placeholder such as {1} can still print it.
		if (0 < args.length && args[args.length - 1] instanceof Throwable)
		{
			thrown = (Throwable)args[args.length - 1];
		}

		// The logger's name is passed as the source class, with no source method.
		logger.logp(level, logger.getName(), null, MessageFormat.format(pattern, args), thrown);
	}
}
