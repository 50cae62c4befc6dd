/*
 * Holds the settings MetricCollector reads at startup, as public fields with defaults that can be
 * bound from JSON or changed through MetricConfigMXBean. An identity counts as enabled when at
 * least one output channel is switched on and lists that identity in its report set. The three
 * factories differ only in which identity groups they put into those sets and which switches they
 * turn on. Intervals are in milliseconds and are checked by MetricCollector when it schedules its
 * tasks, not here.
 */
package oracle.apmaas.agent.agtutil.metric.collector;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import oracle.apmaas.common.agentToEngine.configuration.agent.ConfigurationTypeEnum;
import oracle.apmaas.repackaged.org.codehaus.jackson.annotate.JsonIgnore;
import oracle.apmaas.repackaged.org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * JSON properties that this class does not declare are skipped instead of failing the whole read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MetricConfig implements MetricConfigMXBean {
	public static final String LATEST_VERSION = "00.00.00.06";
	/**
	 * 86400000 ms is 24 hours; MetricCollector rejects any reporting interval above this.
	 */
	public static final int DEFAULT_REPORTING_INTERVAL_MAX = 86400000;
	/**
	 * One minute; used as both the first delay and the period of the reconfig task.
	 */
	public static final int DEFAULT_RECONFIG_INTERVAL = 60000;
	/**
	 * One minute, which meets the interval rule since 60000 % 60000 == 0.
	 */
	public static final int DEFAULT_REPORTING_INTERVAL = 60000;
	/**
	 * Second of the minute that reports line up with; a value outside 0..60 is replaced by a
	 * random second when the reporting task is scheduled.
	 */
	public static final int DEFAULT_REPORTING_START_SECOND = 0;
	public static final int DEFAULT_MAX_LOG_COUNT = 5;
	// Default identities when all are enabled
	public static final String[] INFO_IDENTITIES = new String[] {
			MetricNames.Info.JVM.getIdentity(),
			MetricNames.Info.OS.getIdentity(),
			MetricNames.Info.Weblogic.getIdentity()
	};
	/**
	 * Engine-reported in both the default and the all configuration.
	 */
	public static final String[] SUPPORT_IDENTITIES = new String[] {
			MetricNames.Support.AgentStatus.getIdentity(),
			MetricNames.Support.EMStatus.getIdentity(),
			MetricNames.Support.ActionDiagnostic.getIdentity()
	};
	public static final String[] OSJVM_IDENTITIES = new String[] {
			MetricNames.Jvm.Memory.getIdentity(),
			MetricNames.Jvm.System.getIdentity(),
			MetricNames.Jvm.Threads.getIdentity(),
			MetricNames.Jvm.GC.getIdentity(),
	};
	public static final String[] WEBLOGIC_IDENTITIES = new String[] {
			MetricNames.Weblogic.Health.getIdentity(),
			MetricNames.Weblogic.ThreadPool.getIdentity(),
			MetricNames.Weblogic.ServerChannel.getIdentity(),
			MetricNames.Weblogic.DataSource.getIdentity()
	};
	/**
	 * Only getAllConfig enables these.
	 */
	public static final String[] INTERNAL_IDENTITIES = new String[] {
			MetricNames.Internal.Map_MetricProcessor_Link.getIdentity(),
			MetricNames.Internal.Map_MetricProcessor_RequestType.getIdentity(),
			MetricNames.Internal.Map_SamplingProcessor_RequestSamples.getIdentity(),
			MetricNames.Internal.Sender.getIdentity(),
			MetricNames.Internal.OutOfBandThread.getIdentity(),
			MetricNames.Internal.ActionInstrumentation.getIdentity(),
			MetricNames.Internal.ObjectSize.getIdentity()
	};
	public static final String[] APPSERVER_IDENTITIES = new String[] {
			MetricNames.AppServer.ConnectionPool.getIdentity(),
			MetricNames.AppServer.JVM.getIdentity(),
			MetricNames.AppServer.AppServer.getIdentity(),
			MetricNames.AppServer.Host.getIdentity(),
			MetricNames.AppServer.ThreadPool.getIdentity()
	};

	/**
	 * Kept out of JSON binding, so a config document cannot set it.
	 */
	@JsonIgnore
	boolean isReadFromFile = false;

	/**
	 * The type is the name of this configuration type
	 */
	public String type = ConfigurationTypeEnum.MetricCollector.toString();

	/**
	 * Must be at least 1000, must divide 60000 evenly or be a whole multiple of it, and must not
	 * exceed the maximum; for example 15000 and 120000 pass, while 45000 fails because 60000 %
	 * 45000 is 15000, and a failure makes MetricCollector.startup log a warning and shut down.
	 */
	public int reportingInterval = DEFAULT_REPORTING_INTERVAL;
	public int reportingStartSecond = DEFAULT_REPORTING_START_SECOND;
	/**
	 * Must be at least 1000 or startup fails the same way.
	 */
	public int reconfigInterval = DEFAULT_RECONFIG_INTERVAL;
	public int maxLogCount = DEFAULT_MAX_LOG_COUNT;
	/**
	 * When true, updates for an identity with no active handler are queued as MetricWrapper
	 * entries instead of being dropped.
	 */
	public boolean enableUnsolicitedMetric = false;
	public boolean enableObjectSizeCollection = false;
	/**
	 * When true, startup registers this config and the collector as MBeans and register adds one
	 * per listener; when false they are unregistered.
	 */
	public boolean enableJmx = false;
	public boolean enableJson = false;
	/**
	 * Engine output is on by default, JSON output is off.
	 */
	public boolean enableEngine = true;
	/**
	 * The default is the empty set (explicitly tells to disable report)
	 */
	public Set<String> enableJsonReport = new HashSet<String>();
	/**
	 * Empty in a new instance, so nothing is engine-reported until a factory or caller adds
	 * identities.
	 */
	public Set<String> enableEngineReport = new HashSet<String>();

	public boolean isJsonEnabled(String identity) {
		// Both the switch and set membership are required; with enableJson true but the identity
		// absent from the set, the result is false.
		return enableJson && enableJsonReport.contains(identity);
	}
	public boolean isEngineEnabled(String identity) {
		return enableEngine && enableEngineReport.contains(identity);
	}
	public boolean isEnabled(String identity) {
		// MetricCollector.register relies on this check: a listener whose identity is enabled on
		// neither channel is left inactive and its MBean unregistered.
		return isJsonEnabled(identity) || isEngineEnabled(identity);
	}

	/**************************************************************
	 * Factories
	 **************************************************************/

	public static MetricConfig getDefaultConfig() {
		// Default result is engine-only reporting for the support and app-server groups; JSON and
		// JMX stay off.
		MetricConfig c = new MetricConfig();

		c.enableEngineReport.addAll(Arrays.asList(SUPPORT_IDENTITIES));
		c.enableEngineReport.addAll(Arrays.asList(APPSERVER_IDENTITIES));

		return c;
	}

	/**
	 * Every group goes into both report sets, with JSON, engine, JMX and object-size collection
	 * all on; unsolicited metrics remain off.
	 */
	public static MetricConfig getAllConfig() {
		MetricConfig c = new MetricConfig();

		c.enableEngineReport.addAll(Arrays.asList(INFO_IDENTITIES));
		c.enableEngineReport.addAll(Arrays.asList(INTERNAL_IDENTITIES));
		c.enableEngineReport.addAll(Arrays.asList(SUPPORT_IDENTITIES));
		c.enableEngineReport.addAll(Arrays.asList(OSJVM_IDENTITIES));
		c.enableEngineReport.addAll(Arrays.asList(WEBLOGIC_IDENTITIES));
		c.enableEngineReport.addAll(Arrays.asList(APPSERVER_IDENTITIES));
		c.enableJsonReport.addAll(Arrays.asList(INFO_IDENTITIES));
		c.enableJsonReport.addAll(Arrays.asList(INTERNAL_IDENTITIES));
		c.enableJsonReport.addAll(Arrays.asList(SUPPORT_IDENTITIES));
		c.enableJsonReport.addAll(Arrays.asList(OSJVM_IDENTITIES));
		c.enableJsonReport.addAll(Arrays.asList(WEBLOGIC_IDENTITIES));
		c.enableJsonReport.addAll(Arrays.asList(APPSERVER_IDENTITIES));
		c.enableJson = true;
		c.enableEngine = true;
		c.enableJmx = true;
		c.enableObjectSizeCollection = true;

		return c;
	}

	public static MetricConfig getEmptyConfig() {
		// Both report sets are empty, so isEnabled is false for every identity.
		return new MetricConfig();
	}

	/**************************************************************
	 * Accessor
	 **************************************************************/

	@Override
	public int getReportingInterval() {
		return reportingInterval;
	}
	@Override
	public void setReportingInterval(int reportingInterval) {
		// No range check here; an invalid value only fails when MetricCollector schedules the
		// reporting task.
		this.reportingInterval = reportingInterval;
	}
	@Override
	public int getReportingStartSecond(){
		return reportingStartSecond;
	}
	@Override
	public void setReportingStartSecond(int reportingStartSecond) {
		this.reportingStartSecond = reportingStartSecond;
	}
	@Override
	public int getReconfigInterval() {
		return reconfigInterval;
	}
	@Override
	public void setReconfigInterval(int reconfigInterval) {
		this.reconfigInterval = reconfigInterval;
	}
	@Override
	public int getMaxLogCount() {
		return maxLogCount;
	}
	@Override
	public void setMaxLogCount(int maxLogCount) {
		this.maxLogCount = maxLogCount;
	}
	@Override
	public boolean isEnableUnsolicitedMetric() {
		return enableUnsolicitedMetric;
	}
	@Override
	public void setEnableUnsolicitedMetric(boolean enableUnsolicitedMetric) {
		this.enableUnsolicitedMetric = enableUnsolicitedMetric;
	}
	@Override
	public boolean isEnableObjectSizeCollection() {
		return enableObjectSizeCollection;
	}
	@Override
	public void setEnableObjectSizeCollection(boolean enableObjectSizeCollection) {
		this.enableObjectSizeCollection = enableObjectSizeCollection;
	}
	@Override
	public boolean isEnableJmx() {
		return enableJmx;
	}
	@Override
	public void setEnableJmx(boolean enableJmx) {
		this.enableJmx = enableJmx;
	}
	@Override
	public boolean isEnableJson() {
		return enableJson;
	}
	@Override
	public void setEnableJson(boolean enableJson) {
		this.enableJson = enableJson;
	}
	@Override
	public boolean isEnableEngine() {
		return enableEngine;
	}
	@Override
	public void setEnableEngine(boolean enableEngine) {
		this.enableEngine = enableEngine;
	}
	@Override
	public Set<String> getEnableJsonReport() {
		// Returns the field itself, so a caller that changes this set changes which identities are
		// enabled.
		return enableJsonReport;
	}
	@Override
	public Set<String> getEnableEngineReport() {
		return enableEngineReport;
	}
}
