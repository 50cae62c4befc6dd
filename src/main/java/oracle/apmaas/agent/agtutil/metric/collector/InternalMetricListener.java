package oracle.apmaas.agent.agtutil.metric.collector;

/**
 * Marker interface to demarcate internal metric listeners.
 */
public interface InternalMetricListener extends MetricListener {
}
