/*
 * Holds one report: a timestamp plus two metric lists, created empty so callers can add entries
 * without null checks.
 */
package oracle.apmaas.agent.agtutil.metric.collector;

import java.util.ArrayList;
import java.util.List;

public class JsonReport {
    public long timestamp;
    public List<MetricWrapper> metrics;
    public List<MetricWrapper> unsolicitedMetrics;

    public JsonReport() {
        metrics = new ArrayList<MetricWrapper>();
        unsolicitedMetrics = new ArrayList<MetricWrapper>();
    }
}
