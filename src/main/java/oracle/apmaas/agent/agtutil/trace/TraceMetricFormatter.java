/*
 * Wraps another Formatter so that each record is tallied into static statistics shared by every
 * instance before the wrapped formatter produces the text. Nothing is counted until
 * setEnableTraceMetricCollection(true) builds the counters and three per-level TraceLRU maps;
 * updateMetric tests metric for null, not the flag. getMetricAndReset returns a snapshot and
 * zeroes the state. After collection is disabled, the next call drops the state, and counting
 * stops.
 */
package oracle.apmaas.agent.agtutil.trace;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import oracle.apmaas.common.utility.StackTrace;

public class TraceMetricFormatter extends Formatter {

    public static final int ERROR_LRU_MAX_SIZE = 10;
    public static final int WARNING_LRU_MAX_SIZE = 10;
    public static final int INFO_LRU_MAX_SIZE = 10;

    public static final int LRU_CACHE_MAX_SIZE = 100;

    static AtomicBoolean enableTraceMetric = new AtomicBoolean(false);
    static TraceMetric metric;
    static TraceLRU errorLRU;
    static TraceLRU warningLRU;
    static TraceLRU infoLRU;
    private final Formatter formatter;

    public static void setEnableTraceMetricCollection(boolean enableTraceMetricCollection) {
        if (enableTraceMetricCollection) {
            // Only the false-to-true transition builds state, so a repeated enable keeps current
            // counts. Disabling and re-enabling before a reset replaces the state and loses the
            // unreported counts.
            if (enableTraceMetric.compareAndSet(false, true)) {
                errorLRU = new TraceLRU(LRU_CACHE_MAX_SIZE, ERROR_LRU_MAX_SIZE);
                warningLRU = new TraceLRU(LRU_CACHE_MAX_SIZE, WARNING_LRU_MAX_SIZE);
                infoLRU = new TraceLRU(LRU_CACHE_MAX_SIZE, INFO_LRU_MAX_SIZE);
                metric = new TraceMetric();
            }
        } else {
            enableTraceMetric.set(false);
        }
    }

    public TraceMetricFormatter(Formatter formatter) {
        this.formatter = formatter;
    }

    public static TraceMetric getMetricAndReset() {
        if (metric == null) return null;
        TraceMetric snapshot = new TraceMetric();
        // Each counter is read and zeroed atomically on its own, not as a group.
        snapshot.infoCount.set(metric.infoCount.getAndSet(0));
        snapshot.infoMessages.putAll(infoLRU.getMapAndClear());
        snapshot.warningCount.set(metric.warningCount.getAndSet(0));
        snapshot.warningMessages.putAll(warningLRU.getMapAndClear());
        snapshot.errorCount.set(metric.errorCount.getAndSet(0));
        snapshot.errorMessages.putAll(errorLRU.getMapAndClear());
        snapshot.traceCount.set(metric.traceCount.getAndSet(0));

        if (!enableTraceMetric.get()) {
            metric = null;
            errorLRU = null;
            warningLRU = null;
            infoLRU = null;

        }

        return snapshot;
    }

    @Override
    public String format(LogRecord record) {
        updateMetric(record);
        return formatter.format(record);
    }

    public static void updateMetric(LogRecord record) {
        if (metric != null) {
            final int recordLogLevel = record.getLevel().intValue();
            // A null message becomes the text "null". The raw message is used, so records
            // differing only in parameters share one entry.
            final String message = String.valueOf(record.getMessage());
            final Throwable t = record.getThrown();
            if (recordLogLevel >= Level.SEVERE.intValue()) {
                metric.errorCount.incrementAndGet();
                errorLRU.put(newLogMessage(message, t));
            } else if (recordLogLevel >= Level.WARNING.intValue()) {
                metric.warningCount.incrementAndGet();
                warningLRU.put(newLogMessage(message, t));
            } else if (recordLogLevel >= Level.INFO.intValue() && !"oracle.apmaas.agent.status".equals(record.getLoggerName())) {
                metric.infoCount.incrementAndGet();
                infoLRU.put(newLogMessage(message, t));
            } else if (recordLogLevel <= Level.FINE.intValue()) {
                metric.traceCount.incrementAndGet();
            }
        }
    }

    /**
     * The thrown exception's stack trace is the attachment; null when there is none.
     */
    private static TraceMetric.LogMessage newLogMessage(String message, Throwable t) {
        return new TraceMetric.LogMessage(message, t == null ? null : StackTrace.getStackTrace(t));
    }

    /**
     * Per-level collector: put appends to a lock-free queue, and whichever thread wins the
     * semaphore merges the queue into a size-limited map keyed by message text.
     */
    static class TraceLRU {

        static class LruHashMap<K, V> extends LinkedHashMap<K, V> {
            int maxSize;

            public LruHashMap(int maxSize) {
                this.maxSize = maxSize;
            }

            /**
             * The map keeps insertion order, so an eleventh distinct message evicts the one
             * inserted earliest, count and all; get does not reorder entries.
             */
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                return size() > maxSize;
            }
        }

        /**
         * One fair permit guards map, a plain LinkedHashMap that is touched only while the permit
         * is held.
         */
        final Semaphore semaphore = new Semaphore(1, true);
        final int cacheMaxSize;
        final ConcurrentLinkedQueue<TraceMetric.LogMessage> cache;
        final LruHashMap<String, TraceMetric.LogMessage> map;

        public TraceLRU(int cacheMaxSize, int lruMaxSize) {
            this.cacheMaxSize = cacheMaxSize;
            cache = new ConcurrentLinkedQueue<>();
            map = new LruHashMap<>(lruMaxSize);
        }

        public void put(TraceMetric.LogMessage logMessage) {
            this.cache.add(logMessage);
            // One poll per add keeps the queue near cacheMaxSize (100). On overflow, the oldest
            // unmerged message is dropped uncounted.
            if (this.cache.size() > cacheMaxSize) {
                cache.poll();
            }

            remap();
        }

        private void remap() {
            // Non-blocking: if another thread holds the permit, this message stays queued for the
            // holder or a later put.
            if (semaphore.tryAcquire()) {
                try {
                    // Bounded by the queue size at entry, so one merge cannot run on while other
                    // threads keep adding.
                    for (int i = cache.size(); i > 0; i--) {
                        TraceMetric.LogMessage inbound = cache.poll();
                        if (inbound == null) break;
                        TraceMetric.LogMessage old = map.get(inbound.getMessage());
                        TraceMetric.LogMessage logMessage;
                        if (old == null) {
                            logMessage = inbound;
                            map.put(logMessage.getMessage(), logMessage);
                        } else {
                            logMessage = old;
                            logMessage.attachment = inbound.attachment;
                        }
                        logMessage.count.incrementAndGet();
                        logMessage.lastUpdateTime = System.currentTimeMillis();
                    }
                } finally {
                    semaphore.release();
                }

            }
        }

        public Map<String, TraceMetric.LogMessage> getMapAndClear() {
            try {
                // Waits up to 10 s for a merge to finish; returns an empty map on timeout or
                // interrupt, and the messages stay for the next call.
                if (semaphore.tryAcquire(10, TimeUnit.SECONDS)) {
                    try {
                        // Copied and cleared under the permit; messages still queued are not
                        // included.
                        Map<String, TraceMetric.LogMessage> result = new HashMap<>(map);
                        map.clear();
                        return result;
                    } finally {
                        semaphore.release();
                    }
                }
            } catch (InterruptedException e) {
                System.out.println("OOPS! Thread is interrupted");
                e.printStackTrace(System.out);
                Thread.currentThread().interrupt();
            }
            return new HashMap<>();
        }

    }
}
