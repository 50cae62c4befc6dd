/*
 * Listener polled by identity for one current metric value.
 */
package oracle.apmaas.agent.agtutil.metric.collector;

public interface ScheduledMetricListener extends MetricListener, TimedCollection {

    Object getMetric(String identity);
}
