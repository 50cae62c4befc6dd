/*
 * Marker type for the snapshot an InstanceMetricListener returns on reset.
 */
package oracle.apmaas.agent.agtutil.metric.collector;

public interface InstanceMetric {
}
