package oracle.apmaas.agent.instrumentation;

import java.lang.instrument.Instrumentation;

import oracle.apmaas.agent.agtutil.metric.ObjectTracker;
import oracle.apmaas.agent.agtutil.metric.collector.MetricCollector;
import oracle.apmaas.agent.agtutil.metric.collector.MetricNames;
import oracle.apmaas.agent.agtutil.metric.collector.internal.OutOfBandThreadMetricListener;
import oracle.apmaas.agent.agtutil.metric.collector.internal.SenderMetricListener;
import oracle.apmaas.agent.agtutil.trace.TraceImpl;

/**
 * The agent's start: the JVM calls premain for -javaagent, and agentmain when the agent is attached
 * to a running JVM.
 */
public class Agent {

	private static volatile Instrumentation s_inst = null;

	public static void premain(String agentArgs, Instrumentation inst) {
		start(inst);
	}

	public static void agentmain(String agentArgs, Instrumentation inst) {
		GlobalDefinitions.setAgentmain(true);
		start(inst);
	}

	/**
	 * Null until the JVM has started the agent.
	 */
	public static Instrumentation getInstSingleton() {
		return s_inst;
	}

	private static void start(Instrumentation inst) {
		s_inst = inst;
		ObjectTracker.setInstrumentation(inst);

		// The internal listeners stay known while their identities are disabled, so a later
		// configuration that enables them reports them.
		MetricCollector collector = MetricCollector.getSingleton();
		collector.startup();
		collector.register(MetricNames.Internal.OutOfBandThread.getIdentity(), new OutOfBandThreadMetricListener());
		collector.register(MetricNames.Internal.Sender.getIdentity(), new SenderMetricListener());

		// The start is over: buffered logs go to their files, then ROOT stops logging to the
		// startup handler, which setFileHandlers attaches to it again.
		TraceImpl trace = (TraceImpl) TraceImpl.getTrace();
		trace.redirectStreamToFile();
		trace.removeRedirectToStartup();
	}
}
