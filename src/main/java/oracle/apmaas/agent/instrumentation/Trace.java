/*
 * Hands out java.util.logging loggers by functional area. Both overloads end in the TraceImpl
 * singleton, and the enum turns a named area into its logger name.
 */
package oracle.apmaas.agent.instrumentation;

import java.util.logging.Logger;

import oracle.apmaas.agent.agtutil.trace.TraceImpl;

/**
 * Loggers of the agent, named under oracle.apmaas.agent.
 */
public class Trace {

	/**
	 * VITAL_SIGN is the only area; it resolves to the logger "vitalSign".
	 */
	public static enum FunctionalArea {
		VITAL_SIGN("vitalSign");

		private final String loggerName;

		FunctionalArea(String loggerName) {
			this.loggerName = loggerName;
		}

		public String getLoggerName() {
			return loggerName;
		}
	}

	public static Logger getLogger(FunctionalArea functionalArea) {
		return getLogger(functionalArea.getLoggerName());
	}

	public static Logger getLogger(String functionalArea) {
		return TraceImpl.getTrace().getLogger(functionalArea);
	}
}
