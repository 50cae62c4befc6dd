package oracle.apmaas.common.utility.trace;

/**
 * Entry point for loggers in common code: they come from the registered provider, so common code
 * logs into the logs of whoever registered it.
 */
public class CommonLogger {

	private static volatile ICommonLoggerProvider s_provider = null;

	public static void registerLoggerProvider(ICommonLoggerProvider provider) {
		s_provider = provider;
	}

	/**
	 * Null while no provider is registered.
	 */
	public static ICommonLogger getLogger(String name) {
		ICommonLoggerProvider provider = s_provider;
		return (provider == null ? null : provider.getCommonLogger(name));
	}
}
