/*
 * Shows agent code reporting its own metric through the collector singleton. main builds a
 * MetricConfig with a 1000 ms reporting interval and JSON output, and names which identities go to
 * the JSON and engine reports. It then starts the collector with that config, registers a listener
 * under IDENTITY and sets an echo sender. A periodic worker thread feeds a rising request count
 * into the collector until main shuts it down after 4.5 s. The listener wraps each metric in a
 * RequestMetricSet, whose toString is the text that ends up echoed.
 */
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

import oracle.apmaas.agent.agtutil.metric.collector.InstanceMetric;
import oracle.apmaas.agent.agtutil.metric.collector.InstanceMetricListener;
import oracle.apmaas.agent.agtutil.metric.collector.MetricCollector;
import oracle.apmaas.agent.agtutil.metric.collector.MetricConfig;
import oracle.apmaas.agent.agtutil.metric.collector.MetricNames;
import oracle.apmaas.agent.agtutil.thread.DriftFreePeriodicWorkThread;
import oracle.apmaas.agent.agtutil.trace.EchoObservationsAgent;
import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.common.agentToEngine.metrics.IMetricSet;

/**
 * What an instrumented application's agent code does with the library. Run it with the agent
 * attached, as the README shows: it reports its own metric every second for a few seconds.
 */
public class AgentExample {

	/**
	 * One key shared by register, updateMetric and both report sets; every use has to be the same
	 * string.
	 */
	static final String IDENTITY = "Example.Requests";

	public static class RequestMetric implements InstanceMetric {
		/**
		 * Public so RequestMetricSet.toString can read it.
		 */
		public long requests;

		RequestMetric(long requests) {
			this.requests = requests;
		}
	}

	/**
	 * What goes to the engine: here the echo file in the log dir.
	 */
	static class RequestMetricSet implements IMetricSet {
		final RequestMetric metric;
		/**
		 * Stays 0 until setMetricEpoch is called, so toString can print epoch=0.
		 */
		long epoch;

		RequestMetricSet(RequestMetric metric) {
			this.metric = metric;
		}

		public void setMetricEpoch(long epoch) {
			this.epoch = epoch;
		}

		/**
		 * Gives, for example, "RequestMetricSet [epoch=0][requests=5]" for a metric holding 5
		 * before any epoch is set.
		 */
		public String toString() {
			return "RequestMetricSet [epoch=" + epoch + "][requests=" + metric.requests + "]";
		}
	}

	static class RequestListener implements InstanceMetricListener {
		public Class getMetricType() {
			return RequestMetric.class;
		}

		public void setActive(boolean active) {
		}

		/**
		 * Only the first metric is used; an empty array throws ArrayIndexOutOfBoundsException, and
		 * a value of another type throws ClassCastException.
		 */
		public Object getMetricSet(String identity, Object... metrics) {
			return new RequestMetricSet((RequestMetric) metrics[0]);
		}

		public boolean isSingular() {
			return false;
		}

		public void updateMetric(String identity, Object metric) {
		}

		public InstanceMetric getInstanceMetricAndReset() {
			return null;
		}
	}

	public static void main(String[] args) throws Exception {
		Logger logger = Trace.getLogger("example");

		MetricConfig config = MetricConfig.getEmptyConfig();
		config.setReportingInterval(1000);
		config.setEnableJson(true);
		config.getEnableJsonReport().addAll(Arrays.asList(IDENTITY,
				MetricNames.Internal.OutOfBandThread.getIdentity(), MetricNames.Internal.Sender.getIdentity()));
		config.getEnableEngineReport().add(IDENTITY);

		MetricCollector collector = MetricCollector.getSingleton();
		collector.startup(config);
		collector.register(IDENTITY, new RequestListener());
		collector.setSender(new EchoObservationsAgent("EchoObservations.log"));

		// Atomic because the worker thread increments it while main reads it at the end.
		AtomicLong requests = new AtomicLong();
		DriftFreePeriodicWorkThread worker = new DriftFreePeriodicWorkThread(logger, "ExampleWorker",
				shuttingDown -> collector.updateMetric(IDENTITY, new RequestMetric(requests.incrementAndGet())), 250);
		worker.start();
		logger.info("AgentExample is reporting " + IDENTITY);

		// 4500 ms spans four full reporting intervals of 1000 ms.
		Thread.sleep(4500);
		worker.shutdownAndRunOnceMore();
		logger.info("AgentExample is done after " + requests.get() + " updates");
	}
}
