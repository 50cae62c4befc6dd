/*
 * Buffers individual metric values for one identity. updateMetric publishes each value to the
 * MBean and queues it with its timestamp, and getMetricAndReset drains everything queued so far.
 * For listeners whose isSingular is true, each update replaces the queue contents, so at most the
 * newest value is pending.
 */
package oracle.apmaas.agent.agtutil.metric.collector;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

class InstanceMetricHandler implements MetricHandler {
    private final String identity;
    private final long creationTime;
    private final InstanceMetricListener listener;
    /**
     * The lock-free queue lets updates and drains run on different threads without a lock.
     */
    private final ConcurrentLinkedQueue<MetricWrapper> queue = new ConcurrentLinkedQueue<MetricWrapper>();
    
    InstanceMetricHandler(String identity, InstanceMetricListener listener) {
        this.creationTime = System.currentTimeMillis();
        this.identity = identity;
        this.listener = listener;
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
    
    /**
     * Updates the metric.
     * 
     * @param timestamp Epoch time for metric
     * @param metric Instance to add to the current list
     */
    public void updateMetric(long timestamp, Object metric) {
        MetricWrapper wrapper = new MetricWrapper(identity, timestamp, metric);
        MBeanManager.updateMetricMBean(identity, metric);

        // Optimization to ensure only one value is maintained to be sent
        if (listener.isSingular())
            queue.clear();

        queue.add(wrapper);
    }
    
    public MetricWrapper[] getMetricAndReset() {
        List<MetricWrapper> result = new ArrayList<MetricWrapper>();
        MetricWrapper w = null;
        // poll runs until the queue is empty. Values added during the drain may land in this
        // result or wait for the next call.
        while ((w = queue.poll()) != null)
            result.add(w);
        return result.toArray(new MetricWrapper[result.size()]);
    }
}
