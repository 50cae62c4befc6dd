package oracle.apmaas.agent.agtutil.metric.collector;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.apmaas.agent.instrumentation.GlobalDefinitions;
import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.agent.instrumentation.simulator.IJVMContext;
import oracle.apmaas.common.agentToEngine.utils.SenderQueue;

/**
 * The MetricCollector class is a singleton class.
 * <p>
 * The MetricConfig class is used to configure the MetricCollector.
 * Once the MetricCollector is started, the configuration gets read
 * in to apply the configuration. Once the MetricCollector is running,
 * the metric information gets collected at a predetermined interval.
 * The metric information comes in the form of objects. An instance
 * of {@link MetricListener} listener handles collecting this information
 * At a pre-configured interval, the listener returns the collected information
 * at the configured interval.
 * <p>
 */
public class MetricCollector implements MetricCollectorMXBean {
	static final Logger logger = Trace.getLogger(Trace.FunctionalArea.VITAL_SIGN);
	/**************************************************************
	 * Instance properties
	 **************************************************************/
	/**
	 * Metric configuration is needed.
	 * Always refer to this for configuration item.
	 */
	MetricConfig metricConfig = null;
	/**
	 * Timer is used in various places.
	 * This needs to be cancelled when the MetricCollector is shutdown along
	 * with all the scheduled task.
	 */
	Timer timer = null;
	/**
	 * All the listeners are added here when they are registered.
	 * If a metric is not in this set, it is considered disabled
	 */
	ConcurrentMap<String, MetricListener> allListeners = new ConcurrentHashMap<String, MetricListener>();
	/**
	 * Only *enabled* listeners are put in here for handling.
	 * This map will be used for handling.
	 */
	ConcurrentMap<String, MetricHandler> activeHandlers = new ConcurrentHashMap<String, MetricHandler>();
	/**
	 * This holds unsolicited metric if configured to do so.
	 */
	ConcurrentLinkedQueue<MetricWrapper> unsolicitedMetricQueue = new ConcurrentLinkedQueue<MetricWrapper>();
	/**
	 * The handler that handles the metric response/reporting.
	 */
	ReportingTask reportingTask = null;
	/**
	 * The sender that is responsible for sending data to Engine.
	 */
	SenderQueue engineSender = null;

	public static final String METRIC_COLLECTOR = "metric_collector";
	public AtomicLong updateMetricCount = new AtomicLong(0);
	public AtomicLong startupCount = new AtomicLong(0);
	public AtomicLong registerCount = new AtomicLong(0);
	public AtomicLong unregisterCount = new AtomicLong(0);

	/**************************************************************
	 * Singleton
	 **************************************************************/

	private static final Object SINGLETON_MUTEX = new Object();
	private static volatile MetricCollector SINGLETON;
	/**
	 * Under a simulator JVM context, each context keeps its own instance under METRIC_COLLECTOR.
	 * Otherwise one static instance is created with double-checked locking.
	 */
	public static MetricCollector getSingleton() {
		IJVMContext jvmContext = GlobalDefinitions.getSimulatorJVMContext();
		if (jvmContext != null) {
			synchronized (SINGLETON_MUTEX) {
				MetricCollector metricCollector = (MetricCollector) jvmContext.getPropertyReference(METRIC_COLLECTOR);
				if (metricCollector == null) {
					metricCollector = new MetricCollector();
					jvmContext.setPropertyReference(METRIC_COLLECTOR, metricCollector);
				}
				return metricCollector;
			}
		} else {
			if (SINGLETON == null) {
				synchronized (SINGLETON_MUTEX) {
					if (SINGLETON == null) {
						SINGLETON = new MetricCollector();
					}
				}
			}
			return SINGLETON;
		}
	}

	/**************************************************************
	 * Start/stop processes
	 **************************************************************/

	@Override
	public synchronized void startup() {
		startup(null);
	}
	/**
	 * A null config means read it from MetricUtils.ConfigHelper. If that also yields null, the
	 * previous config is kept, or the default is used on first start.
	 */
	public synchronized void startup(MetricConfig config) {
		startupCount.incrementAndGet();
		try {
			logger.log(Level.INFO,"MetricCollector being " + (isRunning() ? "restarted" : "started"));

			// Snapshot the listeners before the reset. register() refuses while no timer exists,
			// so they are registered again only after initTimer.
			ConcurrentMap<String, MetricListener> _existingListeners = new ConcurrentHashMap<String, MetricListener>(allListeners);

			// A cancelled Timer cannot take new tasks, so a fresh one is always created below.
			if (timer != null) {
				timer.cancel();
			}

			timer = null;
			activeHandlers.clear();
			unsolicitedMetricQueue.clear();

			if (config == null) {
				config = MetricUtils.ConfigHelper.readConfig();
			}

			if (config != null) {
				metricConfig = config;
			} else if (metricConfig == null) {
				metricConfig = MetricConfig.getDefaultConfig();
			}

			// Register MBean
			if (metricConfig.enableJmx) {
				// The Config MBean may survive an earlier start. Swapping its implementation
				// avoids registering the same name twice.
				if (MBeanManager.isRegistered("Config")) {
					DynamicMetricMBean mmb = MBeanManager.getMetricMBean("Config");
					mmb.setImplementation(metricConfig);
				} else {
					MBeanManager.registerMBean("Config", metricConfig);
				}
				MBeanManager.registerMBean("MetricCollector", this);
			} else {
				MBeanManager.unregisterMBean("MetricCollector");
				MBeanManager.unregisterMBean("Config");
			}

			// The timer must exist first because both schedule methods call getTimer(). Invalid
			// intervals throw here and fall into the catch.
			initTimer();
			scheduleReportingTask(metricConfig.reportingInterval, metricConfig.reportingStartSecond);
			scheduleReconfigTask(metricConfig.reconfigInterval);

			// allListeners was not cleared, so putIfAbsent returns the same listener and the
			// duplicate check passes.
			for (Map.Entry<String, MetricListener> entry : _existingListeners.entrySet())
				register(entry.getKey(), entry.getValue());

			logger.log(Level.INFO,"MetricCollector is running");
		} catch (Exception e) {
			// Any failure leaves the collector fully shut down: no timer, no MBeans, no listeners.
			logger.log(Level.WARNING,"Failed to start MetricCollector", e);
			shutdown();
		}
	}

	@Override
	public synchronized void shutdown() {
		logger.log(Level.INFO,"Shutdown MetricCollector");

		if (timer != null) {
			timer.cancel();
		}

		timer = null;

		MBeanManager.unregisterMBean("MetricCollector");
		MBeanManager.unregisterMBean("Config");

		// Listeners are deactivated and forgotten, so after the next startup each must call
		// register again.
		for (Map.Entry<String, MetricListener> en : allListeners.entrySet()) {
			MBeanManager.unregisterMBean(en.getKey());
			en.getValue().setActive(false);
		}
		allListeners.clear();
		activeHandlers.clear();
		unsolicitedMetricQueue.clear();
	}

	/**
	 * Only checks whether the timer exists.
	 * It does not check the other properties to determine if it is running properly.
	 */
	@Override
	public boolean isRunning() {
		// Not synchronized; the result can be stale while startup or shutdown is running.
		return getTimer() != null;
	}

	public synchronized void setSender(SenderQueue sender) {
		if (reportingTask != null)
			reportingTask.setSender(sender);
		// Kept so that reporting tasks created later by scheduleReportingTask also get the sender.
		this.engineSender = sender;
	}

	/**************************************************************
	 * Configuration
	 **************************************************************/

	/**
	 * Get the current configuration of this MetricCollector.
	 * Inner instance of cached Metric Configuration (MC) is of MetricConfig type.
	 */
	public synchronized MetricConfig getConfig() {
		return metricConfig;
	}

	/**************************************************************
	 * Update/refresh configuration value
	 **************************************************************/

	private synchronized void scheduleReportingTask(int reportingInterval) {
		scheduleReportingTask(reportingInterval, -1);
	}

	private synchronized void scheduleReportingTask(int reportingInterval, int startAtSecondOfMinute) {
		// Intervals are milliseconds. They must be at least 1000 and either divide 60000 or be a
		// multiple of it: 15000 and 120000 pass, while 7000 (60000 % 7000 = 4000) and 90000 fail.
		if (reportingInterval < 1000)
			throw new IllegalArgumentException("Reporting Interval must be greater than or equal to 1000 [reportingInterval=" + reportingInterval + "]");

		if ((reportingInterval <= 60000 && 60000 % reportingInterval != 0)
				|| (reportingInterval > 60000 && reportingInterval % 60000 != 0))
			throw new IllegalArgumentException("Zero (0) must be congruent to 60000 modulo reportingInterval or it is multiple of 60000 [reportingInterval=" + reportingInterval + "]");

		if (reportingInterval > MetricConfig.DEFAULT_REPORTING_INTERVAL_MAX)
			throw new IllegalArgumentException("Reporting interval is larger than maximum [max=" + MetricConfig.DEFAULT_REPORTING_INTERVAL_MAX + "][reportingInterval=" + reportingInterval + "]");

		// Out-of-range seconds become a random second 0..59. The value 60 is kept and then reduced
		// to 0 by % 60.
		if (startAtSecondOfMinute < 0 || startAtSecondOfMinute > 60)
			startAtSecondOfMinute = (int) (Math.random() * 60);

		// Start from the current minute at the chosen second, then step by the interval. For now =
		// 10:00:20, second 0 and interval 15000, the first run is 10:00:45, the first step not
		// earlier than 10:00:35.
		GregorianCalendar gCalendar = new GregorianCalendar(Locale.US);
		gCalendar.set(Calendar.SECOND, startAtSecondOfMinute % 60);
		gCalendar.set(Calendar.MILLISECOND, 0);

		/* move the start time past the next full interval from now */
		while (gCalendar.getTime().getTime() < System.currentTimeMillis() + reportingInterval)
			gCalendar.add(Calendar.MILLISECOND, reportingInterval);

		// Cancel the old task before scheduling, so only one reporting task ever runs.
		if (reportingTask != null) {
			reportingTask.cancel();
			reportingTask = null;
		}

		ReportingTask _reportingTask = new ReportingTask(this, gCalendar.getTime().getTime());
		if (engineSender != null)
			_reportingTask.setSender(engineSender);

		getTimer().scheduleAtFixedRate(_reportingTask, gCalendar.getTime(), reportingInterval);

		reportingTask = _reportingTask;
	}

	private synchronized void scheduleReconfigTask(int reconfigInterval) {
		if (reconfigInterval < 1000)
			throw new IllegalArgumentException("Reconfig Interval must be greater than or equal to 1000 [reconfigInterval=" + reconfigInterval + "]");
		// Timer.schedule is fixed-delay. The first run comes one interval after scheduling.
		getTimer().schedule(new ReconfigTask(this), metricConfig.reconfigInterval, metricConfig.reconfigInterval);
	}

	/**************************************************************
	 * Register MBean
	 **************************************************************/

	/**
	 * Register a listener under the given identity.
	 */
	public synchronized boolean register(String identity, MetricListener listener) {
		registerCount.incrementAndGet();
		if(listener == null) throw new IllegalArgumentException("listener is null [identity=" + identity + "]");

		// store all listener here. this will include those that are disabled so that if
		// any configuration change requires it to be enabled, it will know what to do.
		if(!isRunning()) {
			listener.setActive(false);
			return false;
		}

		// The listener stays in allListeners even when it is disabled below, so setActive(true) or
		// a restart can enable it later.
		Object registeredListener = allListeners.putIfAbsent(identity, listener);
		// A different listener already holds this identity. The first one wins and the newcomer is
		// deactivated.
		if(registeredListener != listener && registeredListener != null) {
			listener.setActive(false);
			return false;
		}

		if(!isEnabled(identity)) {
			MBeanManager.unregisterMBean(identity);
			listener.setActive(false);
			return false;
		}

		boolean _isAdded = false;

		if(listener instanceof TimedCollection) {
			int _collectionInterval = ((TimedCollection) listener).getCollectionInterval();
			// A collection interval of 0 means no timer of its own. Negative values and values
			// equal to the reporting interval are both folded to 0.
			if(_collectionInterval < 0 || _collectionInterval == metricConfig.reportingInterval) {
				_collectionInterval = 0;
			}

			// An identity that already has a handler keeps it, so a repeated register never
			// schedules a second timer task.
			MetricHandler handler = activeHandlers.get(identity);
			if(handler == null) {
				if(listener instanceof ScheduledMetricListener) {
					handler = new ScheduledMetricHandler(identity, (ScheduledMetricListener) listener, _collectionInterval);
				} else if(listener instanceof AggregateMetricListener) {
					handler = new AggregateMetricHandler(identity, (AggregateMetricListener) listener, _collectionInterval);
				} else {
					// A TimedCollection that is neither scheduled nor aggregate aborts with an
					// exception, even though it is already stored in allListeners.
					throw new IllegalArgumentException("listener is not supported [listenerClass=" + listener.getClass().getName() + "]");
				}

				activeHandlers.put(identity, handler);
				if(_collectionInterval > 0) {
					getTimer().scheduleAtFixedRate((TimerTask) handler, _collectionInterval, _collectionInterval);
				}
			}

			_isAdded = true;
		} else if(listener instanceof InstanceMetricListener) {
			// Replaces any existing handler for this identity without checking.
			MetricHandler handler = new InstanceMetricHandler(identity, (InstanceMetricListener) listener);

			activeHandlers.put(identity, handler);

			_isAdded = true;
		} else {
			logger.log(Level.INFO,
					"Unable to register listener with unknown type" +
							" [identity=" + identity + "]" +
							"[listener=" + listener.getClass().getName() + "]");
		}

		if(_isAdded) {
			listener.setActive(_isAdded);
			// MBean failures are only logged. The listener still counts as registered.
			try {
				if (metricConfig.enableJmx) {
					MBeanManager.registerMBean(identity, listener);
				} else {
					MBeanManager.unregisterMBean(identity);
				}
			} catch(Exception e) {
				logger.log(Level.INFO,
						"Unable to register metric mbean" +
								" [identity=" + identity + "]" +
								"[listener=" + listener + "]", e);
			}
		}

		return _isAdded;
	}

	/**
	 * Removal from allListeners means neither startup nor setActive(true) can re-register it. Only
	 * the two timer-based handler types have a task to cancel.
	 */
	public void unregister(String identity) {
		unregisterCount.incrementAndGet();

		// remove from both so it never resurrects
		MBeanManager.unregisterMBean(identity);
		allListeners.remove(identity);

		MetricHandler handler = activeHandlers.remove(identity);

		if(handler != null && handler instanceof ScheduledMetricHandler) {
			((ScheduledMetricHandler) handler).cancel();
		} else if(handler != null && handler instanceof AggregateMetricHandler) {
			((AggregateMetricHandler) handler).cancel();
		}
	}

	@Override
	public boolean isEnabled(String identity) {
		return metricConfig.isEnabled(identity);
	}

	@Override
	public boolean isActive(String identity) {
		return activeHandlers.containsKey(identity);
	}

	@Override
	public void setActive(String identity, boolean active) {
		if(active) {
			// attempt to register
			MetricListener listener = allListeners.get(identity);

			// register also registers the MBean, or unregisters it for a disabled identity or with
			// JMX off.
			if (listener != null) {
				register(identity, listener);
			}
		} else {
			MetricListener listener = allListeners.get(identity);

			if(listener != null) {
				listener.setActive(false);
			}

			MetricHandler handler = activeHandlers.remove(identity);

			if(handler != null && handler instanceof ScheduledMetricHandler) {
				((ScheduledMetricHandler) handler).cancel();
			} else if(handler != null && handler instanceof AggregateMetricHandler) {
				((AggregateMetricHandler) handler).cancel();
			}

			MBeanManager.unregisterMBean(identity);
		}
	}

	/**************************************************************
	 * Update Metric Info
	 **************************************************************/

	/**
	 * This does not guarantee that the metric was accepted or not.
	 *
	 * @return true if an attempt is made to accept the metric; otherwise, false for sure.
	 */
	public boolean updateMetric(String identity, Object metric) {
		updateMetricCount.incrementAndGet();
		if(!isRunning()) return false;

		MetricHandler handler = activeHandlers.get(identity);

		if(handler != null) {
			// Scheduled handlers are not fed from here and get false. Identities without a handler
			// go to the unsolicited queue only when that option is enabled; startup and shutdown
			// clear the queue.
			if(handler instanceof AggregateMetricHandler) {
				handler.updateMetric(System.currentTimeMillis(), metric);
				return true;
			} else if(handler instanceof InstanceMetricHandler) {
				handler.updateMetric(System.currentTimeMillis(), metric);
				return true;
			} else {
				return false;
			}
		} else if(metricConfig.enableUnsolicitedMetric) {
			unsolicitedMetricQueue.add(new MetricWrapper(identity, System.currentTimeMillis(), metric));
			return true;
		} else {
			return false;
		}
	}

	/**************************************************************
	 * MBean operations
	 **************************************************************/

	@Override
	public void resetMBeanLifetime(String identity) {
		DynamicMetricMBean mbean = MBeanManager.getMetricMBean(identity);

		mbean.resetLifetime();
	}

	@Override
	public long getUpdateMetricCount() {
		return updateMetricCount.get();
	}

	@Override
	public long getStartupCount() {
		return startupCount.get();
	}

	@Override
	public long getRegisterCount() {
		return registerCount.get();
	}

	@Override
	public long getUnregisterCount() {
		return unregisterCount.get();
	}

	/**************************************************************
	 * Timer facilities
	 **************************************************************/

	/**
	 * Initialize the Timer instance.
	 * This is called by the startup method.
	 * The timer will be canceled during shutdown which can't be resurrected.
	 */
	protected void initTimer() {
		// Daemon thread, so the timer never keeps the JVM alive.
		timer = new Timer("Oracle APMaaS  MetricCollectorTimer", true);
	}
	/**
	 * Get the Timer instance.
	 * The timer will be canceled during shutdown.
	 */
	protected Timer getTimer() {
		return timer;
	}
}
