/*
 * Management operations of MetricCollector, exposed over JMX when enableJmx is on: start and stop,
 * per-identity enabled and active checks, activation toggling, lifetime reset and call counters.
 */
package oracle.apmaas.agent.agtutil.metric.collector;

public interface MetricCollectorMXBean {
	public void startup();
	public void shutdown();
	public boolean isRunning();
	public boolean isEnabled(String identity);
	public boolean isActive(String identity);
	public void setActive(String identity, boolean active);
	public void resetMBeanLifetime(String identity);
	public long getUpdateMetricCount();
	public long getStartupCount();
	public long getRegisterCount();
	public long getUnregisterCount();
}
