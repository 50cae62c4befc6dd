/*
 * JMX view of MetricConfig, registered as the "Config" MBean when enableJmx is on; setters write
 * straight into the live configuration object.
 */
package oracle.apmaas.agent.agtutil.metric.collector;

import java.util.Set;

public interface MetricConfigMXBean {
	/**
	 * Interval values are milliseconds.
	 */
	public int getReportingInterval();
	public void setReportingInterval(int reportingInterval);
	public int getReportingStartSecond();
	public void setReportingStartSecond(int reportingStartSecond);
	public int getReconfigInterval();
	public void setReconfigInterval(int reconfigInterval);
	public int getMaxLogCount();
	public void setMaxLogCount(int maxLogCount);
	public boolean isEnableUnsolicitedMetric();
	public void setEnableUnsolicitedMetric(boolean enableUnsolicitedMetric);
	public boolean isEnableObjectSizeCollection();
	public void setEnableObjectSizeCollection(boolean enableObjectSizeCollection);
	public boolean isEnableJmx();
	public void setEnableJmx(boolean enableJmx);
	public boolean isEnableJson();
	public void setEnableJson(boolean enableJson);
	public boolean isEnableEngine();
	public void setEnableEngine(boolean enableEngine);
	/**
	 * No setters exist for the report sets; they can be changed only through the returned sets.
	 */
	public Set<String> getEnableJsonReport();
	public Set<String> getEnableEngineReport();
}
