package oracle.apmaas.common.utility.trace;

import java.util.logging.Level;

/**
 * Logger handed to common code; debug, info, warning and error map onto the provider's levels.
 */
public interface ICommonLogger {
	boolean isLoggable(Level level);
	void debug(String message);
	void debug(String message, Throwable tt);
	void info(String message);
	void warning(String message);
	void warning(String message, Throwable tt);
	void error(String message);
	void error(String message, Throwable tt);
}
