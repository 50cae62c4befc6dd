/*
 * Aggregate of CPU time, in nanoseconds, spent by each kind of background agent thread. It is
 * exposed read-only through OutOfBandThreadMetricMXBean and is updated and snapshotted by
 * OutOfBandThreadMetricListener.
 */
package oracle.apmaas.agent.agtutil.metric.collector.internal;

import java.util.concurrent.atomic.AtomicLong;

import oracle.apmaas.agent.agtutil.metric.collector.AggregateMetric;
import oracle.apmaas.agent.agtutil.metric.collector.MetricObject;

@MetricObject(type = "internal")
public class OutOfBandThreadMetric implements AggregateMetric, OutOfBandThreadMetricMXBean {

    /**
     * Last raw CPU reading seen per thread type, where zero means no reading yet. These plain
     * fields are used only by the listener's updateMetric and are not copied into snapshots.
     */
    long lastSenderCpuNano = 0;
    long lastMetricProcessorCpuNano = 0;
    long lastEchoObservationsCpuNano = 0;
    long lastTracePropagationCpuNano = 0;
    long lastSamplingProcessorCpuNano = 0;
    long lastMetricCollectorCpuNano = 0;

    /**
     * Accumulated CPU deltas since the last reset. They are atomic so a snapshot can read and zero
     * each one in a single step.
     */
    public AtomicLong senderCpuNano = new AtomicLong(0);
    public AtomicLong metricProcessorCpuNano = new AtomicLong(0);
    public AtomicLong echoObservationsCpuNano = new AtomicLong(0);
    public AtomicLong tracePropagationCpuNano = new AtomicLong(0);
    public AtomicLong samplingProcessorCpuNano = new AtomicLong(0);
    public AtomicLong metricCollectorCpuNano = new AtomicLong(0);

    @Override
    public long getSenderCpuNano() {
        return senderCpuNano.get();
    }

    @Override
    public long getMetricProcessorCpuNano() {
        return metricProcessorCpuNano.get();
    }

    @Override
    public long getEchoObservationsCpuNano() {
        return echoObservationsCpuNano.get();
    }

    @Override
    public long getTracePropagationCpuNano() {
        return tracePropagationCpuNano.get();
    }

    @Override
    public long getSamplingProcessorCpuNano() {
        return samplingProcessorCpuNano.get();
    }

    @Override
    public long getMetricCollectorCpuNano() {
        return metricCollectorCpuNano.get();
    }
}
