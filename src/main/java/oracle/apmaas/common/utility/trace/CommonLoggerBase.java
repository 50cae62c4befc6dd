package oracle.apmaas.common.utility.trace;

/**
 * Base of the loggers that an ICommonLoggerProvider hands out.
 */
public abstract class CommonLoggerBase implements ICommonLogger {
}
