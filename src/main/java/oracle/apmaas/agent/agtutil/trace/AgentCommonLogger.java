/*
 * Hands out one shared ICommonLogger per name, each forwarding to the java.util.logging Logger
 * from Trace.getLogger. Names are first prefixed into the agent namespace, and wrappers are cached
 * in a static map.
 */
package oracle.apmaas.agent.agtutil.trace;

import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.apmaas.agent.instrumentation.DirectoryLocation;
import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.common.utility.trace.CommonLoggerBase;
import oracle.apmaas.common.utility.trace.ICommonLogger;
import oracle.apmaas.common.utility.trace.ICommonLoggerProvider;

/**
 * Description: Provides common loggers backed by the agent trace loggers.
 *
 */
public class AgentCommonLogger implements ICommonLoggerProvider 
{
	/**
	 * Shared by every provider instance. Entries are only added, never removed, so a wrapper lives
	 * as long as the class.
	 */
	private static ConcurrentHashMap<String, ICommonLogger> s_loggers = new ConcurrentHashMap<String, ICommonLogger>();

	public String getLogDirectory()
	{
		return DirectoryLocation.getAgentLogDirectory();
	}

	public ICommonLogger getCommonLogger(String name)
	{
		// The test has no trailing dot, so any name already starting with those letters is kept as
		// is. For example, "foo" becomes "oracle.apmaas.foo".
		if (!name.startsWith("oracle.apmaas")) {
		    name = "oracle.apmaas."+name;
		}
		ICommonLogger cl = s_loggers.get(name);
		if (cl == null) {
		    CommonLogger logger = new CommonLogger(name);
		    // Two threads may both build a wrapper; putIfAbsent keeps the first, and the re-read
		    // returns it, so every caller for a name gets the same instance.
		    s_loggers.putIfAbsent(name, logger);
		    cl = s_loggers.get(name);
		}
		return cl;

	}
	
	static class CommonLogger extends CommonLoggerBase
	{

	    CommonLogger(String name) {
		m_logger = Trace.getLogger(name);
	    }

	    /**
	     * Levels map as debug to FINE, info to INFO, warning to WARNING and error to SEVERE.
	     */
	    public boolean isLoggable(Level level) {
		return m_logger.isLoggable(level);
	    }

	    public void debug(String message) {
		m_logger.log(Level.FINE, message);
	    }

	    public void debug(String message, Throwable tt) {
		m_logger.log(Level.FINE, message, tt);
	    }
	    

	    public void info(String message) {
		m_logger.log(Level.INFO, message);
	    }

	    public void warning(String message) {
		m_logger.log(Level.WARNING, message);
	    }

	    public void warning(String message, Throwable tt) {
		m_logger.log(Level.WARNING, message, tt);
	    }

	    public void error(String message) {
		m_logger.log(Level.SEVERE, message);
	    }

	    public void error(String message, Throwable tt) {
		m_logger.log(Level.SEVERE, message, tt);
	    }

	    private Logger m_logger;

	}
}
