/*
 * Plain mutable holder of metric collector settings that does no checking. Until set, every int
 * reads 0 and every boolean reads false. The two report sets are created once with the object.
 * Their getters hand out the sets themselves, so callers fill or clear them in place. Nothing is
 * synchronized, so sharing one instance across threads needs outside locking.
 */
package oracle.apmaas.common.agentToEngine.configuration.agent;

import java.util.HashSet;
import java.util.Set;

public class MetricCollectorSettings implements IMetricCollectorSettings {
	/**
	 * Stored as given: zero or negative values are not rejected here.
	 */
	private int reportingInterval;
	private int reportingStartSecond;
	private int reconfigInterval;
	private int maxLogCount;
	private boolean enableUnsolicitedMetric;
	private boolean enableObjectSizeCollection;
	private boolean enableJmx;
	private boolean enableJson;
	private boolean enableEngine;
	/**
	 * Final HashSet: adding the same identity twice keeps one entry, a null element is accepted,
	 * and the reference never changes.
	 */
	private final Set<String> enableJsonReport = new HashSet<String>();
	private final Set<String> enableEngineReport = new HashSet<String>();

	public int getReportingInterval() {
		return reportingInterval;
	}
	public void setReportingInterval(int reportingInterval) {
		this.reportingInterval = reportingInterval;
	}
	public int getReportingStartSecond() {
		return reportingStartSecond;
	}
	public void setReportingStartSecond(int reportingStartSecond) {
		this.reportingStartSecond = reportingStartSecond;
	}
	public int getReconfigInterval() {
		return reconfigInterval;
	}
	public void setReconfigInterval(int reconfigInterval) {
		this.reconfigInterval = reconfigInterval;
	}
	public int getMaxLogCount() {
		return maxLogCount;
	}
	public void setMaxLogCount(int maxLogCount) {
		this.maxLogCount = maxLogCount;
	}
	public boolean isEnableUnsolicitedMetric() {
		return enableUnsolicitedMetric;
	}
	public void setEnableUnsolicitedMetric(boolean enableUnsolicitedMetric) {
		this.enableUnsolicitedMetric = enableUnsolicitedMetric;
	}
	public boolean isEnableObjectSizeCollection() {
		return enableObjectSizeCollection;
	}
	public void setEnableObjectSizeCollection(boolean enableObjectSizeCollection) {
		this.enableObjectSizeCollection = enableObjectSizeCollection;
	}
	public boolean isEnableJmx() {
		return enableJmx;
	}
	public void setEnableJmx(boolean enableJmx) {
		this.enableJmx = enableJmx;
	}
	public boolean isEnableJson() {
		return enableJson;
	}
	public void setEnableJson(boolean enableJson) {
		this.enableJson = enableJson;
	}
	public boolean isEnableEngine() {
		return enableEngine;
	}
	public void setEnableEngine(boolean enableEngine) {
		this.enableEngine = enableEngine;
	}
	/**
	 * Returns the live set, not a copy, so changes made through it show up in later reads.
	 */
	public Set<String> getEnableJsonReport() {
		return enableJsonReport;
	}
	public Set<String> getEnableEngineReport() {
		return enableEngineReport;
	}
}
