/*
 * Runs with the agent jar attached, so premain has already started the collector with the default
 * config and registered the internal listeners. The test checks the running state and the default
 * engine list. It then enables the out-of-band and Sender identities through a new config and
 * expects them to become active without any register call here. Finally it calls agentmain and
 * expects the agentmain flag to be set, with the collector still running.
 */
package oracle.apmaas.agent.instrumentation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import oracle.apmaas.agent.agtutil.metric.collector.MetricCollector;
import oracle.apmaas.agent.agtutil.metric.collector.MetricConfig;
import oracle.apmaas.agent.agtutil.metric.collector.MetricNames;
import oracle.apmaas.agent.agtutil.metric.collector.MetricUtils;

/**
 * Runs with the agent jar attached (-javaagent), so the JVM has called premain, in the surefire run
 * where no other test changes the collector.
 */
class AgentTest {

	static final String OUT_OF_BAND = MetricNames.Internal.OutOfBandThread.getIdentity();
	static final String SENDER = MetricNames.Internal.Sender.getIdentity();

	@Test
	void premainStartsTheCollectorWithTheInternalListeners() {
		assertNotNull(Agent.getInstSingleton());
		assertTrue(MetricUtils.ObjectHelper.getSize(new Object()) > 0);

		MetricCollector collector = MetricCollector.getSingleton();
		assertTrue(collector.isRunning());
		assertEquals(MetricConfig.getDefaultConfig().enableEngineReport, collector.getConfig().enableEngineReport);
		// Under the default config the out-of-band identity is not active, even though its
		// listener is registered.
		assertFalse(collector.isActive(OUT_OF_BAND));

		MetricConfig config = MetricConfig.getEmptyConfig();
		config.enableJson = true;
		config.enableJsonReport.add(OUT_OF_BAND);
		config.enableJsonReport.add(SENDER);
		collector.startup(config);
		// The identities become active without being registered here, which shows that premain
		// registered their listeners.
		assertTrue(collector.isActive(OUT_OF_BAND));
		assertTrue(collector.isActive(SENDER));

		assertFalse(GlobalDefinitions.isAgentmain());
		// A null argument string is passed, and the call must leave the collector running.
		Agent.agentmain(null, Agent.getInstSingleton());
		assertTrue(GlobalDefinitions.isAgentmain());
		assertTrue(collector.isRunning());
	}
}
