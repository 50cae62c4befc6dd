package oracle.apmaas.agent.instrumentation.util;

import oracle.apmaas.agent.instrumentation.GlobalDefinitions;

public class PropertiesUtil {

	/**
	 * True inside Tomcat, which sets catalina.home and catalina.base.
	 */
	public static final boolean isTomcat = GlobalDefinitions.getProperty("catalina.home") != null
			|| GlobalDefinitions.getProperty("catalina.base") != null;
}
