/*
 * Read-only management view of the per-thread-type CPU nanosecond totals.
 */
package oracle.apmaas.agent.agtutil.metric.collector.internal;

public interface OutOfBandThreadMetricMXBean {

    public long getSenderCpuNano();

    public long getMetricProcessorCpuNano();

    public long getEchoObservationsCpuNano();

    public long getTracePropagationCpuNano();

    public long getSamplingProcessorCpuNano();

    public long getMetricCollectorCpuNano();
}
