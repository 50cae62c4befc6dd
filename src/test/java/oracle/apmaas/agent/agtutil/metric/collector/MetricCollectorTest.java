/*
 * Exercises the shared metric collector singleton from end to end. A config enables identities,
 * listeners register per identity, and updates flow out through handlers, reporting tasks, JMX
 * beans, the echo sender and the reconfig task. Most tests begin with their own startup call, so
 * each relies on startup replacing the settings, queue and beans left by earlier tests. JSON
 * reports are files in the agent log directory whose names start with "AS_Metric_(". The helpers
 * delete those files before a run, so exactly one new report can be found and read back. Hits,
 * HitsSet and HitsListener form a minimal metric type used by most tests.
 */
package oracle.apmaas.agent.agtutil.metric.collector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.Test;

import oracle.apmaas.agent.agtutil.metric.collector.MBeanHelper.MBeanInstance;
import oracle.apmaas.agent.agtutil.metric.collector.MetricUtils.ConfigHelper;
import oracle.apmaas.agent.agtutil.metric.collector.internal.OutOfBandThreadMetric;
import oracle.apmaas.agent.agtutil.metric.collector.internal.OutOfBandThreadMetricListener;
import oracle.apmaas.agent.agtutil.metric.collector.internal.OutOfBandThreadUpdate;
import oracle.apmaas.agent.agtutil.metric.collector.internal.SenderMetric;
import oracle.apmaas.agent.agtutil.metric.collector.internal.SenderMetricListener;
import oracle.apmaas.agent.agtutil.metric.collector.internal.SenderMetricUpdate;
import oracle.apmaas.agent.agtutil.trace.EchoObservationsAgent;
import oracle.apmaas.agent.instrumentation.DirectoryLocation;
import oracle.apmaas.common.agentToEngine.configuration.agent.IMetricCollectorSettings;
import oracle.apmaas.common.agentToEngine.metrics.IMetricSet;
import oracle.apmaas.repackaged.org.codehaus.jackson.map.ObjectMapper;

public class MetricCollectorTest {

	static final String HITS = "Test.Hits";
	static final String OUT_OF_BAND = MetricNames.Internal.OutOfBandThread.getIdentity();
	static final String SENDER = MetricNames.Internal.Sender.getIdentity();
	/**
	 * Reports, seeded old report files and the echo sender's file all live in this directory.
	 */
	static final File LOG_DIR = new File(DirectoryLocation.getAgentLogDirectory());
	/**
	 * The platform MBean server is used to check bean registration and to set attributes or invoke
	 * operations by name, as a JMX client would.
	 */
	static final MBeanServer SERVER = ManagementFactory.getPlatformMBeanServer();

	/**
	 * The collector is a process-wide singleton, so every test in this class shares it and its
	 * running timer.
	 */
	final MetricCollector collector = MetricCollector.getSingleton();

	/**
	 * Hits implements this so that the JMX test can read a plain "Hits" attribute next to the
	 * lifetime attributes built from the annotated field.
	 */
	public interface HitsMXBean {
		long getHits();
	}

	/**
	 * The type "test" becomes the type key of the bean name
	 * "oracle.apmaas.agent.metric:type=test,name=Test.Hits" that the JMX test looks up.
	 */
	@MetricObject(type = "test")
	public static class Hits implements InstanceMetric, HitsMXBean {
		/**
		 * With these flags the JMX test expects hits_LifetimeAgg, hits_LifetimeMin and
		 * hits_LifetimeMax; updates of 5 and then 3 give 8, 3 and 5.
		 */
		@MetricField(name = "hits", aggregate = true, min = true, max = true)
		public long hits;

		/**
		 * The report test casts the read-back "Test.Hits" entry to Hits, and Jackson's bean
		 * reading needs a public no-argument constructor to build it.
		 */
		public Hits() {
		}

		Hits(long hits) {
			this.hits = hits;
		}

		public long getHits() {
			return hits;
		}
	}

	/**
	 * Plain has no metric annotations, and the report test expects it to come back from JSON as
	 * the map {n=1} rather than as an object.
	 */
	public static class Plain {
		public int n = 1;
	}

	/**
	 * The listener hands this set to the engine sender, which receives one set per update. The
	 * engine test expects each echoed line to equal toString, with the epoch the collector stamped
	 * on it.
	 */
	static class HitsSet implements IMetricSet {
		final Hits hits;
		long epoch;

		HitsSet(Hits hits) {
			this.hits = hits;
		}

		public void setMetricEpoch(long epoch) {
			this.epoch = epoch;
		}

		public String toString() {
			return "HitsSet[epoch=" + epoch + "][hits=" + hits.hits + "]";
		}
	}

	static class HitsListener implements InstanceMetricListener {
		/**
		 * Boolean rather than boolean, so a test can tell "never told" (null) apart from an
		 * explicit false after a refused registration.
		 */
		Boolean active;

		public Class getMetricType() {
			return Hits.class;
		}

		public void setActive(boolean active) {
			this.active = active;
		}

		public Object getMetricSet(String identity, Object... metrics) {
			// Only the first metric is wrapped. The engine test expects two sets, hits=3 and
			// hits=5, for two updates.
			return new HitsSet((Hits) metrics[0]);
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

	/** JSON reports for the identities; the 60 s interval keeps the timer's report away. */
	static MetricConfig config(String... jsonIdentities) {
		// Starting from the empty config leaves every unnamed identity disabled. The refusals of
		// "Test.Disabled" and "Test.Off" depend on this.
		MetricConfig config = MetricConfig.getEmptyConfig();
		config.enableJson = true;
		config.enableJsonReport.addAll(Arrays.asList(jsonIdentities));
		return config;
	}

	static File[] reports() {
		// Names carry a timestamp after the prefix, so sorting by name puts the newest report
		// last; the seeded old-looking names sort before any new one.
		File[] reports = LOG_DIR.listFiles((dir, name) -> name.startsWith("AS_Metric_("));
		Arrays.sort(reports);
		return reports;
	}

	/** Runs one reporting task as the timer does and reads its report back. */
	JsonReport report() throws Exception {
		// Clearing old reports first means the single file found after the run must be this task's
		// report.
		for (File f : reports()) {
			f.delete();
		}
		// The task gets a start time in the past, as it would for a timer that has already been
		// running, and is run directly on this thread.
		new ReportingTask(collector, System.currentTimeMillis() - 5000).run();
		assertEquals(1, reports().length);
		return new ObjectMapper().readValue(reports()[0], JsonReport.class);
	}

	Object drain(String identity) {
		// getMetricAndReset also clears the handler, so a second drain sees only later updates, as
		// the internal-metrics test checks.
		return collector.activeHandlers.get(identity).getMetricAndReset()[0].metric;
	}

	@Test
	void timerWritesReportsAndKeepsMaxLogCount() throws Exception {
		for (File f : reports()) {
			f.delete();
		}
		// Three seeded old reports plus the new one exceed maxLogCount 2, so the collector must
		// prune them down to two, with the new report last.
		for (String old : new String[] { "000000", "000001", "000002" }) {
			new File(LOG_DIR, "AS_Metric_(2000-01-01 " + old + ").log").createNewFile();
		}
		MetricConfig config = config(HITS);
		// 1000 ms is one of the intervals startup accepts, and it lets the timer itself write a
		// report well within the 5 s wait below.
		config.reportingInterval = 1000;
		config.maxLogCount = 2;
		collector.startup(config);
		assertTrue(collector.register(HITS, new HitsListener()));
		assertTrue(collector.updateMetric(HITS, new Hits(7)));
		// "Test.Disabled" is absent from the JSON list, so both its registration and its update
		// are refused, and it must not appear in the report.
		assertFalse(collector.register("Test.Disabled", new HitsListener()));
		assertFalse(collector.updateMetric("Test.Disabled", new Hits(1)));

		long until = System.currentTimeMillis() + 5000;
		// Polls until the newest file is no longer a seed, giving up after 5 s; the assertions
		// below then report the failure.
		while (reports()[reports().length - 1].getName().startsWith("AS_Metric_(2000") && System.currentTimeMillis() < until) {
			Thread.sleep(50);
		}
		Thread.sleep(100);
		File[] reports = reports();
		assertEquals(2, reports.length);
		String report = new String(Files.readAllBytes(reports[1].toPath()), "UTF-8");
		assertTrue(report.contains("\"identity\" : \"Test.Hits\"") && report.contains("\"hits\" : 7"), report);
		assertFalse(report.contains("Test.Disabled"), report);
	}

	@Test
	void reportReadsBackAsMetricObjectsOrMaps() throws Exception {
		MetricConfig config = config(HITS);
		// With this switch an identity that has no listener and no config entry, such as
		// "Test.Plain", is still accepted.
		config.enableUnsolicitedMetric = true;
		collector.startup(config);
		collector.register(HITS, new HitsListener());
		collector.updateMetric(HITS, new Hits(4));
		assertTrue(collector.updateMetric("Test.Plain", new Plain()));

		JsonReport report = report();
		Map<String, Object> metrics = new HashMap<String, Object>();
		// Keys by identity; if an identity repeated, the later entry would replace the earlier
		// one.
		for (MetricWrapper w : report.metrics) {
			metrics.put(w.identity, w.metric);
		}
		assertEquals(4, ((Hits) metrics.get(HITS)).hits);
		assertEquals(Collections.singletonMap("n", 1), metrics.get("Test.Plain"));
	}

	@Test
	void aggregatesCollectedByTheTimerWhileReportingAreAllKept() throws Exception {
		AggregateMetricHandler handler = new AggregateMetricHandler("Test.Agg", new SenderMetricListener(), 1);
		// The second thread plays the timer and calls run 100000 times while this thread keeps
		// draining. The sum must be exactly 100000, so no collection is lost or counted twice when
		// run and getMetricAndReset interleave.
		Thread timer = new Thread(() -> {
			for (int i = 0; i < 100000; i++) {
				handler.run();
			}
		});
		timer.start();
		int collected = 0;
		while (timer.isAlive()) {
			collected += handler.getMetricAndReset().length;
		}
		// A last drain after the thread ends picks up whatever was collected after the loop's
		// final isAlive check.
		collected += handler.getMetricAndReset().length;
		assertEquals(100000, collected);
	}

	@Test
	void unsolicitedMetricsNeedTheirSwitch() {
		// An empty config with the unsolicited switch off refuses any identity that has no
		// listener.
		collector.startup(config());
		assertFalse(collector.updateMetric("Test.Free", "x"));
		MetricConfig config = config();
		config.enableUnsolicitedMetric = true;
		collector.startup(config);
		assertTrue(collector.updateMetric("Test.Free", "x"));
		assertEquals(1, collector.unsolicitedMetricQueue.size());
		// Restarting, even with the same config, is expected to empty the unsolicited queue.
		collector.startup(config);
		assertTrue(collector.unsolicitedMetricQueue.isEmpty());
	}

	@Test
	void registerRefusesWhileStoppedDisabledOrTaken() {
		// Once stopped, register refuses the listener and tells it so with setActive(false), which
		// is why active is FALSE rather than null.
		collector.shutdown();
		HitsListener listener = new HitsListener();
		assertFalse(collector.register(HITS, listener));
		assertEquals(Boolean.FALSE, listener.active);

		collector.startup(config(HITS));
		// The identity is enabled but has no listener yet, so it is not active.
		assertFalse(collector.isActive(HITS));
		assertTrue(collector.register(HITS, listener));
		assertEquals(Boolean.TRUE, listener.active);
		HitsListener second = new HitsListener();
		// A second listener for an identity that is already taken is refused and told it is
		// inactive.
		assertFalse(collector.register(HITS, second));
		assertEquals(Boolean.FALSE, second.active);
		HitsListener off = new HitsListener();
		assertFalse(collector.register("Test.Off", off));

		// Restarting with "Test.Off" enabled activates the listener that was refused earlier, so
		// the collector keeps refused listeners and checks them again at startup.
		collector.startup(config(HITS, "Test.Off"));
		assertTrue(collector.isActive("Test.Off"));
		assertEquals(Boolean.TRUE, off.active);
	}

	@Test
	void startupChecksTheIntervals() {
		for (int interval : new int[] { 1000, 15000, 120000 }) {
			MetricConfig config = config();
			config.reportingInterval = interval;
			collector.startup(config);
			assertTrue(collector.isRunning(), "interval " + interval);
		}
		// A rejected interval leaves the collector not running instead of keeping the previous
		// settings. The last startup here stops it, and later tests start it again.
		for (int interval : new int[] { 500, 7000, 90000, 172800000 }) {
			MetricConfig config = config();
			config.reportingInterval = interval;
			collector.startup(config);
			assertFalse(collector.isRunning(), "interval " + interval);
		}
		MetricConfig config = config();
		// An invalid reconfigInterval is refused in the same way as an invalid reporting interval.
		config.reconfigInterval = 999;
		collector.startup(config);
		assertFalse(collector.isRunning());
	}

	@Test
	void engineGetsMetricSetsAtTheIntervalBoundary() throws Exception {
		MetricConfig config = config(OUT_OF_BAND);
		// HITS goes only to the engine, and the out-of-band metric only to JSON, so the echo file
		// holds nothing but the two HitsSet lines.
		config.enableEngineReport.add(HITS);
		collector.startup(config);
		collector.register(OUT_OF_BAND, new OutOfBandThreadMetricListener());
		collector.register(HITS, new HitsListener());
		File echo = new File(LOG_DIR, "echo-test.log");
		echo.delete();
		EchoObservationsAgent sender = new EchoObservationsAgent(echo.getName());
		collector.setSender(sender);
		try {
			collector.updateMetric(HITS, new Hits(3));
			collector.updateMetric(HITS, new Hits(5));
			// The first interval starts 65 s back, so the 60 s interval from config has ended.
			// With first = T, both sets carry epoch T + 59999, the last millisecond of that
			// interval.
			long first = System.currentTimeMillis() - 65000;
			ReportingTask task = new ReportingTask(collector, first);
			task.setSender(collector.engineSender);
			task.run();
			long epoch = first + 59999;
			assertEquals(Arrays.asList("HitsSet[epoch=" + epoch + "][hits=3]", "HitsSet[epoch=" + epoch + "][hits=5]"),
					Files.readAllLines(echo.toPath()));

			// Draining first drops the figures from the reporting run, so the next drain reflects
			// only the sender.add call, whose echo work must show positive CPU time.
			drain(OUT_OF_BAND);
			sender.add(new HitsSet(new Hits(1)));
			assertTrue(((OutOfBandThreadMetric) drain(OUT_OF_BAND)).getEchoObservationsCpuNano() > 0);
		} finally {
			// Clearing the sender keeps later tests from writing through the echo agent.
			collector.setSender(null);
		}
	}

	@Test
	void jmxShowsTheCollectorConfigAndLifetimeValues() throws Exception {
		MetricConfig config = config(HITS);
		config.enableJmx = true;
		collector.startup(config);
		collector.register(HITS, new HitsListener());
		ObjectName hits = new ObjectName("oracle.apmaas.agent.metric:type=test,name=" + HITS);
		ObjectName collectorName = new ObjectName("oracle.apmaas.agent.metric:name=MetricCollector");
		MBeanInstance mbean = MBeanHelper.getMBeanInstance(hits);
		assertNotNull(mbean);

		collector.updateMetric(HITS, new Hits(5));
		collector.updateMetric(HITS, new Hits(3));
		// "Hits" is the last value, 3. The lifetime attributes cover both updates: 5 + 3 = 8, with
		// a minimum of 3 and a maximum of 5.
		assertEquals(3L, mbean.getAttribute("Hits", -1L));
		assertEquals(8L, mbean.getAttribute("hits_LifetimeAgg", -1L));
		assertEquals(3L, mbean.getAttribute("hits_LifetimeMin", -1L));
		assertEquals(5L, mbean.getAttribute("hits_LifetimeMax", -1L));
		assertEquals(Boolean.TRUE, MBeanHelper.getAttribute(new ObjectName("oracle.apmaas.agent.metric:name=Config"), "EnableJmx"));
		assertEquals(Boolean.TRUE, MBeanHelper.getMBeanInstance(collectorName).getAttribute("Running", false));

		// The operation is invoked by name with a String signature, as a JMX console would.
		// Afterwards the lifetime aggregate attribute reads null.
		SERVER.invoke(collectorName, "resetMBeanLifetime", new Object[] { HITS }, new String[] { String.class.getName() });
		assertNull(mbean.getAttribute("hits_LifetimeAgg"));

		// Deactivating an identity unregisters its bean, and reactivating it registers the bean
		// again.
		collector.setActive(HITS, false);
		assertFalse(SERVER.isRegistered(hits));
		assertFalse(collector.isActive(HITS));
		collector.setActive(HITS, true);
		assertTrue(SERVER.isRegistered(hits));
		assertTrue(collector.isActive(HITS));

		// Restarting without enableJmx must unregister both the metric bean and the collector's
		// own bean.
		collector.startup(config(HITS));
		assertFalse(SERVER.isRegistered(hits) || SERVER.isRegistered(collectorName));
	}

	@Test
	void reconfigRestartsOnFileOrConfigMBeanChange() throws Exception {
		MetricConfig fileConfig = config(HITS);
		fileConfig.maxLogCount = 3;
		try {
			ConfigHelper.writeConfig(fileConfig);
			// With no argument, startup reads the config file written above, so maxLogCount is 3.
			collector.startup();
			assertEquals(3, collector.getConfig().maxLogCount);
			ReconfigTask task = new ReconfigTask(collector);
			long startups = collector.getStartupCount();
			// With the file unchanged, the reconfig task must not restart the collector.
			task.run();
			assertEquals(startups, collector.getStartupCount());

			fileConfig.maxLogCount = 4;
			ConfigHelper.writeConfig(fileConfig);
			// The modification time is pushed 2 s ahead, so the rewrite counts as newer even when
			// both writes fall within the same timestamp.
			ConfigHelper.metricConfigFile.setLastModified(ConfigHelper.metricConfigFile.lastModified() + 2000);
			task.run();
			assertEquals(4, collector.getConfig().maxLogCount);
		} finally {
			// The file is deleted in finally so a leftover config cannot affect another test's
			// startup().
			ConfigHelper.deleteConfig();
		}

		MetricConfig config = config();
		config.enableJmx = true;
		collector.startup(config);
		ReconfigTask task = new ReconfigTask(collector);
		Thread.sleep(5);
		// A change made through the Config MBean also counts: the task restarts the collector once
		// and applies MaxLogCount 9.
		SERVER.setAttribute(new ObjectName("oracle.apmaas.agent.metric:name=Config"), new Attribute("MaxLogCount", 9));
		long startups = collector.getStartupCount();
		task.run();
		assertEquals(startups + 1, collector.getStartupCount());
		assertEquals(9, collector.getConfig().maxLogCount);
		// Restores an empty config with JMX off, which also unregisters the Config MBean.
		collector.startup(config());
	}

	@Test
	void configHelperWritesReadsAndConverts() {
		try {
			assertFalse(ConfigHelper.isConfigExist());
			// With no file, readConfig returns null rather than an empty config.
			assertNull(ConfigHelper.readConfig());
			MetricConfig all = MetricConfig.getAllConfig();
			all.reportingInterval = 30000;
			ConfigHelper.writeConfig(all);
			assertTrue(ConfigHelper.isConfigExist());

			MetricConfig read = ConfigHelper.readConfig();
			// isReadFromFile is true only for a config read from the file; converting settings
			// back yields false.
			assertTrue(read.isReadFromFile);
			assertEquals(30000, read.reportingInterval);
			assertEquals(all.enableJsonReport, read.enableJsonReport);
			assertTrue(read.enableJmx && read.enableObjectSizeCollection);

			IMetricCollectorSettings settings = ConfigHelper.convert(read);
			assertEquals(30000, settings.getReportingInterval());
			assertEquals(all.enableEngineReport, settings.getEnableEngineReport());
			assertTrue(settings.isEnableJmx() && settings.isEnableJson());

			MetricConfig back = ConfigHelper.convert(settings);
			assertFalse(back.isReadFromFile);
			assertEquals(30000, back.reportingInterval);
			assertEquals(all.enableJsonReport, back.enableJsonReport);
			assertTrue(back.enableObjectSizeCollection && back.enableEngine);
			// Converting a null config gives null rather than throwing.
			assertNull(ConfigHelper.convert((MetricConfig) null));
		} finally {
			ConfigHelper.deleteConfig();
		}
		assertFalse(ConfigHelper.isConfigExist());
	}

	static OutOfBandThreadUpdate cpu(OutOfBandThreadUpdate.Type type, long cpuNano) {
		OutOfBandThreadUpdate update = new OutOfBandThreadUpdate(type);
		update.cpuNano = cpuNano;
		return update;
	}

	@Test
	void internalMetricsGiveCpuDeltasAndSendCounts() {
		collector.startup(config(OUT_OF_BAND, SENDER));
		collector.register(OUT_OF_BAND, new OutOfBandThreadMetricListener());
		collector.register(SENDER, new SenderMetricListener());

		// The first Sender update is only a baseline, and the second adds the difference: 1500 -
		// 1000 = 500. MetricProcessor's single 700 gives 0.
		collector.updateMetric(OUT_OF_BAND, cpu(OutOfBandThreadUpdate.Type.Sender, 1000));
		collector.updateMetric(OUT_OF_BAND, cpu(OutOfBandThreadUpdate.Type.Sender, 1500));
		collector.updateMetric(OUT_OF_BAND, cpu(OutOfBandThreadUpdate.Type.MetricProcessor, 700));
		OutOfBandThreadMetric cpu = (OutOfBandThreadMetric) drain(OUT_OF_BAND);
		assertEquals(500, cpu.getSenderCpuNano());
		assertEquals(0, cpu.getMetricProcessorCpuNano());
		// The 1500 baseline survives the drain, so 1800 gives 300.
		collector.updateMetric(OUT_OF_BAND, cpu(OutOfBandThreadUpdate.Type.Sender, 1800));
		assertEquals(300, ((OutOfBandThreadMetric) drain(OUT_OF_BAND)).getSenderCpuNano());

		SenderMetricUpdate update = new SenderMetricUpdate();
		// Each update counts as one send and adds its observation types. With an empty second
		// update this gives sendCount 2, trace 2 and metric 1.
		update.observationTypeList = Arrays.asList("trace", "metric", "trace");
		collector.updateMetric(SENDER, update);
		collector.updateMetric(SENDER, new SenderMetricUpdate());
		SenderMetric sends = (SenderMetric) drain(SENDER);
		assertEquals(2, sends.getSendCount());
		Map<String, Long> types = new HashMap<String, Long>();
		types.put("trace", 2L);
		types.put("metric", 1L);
		assertEquals(types, sends.getObservationTypes());
		// A drain with no updates since the last one gives a zero count and an empty map.
		sends = (SenderMetric) drain(SENDER);
		assertEquals(0, sends.getSendCount());
		assertTrue(sends.getObservationTypes().isEmpty());
	}

	@Test
	void metricConfigNeedsTheSwitchAndTheIdentity() {
		MetricConfig config = MetricConfig.getEmptyConfig();
		config.enableJsonReport.add("A");
		config.enableEngineReport.add("B");
		// "A" is listed for JSON but enableJson is off. "B" is enabled because the empty config
		// leaves the engine switch on.
		assertFalse(config.isEnabled("A"));
		assertTrue(config.isEnabled("B"));
		config.enableJson = true;
		config.enableEngine = false;
		assertTrue(config.isJsonEnabled("A") && config.isEnabled("A"));
		// Turning the engine switch off disables "B" even though it is listed.
		assertFalse(config.isEngineEnabled("B") || config.isEnabled("B"));

		// By default AgentStatus goes to the engine and Sender is not enabled; the all-on config
		// sends Sender to JSON.
		assertTrue(MetricConfig.getDefaultConfig().isEngineEnabled(MetricNames.Support.AgentStatus.getIdentity()));
		assertFalse(MetricConfig.getDefaultConfig().isEnabled(SENDER));
		assertTrue(MetricConfig.getAllConfig().isJsonEnabled(SENDER));
	}
}
