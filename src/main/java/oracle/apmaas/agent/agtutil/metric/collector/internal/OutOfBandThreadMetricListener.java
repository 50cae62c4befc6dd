/*
 * Turns OutOfBandThreadUpdate readings into per-thread-type CPU usage. Each update adds the
 * difference from the previous reading of the same type to that type's counter.
 * getAggregateMetricAndReset moves the counters into a fresh snapshot and zeroes them, but the
 * previous readings stay, so deltas continue across resets. Because getMetricSet returns null,
 * ReportingTask sends these metrics to no engine, only to the JSON report.
 */
package oracle.apmaas.agent.agtutil.metric.collector.internal;

import oracle.apmaas.agent.agtutil.metric.collector.AggregateMetric;
import oracle.apmaas.agent.agtutil.metric.collector.AggregateMetricListener;
import oracle.apmaas.agent.agtutil.metric.collector.InternalMetricListener;
import oracle.apmaas.agent.agtutil.metric.collector.MetricObject;
import oracle.apmaas.agent.agtutil.metric.collector.internal.OutOfBandThreadUpdate.Type;

@MetricObject(type = "internal")
public class OutOfBandThreadMetricListener implements AggregateMetricListener, InternalMetricListener {

    @Override
    public void setActive(boolean active) {
        // No-op
    }

    @Override
    public Class getMetricType() {
        return OutOfBandThreadMetric.class;
    }

    @Override
    public int getCollectionInterval() {
        return 0;
    }

    @Override
    public AggregateMetric initializeAggregateMetric() {
        return new OutOfBandThreadMetric();
    }

    @Override
    public void updateMetric(String identity, AggregateMetric aggMetric, Object metric) {
        OutOfBandThreadMetric aggregateMetric = (OutOfBandThreadMetric) aggMetric;
        // The casts expect the aggregate from initializeAggregateMetric and an
        // OutOfBandThreadUpdate; any other object throws ClassCastException.
        OutOfBandThreadUpdate m = (OutOfBandThreadUpdate) metric;

        // The first reading of a type only seeds its baseline. Sender readings of 5000000 and then
        // 7500000 ns add 0 and then 2500000 to senderCpuNano, leaving lastSenderCpuNano at
        // 7500000.
        if (m.type == Type.Sender) {
            aggregateMetric.senderCpuNano.addAndGet((aggregateMetric.lastSenderCpuNano == 0) ? 0
                    : m.cpuNano - aggregateMetric.lastSenderCpuNano);
            aggregateMetric.lastSenderCpuNano = m.cpuNano;

        } else if (m.type == Type.MetricProcessor) {
            aggregateMetric.metricProcessorCpuNano.addAndGet(
                    (aggregateMetric.lastMetricProcessorCpuNano == 0) ? 0
                            : m.cpuNano - aggregateMetric.lastMetricProcessorCpuNano);
            aggregateMetric.lastMetricProcessorCpuNano = m.cpuNano;

        } else if (m.type == Type.SamplingProcessor) {
            aggregateMetric.samplingProcessorCpuNano.addAndGet(
                    (aggregateMetric.lastSamplingProcessorCpuNano == 0) ? 0
                            : m.cpuNano - aggregateMetric.lastSamplingProcessorCpuNano);
            aggregateMetric.lastSamplingProcessorCpuNano = m.cpuNano;

        } else if (m.type == Type.EchoObservation) {
            aggregateMetric.echoObservationsCpuNano.addAndGet((aggregateMetric.lastEchoObservationsCpuNano == 0) ? 0
                    : m.cpuNano - aggregateMetric.lastEchoObservationsCpuNano);
            aggregateMetric.lastEchoObservationsCpuNano = m.cpuNano;

        } else if (m.type == Type.TracePropagation) {
            aggregateMetric.tracePropagationCpuNano.addAndGet((aggregateMetric.lastTracePropagationCpuNano == 0) ? 0
                    : m.cpuNano - aggregateMetric.lastTracePropagationCpuNano);
            aggregateMetric.lastTracePropagationCpuNano = m.cpuNano;

        } else if (m.type == Type.MetricCollector) {
            aggregateMetric.metricCollectorCpuNano.addAndGet((aggregateMetric.lastMetricCollectorCpuNano == 0) ? 0
                    : m.cpuNano - aggregateMetric.lastMetricCollectorCpuNano);
            aggregateMetric.lastMetricCollectorCpuNano = m.cpuNano;

        }
    }

    @Override
    public AggregateMetric getAggregateMetricAndReset(String identity, AggregateMetric aggMetric) {
        OutOfBandThreadMetric aggregateMetric = (OutOfBandThreadMetric) aggMetric;
        OutOfBandThreadMetric snapshot = new OutOfBandThreadMetric();
        // getAndSet copies and zeroes each counter atomically, so an addAndGet racing with the
        // reset lands in either the snapshot or the next interval, never both.
        snapshot.senderCpuNano.set(aggregateMetric.senderCpuNano.getAndSet(0));
        snapshot.metricProcessorCpuNano.set(aggregateMetric.metricProcessorCpuNano.getAndSet(0));
        snapshot.echoObservationsCpuNano.set(aggregateMetric.echoObservationsCpuNano.getAndSet(0));
        snapshot.samplingProcessorCpuNano.set(aggregateMetric.samplingProcessorCpuNano.getAndSet(0));
        snapshot.tracePropagationCpuNano.set(aggregateMetric.tracePropagationCpuNano.getAndSet(0));
        snapshot.metricCollectorCpuNano.set(aggregateMetric.metricCollectorCpuNano.getAndSet(0));
        return snapshot;
    }

    @Override
    public Object getMetricSet(String identity, Object... metrics) {
        // Null means no engine observation: sendServerMetric queues nothing for it.
        return null;
    }

}
