package oracle.apmaas.agent.instrumentation;

import oracle.apmaas.agent.instrumentation.simulator.IJVMContext;

/**
 * Agent-wide settings: system properties, how the agent was started, and the JVM context a
 * simulator hands in.
 */
public class GlobalDefinitions {

	private static volatile boolean s_agentmain = false;
	private static volatile IJVMContext s_simulatorJVMContext = null;

	public static String getProperty(String name) {
		return System.getProperty(name);
	}

	public static String getProperty(String name, String defaultValue) {
		return System.getProperty(name, defaultValue);
	}

	public static boolean getBoolean(String name, boolean defaultValue) {
		String value = getProperty(name);
		return (value == null ? defaultValue : Boolean.parseBoolean(value.trim()));
	}

	/**
	 * True when the agent was attached at runtime through Agent.agentmain.
	 */
	public static boolean isAgentmain() {
		return s_agentmain;
	}

	static void setAgentmain(boolean agentmain) {
		s_agentmain = agentmain;
	}

	/**
	 * Null unless a simulator runs several simulated JVMs in this one.
	 */
	public static IJVMContext getSimulatorJVMContext() {
		return s_simulatorJVMContext;
	}

	public static void setSimulatorJVMContext(IJVMContext jvmContext) {
		s_simulatorJVMContext = jvmContext;
	}
}
