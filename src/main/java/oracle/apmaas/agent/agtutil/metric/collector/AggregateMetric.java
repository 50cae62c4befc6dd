/*
 * Marker type for the aggregate state an AggregateMetricListener creates and updates.
 */
package oracle.apmaas.agent.agtutil.metric.collector;

public interface AggregateMetric {
}
