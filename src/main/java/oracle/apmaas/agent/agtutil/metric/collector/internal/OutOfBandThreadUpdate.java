/*
 * One CPU-time reading tagged with the background thread type it belongs to. The reading is taken
 * by MetricUtils.ThreadHelper.getCpuTime when the object is constructed.
 */
package oracle.apmaas.agent.agtutil.metric.collector.internal;

import oracle.apmaas.agent.agtutil.metric.collector.MetricUtils;

public class OutOfBandThreadUpdate {
    public static enum Type {
        Sender,
        MetricProcessor,
        EchoObservation,
        TracePropagation,
        SamplingProcessor,
        MetricCollector
    }

    public Type type;

    public long cpuNano;

    public OutOfBandThreadUpdate(Type type) {
        this.type = type;
        this.cpuNano = MetricUtils.ThreadHelper.getCpuTime();
    }
}
