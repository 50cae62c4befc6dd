/*
 * Listener for per-instance metrics; isSingular tells InstanceMetricHandler to keep only the
 * newest value.
 */
package oracle.apmaas.agent.agtutil.metric.collector;

public interface InstanceMetricListener extends MetricListener {
    public boolean isSingular();
    public void updateMetric(String identity, Object metric);
    public InstanceMetric getInstanceMetricAndReset();
}
