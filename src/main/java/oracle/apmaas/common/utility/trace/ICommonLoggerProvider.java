package oracle.apmaas.common.utility.trace;

/**
 * Supplies the loggers of common code; the agent registers one with CommonLogger.
 */
public interface ICommonLoggerProvider {
	ICommonLogger getCommonLogger(String name);
	String getLogDirectory();
}
