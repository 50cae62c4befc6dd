/*
 * Timer-driven handler that polls a ScheduledMetricListener every collection interval, publishes
 * each value through MBeanManager, and buffers it with its collection time until getMetricAndReset
 * drains the buffer. With a collection interval of zero or less, getMetricAndReset polls the
 * listener itself at report time instead. Explicit updates are rejected.
 */
package oracle.apmaas.agent.agtutil.metric.collector;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;
import java.util.logging.Level;

import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.agent.instrumentation.Trace.FunctionalArea;

class ScheduledMetricHandler extends TimerTask implements MetricHandler {

    final long creationTime;
    final String identity;
    final ScheduledMetricListener listener;

    /**
     * Milliseconds: run compares half of it against System.currentTimeMillis differences.
     */
    final int collectionInterval;

    long lastExecutionTime = 0;
    int failureCount = 0;

    /**
     * Filled by run and emptied by getMetricAndReset; each entry is one successful poll.
     */
    List<MetricWrapper> queue = new ArrayList<MetricWrapper>();

    ScheduledMetricHandler(String identity, ScheduledMetricListener listener, int collectionInterval) {
        creationTime = System.currentTimeMillis();
        this.identity = identity;
        this.listener = listener;
        this.collectionInterval = collectionInterval;
    }

    @Override
    public String getIdentity() {
        return identity;
    }

    @Override
    public long getCreationTime() {
        return creationTime;
    }

    @Override
    public ScheduledMetricListener getListener() {
        return listener;
    }

    public int getCollectionInterval() {
        return collectionInterval;
    }

    public long getLastExecutionTime() {
        return lastExecutionTime;
    }

    public int getFailureCount() {
        return failureCount;
    }

    @Override
    public void run() {

        long currentTime = System.currentTimeMillis();
        // Case: Attempting to execute again too shortly
        if (lastExecutionTime + (collectionInterval / 2) > currentTime) {
            lastExecutionTime = currentTime;
            return;
        }

        try {
            Object metric = listener.getMetric(identity);
            MBeanManager.updateMetricMBean(identity, metric);
            queue.add(new MetricWrapper(identity, currentTime, metric));
            failureCount = 0; // failure count should only increment if getMetric() consistently fails
        } catch (Exception ex) {
            Trace.getLogger(FunctionalArea.VITAL_SIGN).log(
                    Level.FINEST,
                    "Failed to collect metric "
                            + "[identity=" + identity + "]"
                            + "[listener=" + listener.getClass() + "]",
                    ex);
            // Counts consecutive failures only, since a success resets it; the finally block
            // records the time either way.
            failureCount++;
        } finally {
            lastExecutionTime = currentTime;
        }
    }

    @Override
    public void updateMetric(long timestamp, Object metric) {
        throw new UnsupportedOperationException("Explicit metric update is not supported for scheduled metric "
                + "[identity=" + identity + "]");
    }

    @Override
    public MetricWrapper[] getMetricAndReset() {
        if (collectionInterval > 0) {
            // Returns the buffered wrappers in collection order, possibly as an empty array.
            MetricWrapper[] result = queue.toArray(new MetricWrapper[queue.size()]);
            queue.clear();
            return result;
        } else {
            // On-demand path: exceptions from getMetric propagate to the caller, and the wrapper
            // is built without passing a time.
            Object metric = listener.getMetric(identity);
            MBeanManager.updateMetricMBean(identity, metric);
            return new MetricWrapper[] { new MetricWrapper(identity, metric) };
        }
    }
}
