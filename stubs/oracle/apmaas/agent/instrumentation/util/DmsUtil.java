package oracle.apmaas.agent.instrumentation.util;

/**
 * Stand-in: the execution context id (ECID) lives in the DMS execution context of the application
 * server's middleware, which is not here, so there is never an active one.
 */
public class DmsUtil {

	public static String getActiveEcid() {
		return null;
	}
}
