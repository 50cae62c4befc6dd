/*
 * Timer task that, once per reporting interval, drains the collector's metrics into a JSON report
 * on disk and, at most once per interval boundary, converts them into observations for the engine
 * sender queue. run first rejects calls that come within half an interval of the previous one. It
 * then derives an engine reporting time aligned to firstScheduleTime and gathers unsolicited
 * metrics and every active handler's wrappers into one JsonReport. Each handler's wrappers are
 * fetched once and shared by the JSON and engine paths, and each path has its own error handling,
 * so one failure does not stop the other paths or later handlers.
 */
package oracle.apmaas.agent.agtutil.metric.collector;

import java.util.Map;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.apmaas.agent.agtutil.metric.collector.internal.OutOfBandThreadUpdate;
import oracle.apmaas.agent.agtutil.metric.collector.internal.OutOfBandThreadUpdate.Type;
import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.agent.instrumentation.Trace.FunctionalArea;
import oracle.apmaas.common.agentToEngine.base.IGenericObservation;
import oracle.apmaas.common.agentToEngine.base.IObservation;
import oracle.apmaas.common.agentToEngine.metrics.IMetricSet;
import oracle.apmaas.common.agentToEngine.utils.SenderQueue;

public class ReportingTask extends TimerTask {

    private static Logger s_logger = Trace.getLogger(FunctionalArea.VITAL_SIGN);

    static final String AS_METRIC_PREFIX = "AS_Metric";

    final MetricCollector collector;
    /**
     * Anchor for interval alignment: engine reporting times fall one millisecond before
     * firstScheduleTime plus a whole number of reportingInterval milliseconds.
     */
    final long firstScheduleTime;
    final int reportStartSecond;

    /**
     * Milliseconds, copied from the collector's config at construction. It must be non-zero,
     * because run divides by it and takes a remainder by it.
     */
    final long reportingInterval;

    /**
     * While this is null, run still writes JSON but skips every engine send.
     */
    SenderQueue engineSender;

    /**
     * Both start at zero, so the first run passes both the rapid-execution check and the
     * engine-time check.
     */
    long lastExecutionTime = 0;
    long lastEngineReportingTime = 0;

    public ReportingTask(MetricCollector collector, long firstScheduleTime) {
        this.collector = collector;
        this.firstScheduleTime = firstScheduleTime;

        reportingInterval = collector.metricConfig.reportingInterval;
        reportStartSecond = collector.metricConfig.reportingStartSecond;
    }

    public void setSender(SenderQueue sender) {
        engineSender = sender;
    }

    public SenderQueue getSender() {
        return engineSender;
    }

    /**
     * Static, so one call to enabled stops every ReportingTask instance; volatile, so the timer
     * thread sees the change on its next run.
     */
    private static volatile boolean m_isActive = true;

    public static void enabled(boolean isActive) {
        m_isActive = isActive;
    }

    @Override
    public void run() {
        if (!m_isActive)
            return;

        long currentTime = System.currentTimeMillis();

        if (s_logger.isLoggable(Level.FINE)) {
            s_logger.log(Level.FINE, "Reporting Task - start");
        }

        // Case: Attempting to execute again too shortly
        if (lastExecutionTime + (reportingInterval / 2) > currentTime) {
            s_logger.log(Level.FINE, "Skip All Reporting - Rapid execution "
                    + "[lastExecutionTime=" + lastExecutionTime + "]"
                    + "[currentTime=" + currentTime + "]"
                    + "[reportingInterval=" + reportingInterval + "]"
                    + "[timeDifference=" + (currentTime - lastExecutionTime) + "]");

            // A skipped run still moves the reference point. With a 60000 ms interval, after a run
            // at t, calls at t+20 s and t+40 s are both skipped.
            lastExecutionTime = currentTime;
            return;
        }

        // Case: Skip engine reporting rapidly
        //       15 ms is added to the current time to compensate for execution time
        //       1 ms is subtracted: reporting time starts at 0, so the last millisecond is excluded from reporting.
        long t_currentTime = currentTime + 15;
        long diff = t_currentTime - firstScheduleTime;
        // Rounds the compensated time down to the latest interval boundary counted from
        // firstScheduleTime, then subtracts one. With firstScheduleTime 1000, interval 60000 and
        // currentTime 61000: 61015, diff 60015, remainder 15, result 60999. A slightly early run
        // at 120990 gives 121005, remainder 5, result 120999.
        long engineReportingTime = (t_currentTime - (diff % reportingInterval)) - 1;

        // A second run within the same interval yields the same boundary, so it is not newer. Zero
        // then marks this run as JSON only, with nothing sent to the engine.
        if (engineReportingTime <= lastEngineReportingTime) {
            s_logger.log(Level.FINE, "Skip Engine Reporting - Engine reporting time invalid "
                    + "[engineReportingTime=" + engineReportingTime + "]"
                    + "[lastEngineReportingTime=" + lastEngineReportingTime + "]"
                    + "[currentTime=" + currentTime + "]"
                    + "[compensatedTime=" + t_currentTime + "]"
                    + "[reportingInterval=" + reportingInterval + "]"
                    + "[timeDifference=" + (currentTime - lastEngineReportingTime) + "]");
            engineReportingTime = 0;

        } else {
            lastEngineReportingTime = engineReportingTime;
        }

        // Records this thread's CPU time as a MetricCollector update before collecting;
        // OutOfBandThreadMetricListener turns successive readings into deltas.
        try {
            //Update metric
            collector.updateMetric("Internal.OutOfBandThread", new OutOfBandThreadUpdate(Type.MetricCollector));

            // Get configuration information
            MetricConfig config = collector.getConfig();

            // Read metrics
            JsonReport asMetricJsonReport = new JsonReport();
            // The run's start time also fills any wrapper timestamp that is still zero.
            asMetricJsonReport.timestamp = currentTime;

            MetricWrapper unsolicitedMetric;
            // Unsolicited metrics go to JSON only, with no listener, and never reach the engine
            // path.
            while ((unsolicitedMetric = collector.unsolicitedMetricQueue.poll()) != null) {
                populateJsonMetricMap(asMetricJsonReport, null, currentTime, unsolicitedMetric);
            }

            for (Map.Entry<String, MetricHandler> en : collector.activeHandlers.entrySet()) {
                String identity = en.getKey();
                MetricHandler handler = en.getValue();
                MetricListener listener = handler.getListener();

                MetricWrapper[] wrappers;
                try {
                    // Called once per handler per run. For the queue-based handler this clears the
                    // pending wrappers, which is why the JSON and engine paths below share this
                    // one array. If it throws, the handler contributes nothing this run.
                    wrappers = handler.getMetricAndReset();
                } catch (Exception e) {
                    Trace.getLogger(FunctionalArea.VITAL_SIGN).log(
                            Level.FINEST,
                            "Failed to retrieve metric and reset "
                                    + "[identity=" + identity + "]"
                                    + "[handler" + handler + "]"
                                    + "[listener=" + listener + "]",
                            e);
                    continue;
                }

                try {
                    if (config.isJsonEnabled(identity))
                        populateJsonMetricMap(asMetricJsonReport, listener, currentTime, wrappers);
                } catch (Exception e) {
                    Trace.getLogger(FunctionalArea.VITAL_SIGN).log(
                            Level.FINEST,
                            "Failed to populate json metric "
                                    + "[identity=" + identity + "]"
                                    + "[handler" + handler + "]"
                                    + "[listener=" + listener + "]",
                            e);
                }

                try {
                    // Sent only when this run holds a fresh boundary, the identity is
                    // engine-enabled and a sender is set. Because forceTimestampParam is true, the
                    // boundary time becomes every epoch.
                    if (engineReportingTime > 0 && config.isEngineEnabled(identity) && engineSender != null)
                        sendServerMetric(listener, engineReportingTime, true, wrappers);
                } catch (Exception e) {
                    Trace.getLogger(FunctionalArea.VITAL_SIGN).log(
                            Level.FINEST,
                            "Failed to send metric to server "
                                    + "[identity=" + identity + "]"
                                    + "[handler" + handler + "]"
                                    + "[listener=" + listener + "]",
                            e);
                }
            }

            // Write metrics to disk
            try {
                if (!asMetricJsonReport.metrics.isEmpty()) {
                    // The limit passed is maxLogCount minus one, floored at zero (5 gives 4, 0
                    // gives 0). Pruning runs before the new report is written.
                    MetricUtils.ReportHelper.deleteOldJsonReport(AS_METRIC_PREFIX, Math.max(
                            collector.metricConfig.maxLogCount - 1, 0));
                    MetricUtils.ReportHelper.writeJsonReport(AS_METRIC_PREFIX, currentTime, asMetricJsonReport);
                }
            } catch (Exception e) {
                Trace.getLogger(FunctionalArea.VITAL_SIGN).log(
                        Level.FINEST,
                        "Failed to write metric log",
                        e);
            }

            if (s_logger.isLoggable(Level.FINE)) {
                s_logger.log(Level.FINE, "Reporting Task - done");
            }
        } catch (Exception ex) {
            // Only failures outside the per-handler try blocks reach here, such as the update or
            // getConfig call. The finally block still records currentTime.
            s_logger.log(Level.INFO, "Failed to report metrics", ex);
            return;
        } finally {
            lastExecutionTime = currentTime;
        }
    }

    /**
     * Adds every wrapper to the report, including ones whose metric is null, which are only
     * logged. Wrappers without a timestamp get the run time. The listener appears only in log text
     * and may be null.
     */
    private void populateJsonMetricMap(JsonReport report, MetricListener listener, long timestamp, MetricWrapper... wrappers) {
        for (MetricWrapper w : wrappers) {
            if (w.metric == null) {
                Trace.getLogger(FunctionalArea.VITAL_SIGN).log(
                        Level.FINEST,
                        "Metric is not available (json) "
                                + "[identity=" + w.identity + "]"
                                + "[className=" + w.className + "]"
                                + "[listener=" + listener + "]"
                                + "[metricObject=" + w.metric + "]");
            }

            if (w.timestamp == 0)
                w.timestamp = timestamp;

            report.metrics.add(w);
        }
    }

    /**
     * Converts each wrapper through listener.getMetricSet and queues the result. An IMetricSet
     * gets its epoch overwritten: with the given time when forced, otherwise with the wrapper's
     * own time, falling back to the given time if that is zero. An IGenericObservation is queued
     * unchanged, and a null result sends nothing. A failure on one wrapper is logged and the loop
     * continues.
     */
    private void sendServerMetric(MetricListener listener, long timestamp, boolean forceTimestampParam,
            MetricWrapper... wrappers) {
        for (MetricWrapper w : wrappers) {
            if (w.metric == null) {
                Trace.getLogger(FunctionalArea.VITAL_SIGN).log(
                        Level.FINEST,
                        "Metric is not available (send) "
                                + "[identity=" + w.identity + "]"
                                + "[className=" + w.className + "]"
                                + "[listener=" + listener + "]"
                                + "[metricObject=" + w.metric + "]");
            }

            try {
                Object metricSet = listener.getMetricSet(w.identity, w.metric);
                if (metricSet != null) {
                    if (metricSet instanceof IMetricSet) {
                        if (forceTimestampParam)
                            ((IMetricSet) metricSet).setMetricEpoch(timestamp);
                        else
                            ((IMetricSet) metricSet).setMetricEpoch(w.timestamp == 0 ? timestamp : w.timestamp);

                        engineSender.add((IObservation) metricSet);
                    } else if (metricSet instanceof IGenericObservation) {
                        engineSender.add((IObservation) metricSet);
                    }
                }
            } catch (Exception ex) {
                Trace.getLogger(FunctionalArea.VITAL_SIGN).log(
                        Level.FINEST,
                        "Unable to send metrics "
                                + "[identity=" + w.identity + "]"
                                + "[className=" + w.className + "]"
                                + "[listener=" + listener + "]"
                                + "[metricObject=" + w.metric + "]");
            }
        }
    }
}
