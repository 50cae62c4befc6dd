package oracle.apmaas.common.agentToEngine.configuration.agent;

import java.util.Set;

/**
 * Metric collector settings as exchanged with the engine; MetricUtils.ConfigHelper converts them to
 * and from MetricConfig. The report getters return the live sets.
 */
public interface IMetricCollectorSettings extends IConfiguration {
	int getReportingInterval();
	void setReportingInterval(int reportingInterval);
	int getReportingStartSecond();
	void setReportingStartSecond(int reportingStartSecond);
	int getReconfigInterval();
	void setReconfigInterval(int reconfigInterval);
	int getMaxLogCount();
	void setMaxLogCount(int maxLogCount);
	boolean isEnableUnsolicitedMetric();
	void setEnableUnsolicitedMetric(boolean enableUnsolicitedMetric);
	boolean isEnableObjectSizeCollection();
	void setEnableObjectSizeCollection(boolean enableObjectSizeCollection);
	boolean isEnableJmx();
	void setEnableJmx(boolean enableJmx);
	boolean isEnableJson();
	void setEnableJson(boolean enableJson);
	boolean isEnableEngine();
	void setEnableEngine(boolean enableEngine);
	Set<String> getEnableJsonReport();
	Set<String> getEnableEngineReport();
}
