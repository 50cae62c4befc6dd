/*
 * Metric source that MetricCollector registers by identity and switches active.
 */
package oracle.apmaas.agent.agtutil.metric.collector;

public interface MetricListener {
	public Class getMetricType();
	public void setActive(boolean active);
	public Object getMetricSet(String methodName, Object... arg);
}
