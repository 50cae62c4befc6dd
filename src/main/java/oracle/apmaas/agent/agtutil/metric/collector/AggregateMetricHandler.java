/*
 * Collects one identity's aggregate metric from its listener. The aggregate object is made once by
 * the listener in the constructor and passed back on every update and reset. With a positive
 * interval, each timer run takes and resets the aggregate, publishes it to the MBean, and buffers
 * it with its timestamp until getMetricAndReset drains the buffer. With no interval,
 * getMetricAndReset aggregates directly on demand.
 */
package oracle.apmaas.agent.agtutil.metric.collector;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;
import java.util.logging.Level;

import oracle.apmaas.agent.instrumentation.Trace;

class AggregateMetricHandler extends TimerTask implements MetricHandler {
    final long creationTime;
    final String identity;
    final AggregateMetricListener listener;
    final AggregateMetric aggMetric;

    final int collectionInterval;
    long lastExecutionTime = 0;

    int failureCount = 0;

    List<MetricWrapper> queue = new ArrayList<MetricWrapper>();

    AggregateMetricHandler(String identity, AggregateMetricListener listener, int collectionInterval) {
        this.creationTime = System.currentTimeMillis();
        this.identity = identity;
        this.listener = listener;
        this.collectionInterval = collectionInterval;
        this.aggMetric = listener.initializeAggregateMetric();
    }

    public String getIdentity() {
        return identity;
    }

    public long getCreationTime() {
        return creationTime;
    }

    public MetricListener getListener() {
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
        // Runs closer than half an interval apart are skipped. With a 60000 ms interval and the
        // last run at 100000, a run at 120000 only records its time, because 100000+30000 >
        // 120000. Recording that time pushes the next allowed run further out.
        if ((lastExecutionTime + collectionInterval/2) > currentTime) {
            // Spurious call awaking
            lastExecutionTime = currentTime;
            return;
        }

        try {
            Object metric = listener.getAggregateMetricAndReset(identity, aggMetric);
            MBeanManager.updateMetricMBean(identity, metric);
            synchronized (queue) {
                queue.add(new MetricWrapper(identity, currentTime, metric));
            }
            // failureCount only counts consecutive failures; a success sets it back to zero.
            failureCount = 0;
        } catch (Exception ex) {
            Trace.getLogger(Trace.FunctionalArea.VITAL_SIGN)
                    .log(Level.FINEST, "Failed to collect metric [identity="+identity+"][listener="+listener.getClass()+"]", ex);
            failureCount++;
            return;
        } finally {
            // finally also runs on the failure return, so a failed collection still counts as the
            // last execution for the half-interval check.
            lastExecutionTime = currentTime;            
        }
    }

    /**
     * Updates the metric.
     *
     * @param timestamp Epoch time for metric
     */
    public void updateMetric(long timestamp, Object metric) {
        // The timestamp is not used; the listener folds the value into the shared aggregate.
        listener.updateMetric(identity, aggMetric, metric);
    }

    public MetricWrapper[] getMetricAndReset() {

        // This is case of runtime collection
        if (collectionInterval > 0) {
            // With a positive interval, this returns everything the timer buffered since the last
            // call and empties the buffer, under the lock the timer's add takes.
            synchronized (queue) {
                MetricWrapper[] result = queue.toArray(new MetricWrapper[queue.size()]);
                queue.clear();
                return result;
            }
        }

        // No collection interval: aggregate on demand
        Object metric = listener.getAggregateMetricAndReset(identity, aggMetric);
        MBeanManager.updateMetricMBean(identity, metric);
        // On-demand results use the two-argument MetricWrapper, so no collection time is passed
        // with them.
        return new MetricWrapper[] { new MetricWrapper(identity, metric) };
    }
}
