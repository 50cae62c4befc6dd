/*
 * Per-identity collection contract that MetricCollector stores in activeHandlers and feeds through
 * updateMetric.
 */
package oracle.apmaas.agent.agtutil.metric.collector;

interface MetricHandler {
	public String getIdentity();
	public long getCreationTime();
	public MetricListener getListener();
	public void updateMetric(long inTime, Object metric);
	public MetricWrapper[] getMetricAndReset();
}
