/*
 * Static helpers for the metric collector. They cover per-thread allocation and CPU readings
 * through JMX, shallow and recursive object sizes through the Instrumentation API, loading, saving
 * and converting the collector's JSON config file, and writing and pruning timestamped JSON report
 * files in the agent log directory. Failures are swallowed: they are logged at FINEST or turned
 * into 0, -1 or null, so callers must treat those values as "unavailable". Object sizing depends
 * on shared static state, namely the Instrumentation instance, the deep-size flag and the
 * collector singleton's config.
 */
package oracle.apmaas.agent.agtutil.metric.collector;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.instrument.Instrumentation;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import oracle.apmaas.agent.instrumentation.Agent;
import oracle.apmaas.agent.instrumentation.DirectoryLocation;
import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.common.agentToEngine.configuration.agent.IMetricCollectorSettings;
import oracle.apmaas.common.agentToEngine.configuration.agent.MetricCollectorSettings;
import oracle.apmaas.repackaged.org.codehaus.jackson.map.ObjectMapper;

public class MetricUtils {

	/**
	 * Shared by all the nested helpers below.
	 */
	final static Logger logger = Trace.getLogger(Trace.FunctionalArea.VITAL_SIGN);

	public static class ThreadHelper {
	    private final static MBeanServer MB_SERVER = MBeanHelper.getPlatformMBeanServer();
		private final static ThreadMXBean THREAD_MX_BEAN = ManagementFactory.getThreadMXBean();
		/**
		 * Names the primitive long parameter type, so that MBeanServer.invoke resolves
		 * getThreadAllocatedBytes(long) and not an overload.
		 */
		private final static String GET_THREAD_ALLOCATED_BYTES_SIGNATURES[] = {long.class.getName()};
		private final static String GET_THREAD_ALLOCATED_BYTES_METHOD = "getThreadAllocatedBytes";
		private final static ObjectName THREAD_MX_BEAN_OBJECT_NAME = MBeanHelper.getObjectName("java.lang:type=Threading");
		
		public static long getAllocatedBytes() {
			try {
				long threadId = Thread.currentThread().getId();
				// Calls the operation by name through the MBean server, so the code needs no
				// compile-time interface that declares it. Any exception yields 0, including a
				// NullPointerException from unboxing a null result.
				return (Long) MB_SERVER.invoke(THREAD_MX_BEAN_OBJECT_NAME, GET_THREAD_ALLOCATED_BYTES_METHOD, new Object[] {threadId}, GET_THREAD_ALLOCATED_BYTES_SIGNATURES);
			} catch (Exception ignore) {
				return 0L;
			}
		}
		public static long getCpuTime() {
			try {
				// Returns nanoseconds for the current thread; an exception such as
				// UnsupportedOperationException becomes 0, while the JMX value -1 for disabled
				// measurement passes through unchanged.
				return THREAD_MX_BEAN.getCurrentThreadCpuTime();
			} catch (Exception ignore) {
				return 0L;
			}
		}
		
	}
	
	public static class ObjectHelper {
		/**
		 * Filled in lazily from the Agent singleton by getSize when it has not been set
		 * explicitly.
		 */
		private static Instrumentation inst;
		/**
		 * Off by default; until it is enabled, getDeepSize returns -1 without walking anything.
		 */
		private static boolean s_allowDeepSize = false;
		
		public static boolean isObjectSizeEnabled() {
			MetricCollector collector = MetricCollector.getSingleton();
			// False when there is no collector or it has no config yet, so deep sizing stays off
			// during startup.
			if(collector != null && collector.metricConfig != null) {
				return collector.metricConfig.enableObjectSizeCollection;
			}
			else {
				return false;
			}
		}
		
		public static void setInstrumentation(Instrumentation instrumentation) {
			inst = instrumentation;
		}
		
		public static void setAllowDeepSize(boolean allow) {
			s_allowDeepSize = allow;
		}
		
		public static long getSize(Object o){
			// The singleton lookup is retried on every call while inst is still null, so an
			// Instrumentation that becomes available later is picked up.
			if (inst == null) {
				inst = Agent.getInstSingleton();
			}
			if (inst == null) {
				return 0;
			}
			return inst.getObjectSize(o);
		}

		public static long getDeepSize(Object o) {
			return getDeepSize(o, false);
		}
		
		public static long getDeepSize(Object o, boolean staticFieldInclude) {
			// Both the explicit flag and the config switch must be on. Here -1 means disabled or
			// failed, which keeps it apart from 0, the result for a null object.
			if(!s_allowDeepSize || !isObjectSizeEnabled()) {
				return -1;
			}
			try {
				// Uses identity rather than equals, so two equal but distinct objects are both
				// counted, and a cycle or shared reference is visited only once.
				Map<Object, Object> visited = new IdentityHashMap<Object, Object>();
				return deepObjectSize(o, visited, 0, staticFieldInclude);
			} catch (Exception ignore) {
				return -1;
			}
		}

		/**
		 * Appends the declared fields of the class and of each superclass up to Object, because
		 * getDeclaredFields alone would miss inherited instance state.
		 */
		private static List<Field> getAllFields(Class clazz, List<Field> fields) {
		    fields.addAll(Arrays.asList(clazz.getDeclaredFields()));
		    if (clazz.getSuperclass() != null) {
		        getAllFields(clazz.getSuperclass(), fields);
		    }
		    return fields;
		}
		
		private static long deepObjectSize(Object o, Map<Object, Object> visited, int depth, boolean staticFieldInclude){
			// The visited check runs before recursing, which ends cycles such as a parent and
			// child that refer to each other.
			if (o == null || visited.containsKey(o)){
				return 0;
			}
			visited.put(o, null);

			// The shallow size already includes primitive fields and array slots; the recursion
			// below only adds the objects those references point to.
			long total = getSize(o);
			
			// Only reference arrays are walked element by element. Primitive arrays fall into the
			// else branch, find no declared fields and count as their shallow size. For example,
			// an Object[] holding two distinct Strings totals the array, plus each String, plus
			// each String's own internal fields.
			if (o instanceof Object[]){
				Object[] list = (Object[])o;
				for(Object element : list){
					total += deepObjectSize(element, visited, depth + 1, staticFieldInclude);
				}
			} else {
				try {
					List<Field> allFields = getAllFields(o.getClass(), new ArrayList<Field>());
					
					for(Field field : allFields){
						// The prior accessibility is saved so that the finally block restores it,
						// leaving the Field object as it was found.
						boolean isAccessible = field.isAccessible();
						try {
							field.setAccessible(true);
							// If the value cannot be read, for example because access is refused,
							// only that field is skipped and the rest are still summed.
							Object val = field.get(o);
							
							// Primitives are already in the shallow size. Static fields belong to
							// the class and not to this instance, so they are followed only on
							// request.
							if(needDrillDown(field, staticFieldInclude)) {
								total += deepObjectSize(val, visited, depth + 1, staticFieldInclude);
							}
						} catch (Exception ignore) {
						} finally {
							field.setAccessible(isAccessible);
						}
					}
				} 
				// fields whose classes cannot be loaded are skipped
				catch (NoClassDefFoundError ignore) {
				} catch (Exception ignore) {
				}
			}
			return total;
		}
		
		private static boolean needDrillDown(Field field, boolean staticFieldInclude) {
			if (field.getType().isPrimitive()) {
				return false;
			}
			
			int modifiers = field.getModifiers();
			if (!staticFieldInclude && Modifier.isStatic(modifiers)) {
				return false;
			}
			
			return true;
		}
		
	}

	public static class ConfigHelper {
		/**
		 * Resolved once when the class loads, so a change of directory is not seen until the class
		 * is loaded again.
		 */
		final static File metricConfigFile;
		static {
			// Prefers the agent root config directory and falls back to the install directory when
			// the config directory is absent or not a directory. If the install directory is
			// unknown, or the lookup throws (for example new File(null) when the config directory
			// comes back null), the current working directory "." is used.
			String _agentConfigDir = null;
			try {
				String agentInstallDir = DirectoryLocation.getAgentInstallDirectory(MetricUtils.logger);
				if (agentInstallDir != null) {
					_agentConfigDir = DirectoryLocation.getAgentRootConfigDirectory(null);
					File testConfigDirFile = new File(_agentConfigDir);
					if (!testConfigDirFile.exists() || !testConfigDirFile.isDirectory()) {
						_agentConfigDir = agentInstallDir;
					}
				}
			} catch (Exception e) {
				MetricUtils.logger.log(Level.FINEST, "Failed to determine config directory", e);
			}
			
			if(_agentConfigDir == null) {
			  _agentConfigDir = ".";
			}
			
			metricConfigFile = new File(_agentConfigDir, "MetricCollector.json");
		}
		
		public static void deleteConfig() {
			try {
				// File.delete reports a missing file by returning false; that result is ignored
				// here.
				metricConfigFile.delete();
			} catch (Exception e) {
				MetricUtils.logger.log(Level.FINEST, "Failed to delete config", e);
			}
		}
		
		public static void writeConfig(MetricConfig config) {
			try {
				ObjectMapper json = new ObjectMapper();
				// Overwrites the file with pretty-printed JSON; a failure is only logged, so the
				// caller gets no signal that it happened.
				json.writerWithDefaultPrettyPrinter().writeValue(metricConfigFile, config);
			} catch (Exception e) {
				MetricUtils.logger.log(Level.FINEST, "Failed to write config", e);
			}
		}
		
		public static MetricConfig readConfig() {
			try {
				ObjectMapper json = new ObjectMapper();
				MetricConfig config = json.readValue(metricConfigFile, MetricConfig.class);
				// Marks the config as coming from the file; ReconfigTask checks this flag to
				// decide whether to watch the file's timestamp.
				config.isReadFromFile = true;
				return config;
			} catch (Exception e) {
				MetricUtils.logger.log(Level.FINEST, "Failed to read config", e);
				// Null covers both a missing file and a parse error; callers cannot tell them
				// apart.
				return null;
			}
		}
		
		public static boolean isConfigModified(long oldLastModified) {
			// File.lastModified gives 0 for a missing file, so deleting the file counts as a
			// modification when the old time was non-zero.
			return metricConfigFile != null && oldLastModified != metricConfigFile.lastModified();
		}
		
		public static boolean isConfigExist() {
			return metricConfigFile != null && metricConfigFile.exists();
		}
		
		public static long getLastModifiedTime() {
			return metricConfigFile.lastModified();
		}
		public static MetricConfig convert(IMetricCollectorSettings setting) {
			if(setting == null) {
				return null;
			}
			
			MetricConfig config = new MetricConfig();
			// Marked as not coming from the file, so ReconfigTask won't reload it when the file
			// changes.
			config.isReadFromFile = false;
			config.reportingInterval = setting.getReportingInterval();
			config.reportingStartSecond = setting.getReportingStartSecond();
			config.reconfigInterval = setting.getReconfigInterval();
			config.maxLogCount = setting.getMaxLogCount();
			config.enableUnsolicitedMetric = setting.isEnableUnsolicitedMetric();
			config.enableObjectSizeCollection = setting.isEnableObjectSizeCollection();
			config.enableJmx = setting.isEnableJmx();
			config.enableJson = setting.isEnableJson();
			config.enableEngine = setting.isEnableEngine();
			
			// The setting's entries are appended to the new config's own lists rather than the
			// setting's list objects being shared.
			config.enableJsonReport.addAll(setting.getEnableJsonReport());
			config.enableEngineReport.addAll(setting.getEnableEngineReport());
			
			return config;
		}
		
		public static IMetricCollectorSettings convert(MetricConfig config) {
			if(config == null) {
				return null;
			}
			
			// The reverse mapping; isReadFromFile has no counterpart in the settings and is
			// dropped.
			IMetricCollectorSettings setting = new MetricCollectorSettings();
			setting.setReportingInterval(config.getReportingInterval());
			setting.setReportingStartSecond(config.getReportingStartSecond());
			setting.setReconfigInterval(config.getReconfigInterval());
			setting.setMaxLogCount(config.getMaxLogCount());
			setting.setEnableUnsolicitedMetric(config.isEnableUnsolicitedMetric());
			setting.setEnableObjectSizeCollection(config.isEnableObjectSizeCollection());
			setting.setEnableJmx(config.isEnableJmx());
			setting.setEnableJson(config.isEnableJson());
			setting.setEnableEngine(config.isEnableEngine());
			
			setting.getEnableJsonReport().addAll(config.getEnableJsonReport());
			setting.getEnableEngineReport().addAll(config.getEnableEngineReport());
			
			return setting;
		}
	}

	public static class ReportHelper {
		static public void writeJsonReport(final String fileNamePrefix, long metricTime, Object jsonReport) {
			try {
				// The formatter is built on each call because SimpleDateFormat is not thread-safe.
				// The fixed-width pattern goes from year to second, so the names sort in time
				// order, which deleteOldJsonReport relies on. A file name looks like
				// prefix_(yyyy-MM-dd HHmmss).log.
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HHmmss", Locale.US); 
				File metricFile = new File(DirectoryLocation.getAgentLogDirectory(), fileNamePrefix + "_(" + formatter.format(metricTime) + ").log");

				ObjectMapper json = new ObjectMapper();
				json.writerWithDefaultPrettyPrinter().writeValue(metricFile, jsonReport);
			} catch (Exception e) {
				MetricUtils.logger.log(Level.FINEST, "Failed to write json metric report", e);
			}		
		}

		static public void deleteOldJsonReport(final String fileNamePrefix, int retainCount) {
			FilenameFilter filenameFilter = new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					// Matches exactly the name shape that writeJsonReport produces for this
					// prefix.
					return name.startsWith(fileNamePrefix + "_(") && name.endsWith(").log");
				}
			};

			Comparator<File> fileComparator = new Comparator<File>() {
				public int compare(File x, File y) {
					// All the names share the prefix, so this effectively compares the timestamps,
					// and the oldest files sort first.
					return (x.getName().compareTo(y.getName()));
				}
			};

			try {
				File logDir = new File(DirectoryLocation.getAgentLogDirectory());
				File[] files = logDir.listFiles(filenameFilter);
				// When the directory is missing, listFiles returns null and .length throws; that
				// is caught and logged below.
				if (retainCount >= files.length) {
					return;
				}

				Arrays.sort(files, fileComparator);
				// For example, 5 matching files with retainCount 3 delete the first 2 after
				// sorting, which are the two oldest.
				int deleteCount = files.length - retainCount;
				for (int i = 0; i < deleteCount; ++i) {
					files[i].delete();
				}

			} catch (Exception e) {
				MetricUtils.logger.log(Level.FINEST, "Failed to delete old json metric report", e);
			}		
		}
		
		static public int getReportCount(final String fileNamePrefix) {
			FilenameFilter filenameFilter = new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					return name.startsWith(fileNamePrefix + "_(") && name.endsWith(").log");
				}
			};

			try {
				File logDir = new File(DirectoryLocation.getAgentLogDirectory());
				File[] files = logDir.listFiles(filenameFilter);
				// A missing log directory makes listFiles return null; the resulting exception is
				// caught and turned into 0.
				return files.length;
			} catch (Exception e) {
				MetricUtils.logger.log(Level.FINEST, "Failed to delete old json metric report", e);
				return 0;
			}		
		}				
	}
	
}
