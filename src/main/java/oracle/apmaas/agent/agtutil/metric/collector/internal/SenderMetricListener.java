/*
 * Accumulates SenderMetricUpdate events into a SenderMetric: each update counts one send plus one
 * occurrence per listed observation type. A reset returns a snapshot of the non-zero counts and
 * zeroes the live counters. Because getMetricSet returns null, these counts reach ReportingTask's
 * JSON output but never the engine.
 */
package oracle.apmaas.agent.agtutil.metric.collector.internal;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import oracle.apmaas.agent.agtutil.metric.collector.AggregateMetric;
import oracle.apmaas.agent.agtutil.metric.collector.AggregateMetricListener;
import oracle.apmaas.agent.agtutil.metric.collector.InternalMetricListener;
import oracle.apmaas.agent.agtutil.metric.collector.MetricObject;

@MetricObject(type = "internal")
public class SenderMetricListener implements AggregateMetricListener, InternalMetricListener {

    @Override
    public void setActive(boolean active) {
        // No-op
    }

    @Override
    public Class getMetricType() {
        return SenderMetric.class;
    }

    @Override
    public int getCollectionInterval() {
        return 0;
    }

    @Override
    public AggregateMetric initializeAggregateMetric() {
        return new SenderMetric();
    }

    @Override
    public void updateMetric(String identity, AggregateMetric aggMetric, Object metric) {
        SenderMetric aggregateMetric = (SenderMetric) aggMetric;
        SenderMetricUpdate m = (SenderMetricUpdate) metric;

        // Counted even when observationTypeList is null. A name repeated within one list is
        // counted once per occurrence.
        aggregateMetric.sendCount.incrementAndGet();
        if (m.observationTypeList != null) {
            for (String s : m.observationTypeList) {
                AtomicLong counter = aggregateMetric.observationTypes.get(s);
                if (counter == null) {
                    // putIfAbsent returns the existing counter if another thread inserted first.
                    // Only a null return means this call inserted, and the new counter is then
                    // read back.
                    counter = aggregateMetric.observationTypes.putIfAbsent(s, new AtomicLong(0));
                    if (counter == null) {
                        counter = aggregateMetric.observationTypes.get(s);
                    }
                }
                counter.incrementAndGet();
            }
        }
    }

    @Override
    public AggregateMetric getAggregateMetricAndReset(String identity, AggregateMetric aggMetric) {
        SenderMetric aggregateMetric = (SenderMetric) aggMetric;

        SenderMetric snapshot = new SenderMetric();
        snapshot.sendCount.set(aggregateMetric.sendCount.getAndSet(0));

        for (Map.Entry<String, AtomicLong> entry : aggregateMetric.observationTypes.entrySet()) {
            long _count = entry.getValue().getAndSet(0);
            // Types with nothing new since the last reset are left out; live counts of a=3 and b=0
            // give a snapshot holding only a=3.
            if (_count > 0) {
                snapshot.observationTypes.put(entry.getKey(), new AtomicLong(_count));
            }
        }

        return snapshot;
    }

    @Override
    public Object getMetricSet(String identity, Object... metrics) {
        return null;
    }

}
