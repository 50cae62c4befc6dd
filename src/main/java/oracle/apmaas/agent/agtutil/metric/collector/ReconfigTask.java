/*
 * A timer task that reapplies the metric collector config when its source changes. If the current
 * config came from the JSON file, that file's timestamp is watched; the "Config" dynamic MBean's
 * modification time is also checked. Both baselines are recorded at construction. Each run does at
 * most one reload, and the file takes precedence. Exceptions are caught and logged, so the task
 * keeps running on later ticks.
 */
package oracle.apmaas.agent.agtutil.metric.collector;

import java.util.TimerTask;
import java.util.logging.Level;

import oracle.apmaas.agent.instrumentation.Trace;

public class ReconfigTask extends TimerTask {

	long lastFileModifiedTime = 0;
	long lastMBeanModifiedTime = 0;
	final MetricCollector collector;

	public ReconfigTask(MetricCollector collector) {
		this.collector = collector;
		
		DynamicMetricMBean metricMBean = MBeanManager.getMetricMBean("Config");
		if(metricMBean != null) {
			lastMBeanModifiedTime = metricMBean.getLastModifiedTime();
		}
		
		lastFileModifiedTime = MetricUtils.ConfigHelper.getLastModifiedTime();
	}
	
	@Override
	public void run() {
		try {
			// The timestamp is updated only after startup returns, so a startup that throws is
			// retried on the next run.
			if(collector.getConfig().isReadFromFile && MetricUtils.ConfigHelper.getLastModifiedTime() != lastFileModifiedTime) {
				collector.startup();
				lastFileModifiedTime = MetricUtils.ConfigHelper.getLastModifiedTime();
				return;
			}
			
			DynamicMetricMBean metricMBean = MBeanManager.getMetricMBean("Config");
			if (metricMBean != null && metricMBean.getLastModifiedTime() != lastMBeanModifiedTime) {
				// Likewise, the baseline advances only after the new config has been applied.
				collector.startup((MetricConfig)metricMBean.getImplementation());
				lastMBeanModifiedTime = metricMBean.getLastModifiedTime();
				return;
			}
			
		} 
		catch (Exception e) {
			Trace.getLogger(Trace.FunctionalArea.VITAL_SIGN).log(Level.INFO, "Failed to apply new config", e);
		}		
	}
}
