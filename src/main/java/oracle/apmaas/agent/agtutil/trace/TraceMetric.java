/*
 * Holds one period of log statistics: atomic counters per level group plus per-level maps from
 * message text to LogMessage. TraceMetricFormatter fills a live instance and builds a fresh one as
 * the snapshot that getMetricAndReset returns.
 */
package oracle.apmaas.agent.agtutil.trace;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class TraceMetric {

    public AtomicInteger infoCount = new AtomicInteger(0);
    public AtomicInteger warningCount = new AtomicInteger(0);
    public AtomicInteger errorCount = new AtomicInteger(0);
    public AtomicInteger traceCount = new AtomicInteger(0); // FINE, FINER, FINEST

    public enum TYPE {
        INFO, WARNING, ERROR
    }

    /**
     * Keyed by the raw record message text. In snapshots these hold the merged entries drained
     * from the formatter's per-level TraceLRU maps.
     */
    public ConcurrentHashMap<String, LogMessage> infoMessages = new ConcurrentHashMap<String, LogMessage>();
    public ConcurrentHashMap<String, LogMessage> warningMessages = new ConcurrentHashMap<String, LogMessage>();
    public ConcurrentHashMap<String, LogMessage> errorMessages = new ConcurrentHashMap<String, LogMessage>();

    public static class LogMessage {
        /**
         * Set at construction and reset by each merge in TraceLRU.remap. count starts at 0 and
         * rises once per merge, so a message merged three times has count 3.
         */
        public long lastUpdateTime = 0;
        public AtomicInteger count = new AtomicInteger(0);
        public String message;
        /**
         * Replaced by the latest merged occurrence's attachment, so it goes back to null when the
         * newest occurrence had no exception.
         */
        public String attachment = null;

        public LogMessage(String message, String attachment) {
            this.message = message;
            this.attachment = attachment;
            this.lastUpdateTime = System.currentTimeMillis();
        }

        public long getLastUpdateTime() {
            return lastUpdateTime;
        }

        public int getCount() {
            return count.get();
        }

        public String getMessage() {
            return message;
        }

        public String getAttachment() {
            return attachment;
        }

        @Override
        public String toString() {
            return "LogMessage{" +
                    "lastUpdateTime=" + lastUpdateTime +
                    ", count=" + count +
                    ", message='" + message + '\'' +
                    ", attachment=" + attachment +
                    '}';
        }
    }

}
