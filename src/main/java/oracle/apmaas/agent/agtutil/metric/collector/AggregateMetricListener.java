/*
 * Listener that owns an aggregate: it creates it, folds each update into it, and returns and
 * resets it for each collection.
 */
package oracle.apmaas.agent.agtutil.metric.collector;

public interface AggregateMetricListener extends MetricListener, TimedCollection {
    public AggregateMetric initializeAggregateMetric();
    public void updateMetric(String identity, AggregateMetric aggMetric, Object metric);
    public AggregateMetric getAggregateMetricAndReset(String identity, AggregateMetric aggMetric);
}
