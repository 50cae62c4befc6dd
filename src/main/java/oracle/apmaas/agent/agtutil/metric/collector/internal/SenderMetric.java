/*
 * Aggregate counting send events and how often each observation type appeared.
 * SenderMetricListener fills it, and SenderMetricMXBean reads it.
 */
package oracle.apmaas.agent.agtutil.metric.collector.internal;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import oracle.apmaas.agent.agtutil.metric.collector.AggregateMetric;
import oracle.apmaas.agent.agtutil.metric.collector.MetricObject;

@MetricObject(type = "internal")
public class SenderMetric implements AggregateMetric, SenderMetricMXBean {

    public AtomicLong sendCount = new AtomicLong(0);
    /**
     * Keyed by observation type name. Counters are created lazily and stay in the map after a
     * reset, holding zero.
     */
    public ConcurrentHashMap<String, AtomicLong> observationTypes = new ConcurrentHashMap<String, AtomicLong>();

    @Override
    public long getSendCount() {
        return sendCount.get();
    }

    @Override
    public Map<String, Long> getObservationTypes() {
        // Returns a copy of plain values, so later increments do not show in the map handed out.
        Map<String, Long> result = new HashMap<String, Long>();
        for (Map.Entry<String, AtomicLong> en : observationTypes.entrySet()) {
            result.put(en.getKey(), en.getValue().get());
        }
        return result;
    }
}
