/*
 * Read-only management view of send counts.
 */
package oracle.apmaas.agent.agtutil.metric.collector.internal;

import java.util.Map;

public interface SenderMetricMXBean {

    public long getSendCount();

    public Map<String, Long> getObservationTypes();
}
