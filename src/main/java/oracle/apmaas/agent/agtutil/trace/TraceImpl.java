package oracle.apmaas.agent.agtutil.trace;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;
import java.util.logging.XMLFormatter;

import oracle.apmaas.agent.agtutil.config.IConfigurationManager;
import oracle.apmaas.agent.instrumentation.DirectoryLocation;
import oracle.apmaas.agent.instrumentation.GlobalDefinitions;
import oracle.apmaas.agent.instrumentation.TraceDelegate;
import oracle.apmaas.agent.instrumentation.util.FileUtil;
import oracle.apmaas.agent.instrumentation.util.PropertiesUtil;
import oracle.apmaas.common.utility.StringUtil;
import oracle.apmaas.common.utility.trace.CommonLogger;

/**
 * Description: Trace implementation class
 * 
 */
public class TraceImpl implements TraceDelegate {
	private static final Logger LOGGER = Logger.getLogger(TraceImpl.class.getCanonicalName());
	/**
	 * The default log size for agent startup logging in megabytes
	 */
	public static final int TRACE_BOOTSTRAP_DEFAULT_FILESIZE = 10;
	/**
	 * The default log files for agent startup logging rotation count
	 */
	public static final int TRACE_BOOTSTRAP_DEFAULT_ROTATION = 1;
	/**
	 * The default log size for agent logging in megabytes
	 */
	public static final int TRACE_DEFAULT_FILESIZE = 20;
	/**
	 * The default log files for agent logging rotation count
	 */
	public static final int TRACE_DEFAULT_ROTATION = 1;
	/**
	 * The default log size for agent exception logging in megabytes
	 */
	public static final int TRACE_ERRORS_DEFAULT_FILESIZE = 20;
	/**
	 * The default log files for agent exception rotation count
	 */
	public static final int TRACE_ERRORS_DEFAULT_ROTATION = 1;

	/**
	 * Upper bounds applied by getPropertyValue: 100 MB per file and 10 rotated files.
	 */
	public static final int TRACE_MAX_FILESIZE = 100;
	public static final int TRACE_MAX_ROTATION = 10;
	// Default log level
	public static final String DEFAULT_LOG_LEVEL = Level.INFO.getName();
	private static final String DEFAULT_APACHE_LOG_LEVEL = Level.SEVERE.getName();

	// The WLDF debug property prefix -- if any property name contains this,
	// we need to enable WLDF debug logging
	private static final String WLDF_DEBUG_PROPERTY_PREFIX = "oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.repackaged.wl.debug";

	// Startup logging handler
	private Logger BOOTSTRAP = null;
	// Normal logging handlers, enabled on all instances
	private Logger ROOT = null;
	private Logger ERRORS = null;
	private Logger STATUS = null;
	// Conditional logging hanlders, enabled on in certain instances
	// Only be used when system property oracle.apmaas.agent.allInstancesLog
	// is set
	private Logger OPERATIONS = null;

	// handlers
	// Normal logging handlers, enabled on all instances
	private Handler ROOT_HANDLER = null;
	private Handler ERRORS_HANDLER = null;
	private Handler STATUS_HANDLER = null;

	private Handler OPERATIONS_HANDLER = null;
	private Handler TEMPFILE_HANDLER = null;

	// Log streams
	private OutputStream ROOT_STREAM = null;
	private OutputStream ERROR_STREAM = null;
	private OutputStream STATUS_STREAM = null;
	private OutputStream OPERATIONS_STREAM = null;
	private Handler WLDF_HANDLER = null;
	private OutputStream WLDF_STREAM = null;

	// Other loggers enabled on all instances

	private Logger CONTAINER = null;
	private Logger APACHE = null;

	/**
	 * The static methods dereference this, so getTrace must have run before any of them is called.
	 */
	private static TraceImpl _traceInstance = null;

	private static Formatter FORMATTER = null;

	// The current Handler to append data to
	private static Handler _currentHandler = null;

	// Bootstrap logging handler
	private Handler _bootstrapHandler = null;

	private OutputStream _bootstrapStream = null;

	private static int _currentLogLimit;
	private static int _currentLogRotation;
	private static Level _defaultLogLevel;

	public static final int MB_BYTES = 1024 * 1024;

	String _logBaseDir;
	String _tempLogFileName;

	private IConfigurationManager m_configurationManager;
	private long m_lastTraceConfigTS;

	/**
	 * These file names must match the ones used in setFileHandlers, since flushStream appends
	 * buffered records to the file named here.
	 */
	enum TRACETYPE {
		BOOTSTRAP("AgentStartup.log"), ROOT("Agent.log"), ERROR("AgentErrors.log"), WLDF("AgentWldf.log"), OPERATION("AgentOperations.log"), STATUS("AgentStatus.log");

		private final String filename;

		private TRACETYPE(String filename) {
			this.filename = filename;
		}

		public String getFilename() {
			return filename;
		}
	}

	/**
	 * Default Constructor; only one instance of the trace is created for the agent
	 */
	private TraceImpl() {

	}

	/**
	 * Locate the instance of the trace, to create it if it does not exist
	 * 
	 * @return The instance of the trace
	 */
	public synchronized static TraceDelegate getTrace() {
		// Lazily builds the single instance under the class lock. _logBaseDir is set before
		// initialize because setFileHandlers builds every log path from it.
		if (_traceInstance == null) {
			_traceInstance = new TraceImpl();
			_traceInstance._logBaseDir = DirectoryLocation.getAgentLogDirectory();
			_traceInstance.initialize();
		}
		return _traceInstance;
	}

	/**
	 * Get operations logger
	 */
	public Logger getOperations() {
		return OPERATIONS;
	}

	public Logger getStatus() {
		return STATUS;
	}

	/**
	 * Detaches the startup handler from ROOT only; BOOTSTRAP keeps logging to it.
	 */
	public void removeRedirectToStartup() {
		if (_bootstrapHandler != null) {
			_traceInstance.ROOT.removeHandler(_bootstrapHandler);
		}
	}

	/**
	 * Does nothing unless startup ran in memory-buffer mode. The log directory is read again
	 * because it may resolve now where it did not at startup.
	 */
	public void redirectStreamToFile() {
		if (TEMPFILE_HANDLER != null) {
			System.out.println("APM agent - redirecting cached logs to file");
			// Reload the log directory
			_traceInstance._logBaseDir = DirectoryLocation.getAgentLogDirectory();

			setFileHandlers(BOOTSTRAP.getLevel());

			// Must follow setFileHandlers, which checks TEMPFILE_HANDLER to decide whether to copy
			// the buffers; this call nulls it.
			clearTempHandler();
			clearStream();
		}
	}

	private void clearTempHandler() {
		// The handler is closed before the delete, since an open file may not be deletable on some
		// platforms. A failed delete is only reported.
		TEMPFILE_HANDLER.close();
		TEMPFILE_HANDLER = null;
		// Let's remove the log temp file after redirect stream from memory
		// to file(s) because we will not use it anymore.
		boolean tempFileDeleted = (new File(_tempLogFileName)).delete();
		if (!tempFileDeleted && new File(_tempLogFileName).exists()) {
			// just print out a message if the temp log file cannot be deleted
			System.err.println("APM agent: Deleting temp log file " + _tempLogFileName + " failed");
			LOGGER.log(Level.WARNING, "APMAgent: Agent Failed to Delete Temp Log File " + _tempLogFileName);
		}
	}

	private void clearStream() {
		// setFileHandlers has already closed and copied these buffers; dropping the references
		// lets them be collected.
		_bootstrapStream = null;
		STATUS_STREAM = null;
		ROOT_STREAM = null;
		ERROR_STREAM = null;
		OPERATIONS_STREAM = null;
		WLDF_STREAM = null;
	}

	/**
	 * Appends an in-memory buffer to the file that traceType names in _logBaseDir. The stream must
	 * be a ByteArrayOutputStream. Any failure is only printed; the buffered content is not
	 * retried.
	 */
	private void flushStream(OutputStream stream, TRACETYPE traceType) {
		FileOutputStream fos = null;
		// get current log file name.
		String logFile = _logBaseDir + File.separator + traceType.getFilename();
		try {
			fos = new FileOutputStream(logFile, true);
			((ByteArrayOutputStream) stream).writeTo(fos);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// closing the stream and clearing it.
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		try {
			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * ERRORS is looked up before FORMATTER is built because the default TraceFormatter takes it.
	 * Invalid level strings fall back to the defaults, and ThreadDeath is rethrown rather than
	 * swallowed by the Throwable catch.
	 */
	private void initialize() {
		BOOTSTRAP = Logger.getLogger("oracle.apmaas.agent.bootstrap");
		STATUS = Logger.getLogger("oracle.apmaas.agent.status");

		// Any value of this property narrows ROOT to oracle.apmaas.agent, so records from loggers
		// elsewhere under oracle.apmaas no longer reach ROOT's handlers.
		if (GlobalDefinitions.getProperty("oracle.apmaas.agent.trace.agent") != null) {
			ROOT = Logger.getLogger("oracle.apmaas.agent");
		} else {
			ROOT = Logger.getLogger("oracle.apmaas");
		}

		CONTAINER = Logger.getLogger("oracle.apmaas.container");

		Level apacheLogLevel;
		String apacheLevel = GlobalDefinitions.getProperty("oracle.apmaas.agent.trace.apache.level", DEFAULT_APACHE_LOG_LEVEL);
		try {
			apacheLogLevel = Level.parse(apacheLevel);
		} catch (ThreadDeath td) {
			throw td;
		} catch (Throwable e) {
			// set to default level
			apacheLogLevel = Level.parse(DEFAULT_APACHE_LOG_LEVEL);
		}

		APACHE = Logger.getLogger("oracle.apmaas.repackaged.org.apache.http");
		APACHE.setLevel(apacheLogLevel);
		// Routes the repackaged commons-logging to java.util.logging so the APACHE level and
		// handlers apply to it.
		System.setProperty("oracle.apmaas.repackaged.org.apache.commons.logging.Log", "oracle.apmaas.repackaged.org.apache.commons.logging.impl.Jdk14Logger");

		ERRORS = Logger.getLogger("oracle.apmaas.agent.exceptions");
		OPERATIONS = Logger.getLogger("oracle.apmaas.agent.operations");

		String formatter = GlobalDefinitions.getProperty("oracle.apmaas.agent.trace.formatter", "default").toLowerCase();
		if (formatter.equals("simple")) {
			FORMATTER = new TraceMetricFormatter(new SimpleFormatter());
		} else if (formatter.equals("xml")) {
			FORMATTER = new TraceMetricFormatter(new XMLFormatter());
		} else {
			FORMATTER = new TraceMetricFormatter(new TraceFormatter(ERRORS));
		}
		String level = GlobalDefinitions.getProperty("oracle.apmaas.agent.trace.level", DEFAULT_LOG_LEVEL);
		try {
			_defaultLogLevel = Level.parse(level);
		} catch (ThreadDeath td) {
			throw td;
		} catch (Throwable e) {
			// set to default level
			_defaultLogLevel = Level.parse(DEFAULT_LOG_LEVEL);
		}

		Level bootstrapLogLevel;
		level = GlobalDefinitions.getProperty("oracle.apmaas.agent.trace.startup.level", DEFAULT_LOG_LEVEL);
		try {
			bootstrapLogLevel = Level.parse(level);
		} catch (ThreadDeath td) {
			throw td;
		} catch (Throwable e) {
			// set to default level
			bootstrapLogLevel = Level.parse(DEFAULT_LOG_LEVEL);
		}

		//
		// Setup the handlers
		//
		if (GlobalDefinitions.getProperty("oracle.apmaas.agent.logDir") == null) {
			// setup stream handlers if no log directory had been set
			setStreamHandlers(bootstrapLogLevel);
		} else {
			// setup file handlers if log directory had been set
			setFileHandlers(bootstrapLogLevel);
		}

		CommonLogger.registerLoggerProvider(new AgentCommonLogger());

	}

	/*
	 * Setup stream handlers
	 */
	private void setStreamHandlers(Level bootstrapLogLevel) {

		// The temp file goes to the install's logs folder, or to the agent log directory when the
		// agent is attached at runtime via agentmain. The millisecond timestamp keeps file names
		// distinct across starts.
		String logFileBase = FileUtil.appendPath(DirectoryLocation.getAgentInstallDirectory(null), "logs") + File.separator;
		if (GlobalDefinitions.isAgentmain()) {
			logFileBase = DirectoryLocation.getAgentLogDirectory() + File.separator;
		}

		try {
			_tempLogFileName = logFileBase + "TempApmAgent-" + System.currentTimeMillis() + ".log";
			// Each logger writes both to this shared temp file and to its own memory buffer. The
			// buffers are later copied into separate files and the temp file is deleted.
			TEMPFILE_HANDLER = new FileHandler(_tempLogFileName, true);
			TEMPFILE_HANDLER.setFormatter(FORMATTER);
			TEMPFILE_HANDLER.setEncoding("UTF-8");
			TEMPFILE_HANDLER.setLevel(Level.ALL);
		} catch (ThreadDeath td) {
			throw td;
		} catch (Throwable tt) {
			System.err.println("APMAgent: Agent Temp Log Handler Initialization Failed due to an unexpected exception - " + tt.getMessage());
			LOGGER.log(Level.WARNING, "APMAgent: Agent Temp Log Handler Initialization Failed" + tt.toString(), tt);
			// A handler without an output stream writes nothing; the memory buffers below still
			// attach to the loggers, and redirectStreamToFile still writes them to their files.
			TEMPFILE_HANDLER = new StreamHandler();
		}

		//
		// Create the bootstrap handler first
		// These logs will later be appended to the agent.log when we can create it (which may not be at startup)
		//
		try {
			_bootstrapStream = new ByteArrayOutputStream();
			_bootstrapHandler = new StreamHandler(_bootstrapStream, FORMATTER);
			_bootstrapHandler.setEncoding("UTF-8");
			_bootstrapHandler.setLevel(Level.ALL);
			BOOTSTRAP.addHandler(TEMPFILE_HANDLER);
			BOOTSTRAP.addHandler(_bootstrapHandler);
			BOOTSTRAP.setLevel(bootstrapLogLevel);
			BOOTSTRAP.setUseParentHandlers(false);
			BOOTSTRAP.info("Bootstrap logger is initialized\n");
		} catch (ThreadDeath td) {
			throw td;
		} catch (Throwable tt) {
			System.err.println("APMAgent: Agent Startup Logger Initialization Failed due to an unexpected exception - " + tt.getMessage());
			LOGGER.log(Level.WARNING, "APMAgent: Agent Startup Logger Initialization Failed" + tt.toString(), tt);
		}
		// Set up the status logger
		try {
			STATUS_STREAM = new ByteArrayOutputStream();
			STATUS_HANDLER = new StreamHandler(STATUS_STREAM, FORMATTER);
			STATUS_HANDLER.setEncoding("UTF-8");
			STATUS_HANDLER.setLevel(Level.ALL);
			STATUS.addHandler(TEMPFILE_HANDLER);
			STATUS.addHandler(STATUS_HANDLER);
			STATUS.setLevel(Level.INFO);
			STATUS.setUseParentHandlers(false);
			STATUS.info("Agent aliveness status logger initialized\n");
		} catch (ThreadDeath td) {
			throw td;
		} catch (Throwable tt) {
			System.err.println("APMAgent: Agent Status Logger Initialization Failed due to an unexpected exception - " + tt.getMessage());
			LOGGER.log(Level.WARNING, "APMAgent: Agent Startup Logger Initialization Failed" + tt.toString(), tt);
		}
		//
		// Augment the WLDF handler if that's turned on
		//

		// iterate through System properties and check whether
		// the WLDF debug property exists.
		Properties systemProperties = System.getProperties();
		for (Enumeration e = systemProperties.propertyNames(); e.hasMoreElements();) {
			String propertyKey = (String) e.nextElement();
			if (propertyKey != null && propertyKey.startsWith(WLDF_DEBUG_PROPERTY_PREFIX)) {
				// If we found the first property that matched the prefix,
				// we enable WLDF debug logging
				try {
					WLDF_STREAM = new ByteArrayOutputStream();
					WLDF_HANDLER = new StreamHandler(WLDF_STREAM, FORMATTER);
					WLDF_HANDLER.setEncoding("UTF-8");
					WLDF_HANDLER.setLevel(Level.ALL);
				} catch (ThreadDeath td) {
					throw td;
				} catch (Throwable tt) {
					System.err.println("APMAgent: WLDF Log Handler Initialization Failed due to an unexpected exception - " + tt.getMessage());
					LOGGER.log(Level.WARNING, "APMAgent: WLDF Log Handler Initialization Failed " + tt.toString(), tt);
				}
				// We only need one debug property to decide on WLDF
				// logging
				break;
			}
		}

		//
		// Create the ROOT
		//
		try {
			ROOT_STREAM = new ByteArrayOutputStream();
			ROOT_HANDLER = new StreamHandler(ROOT_STREAM, FORMATTER);
			ROOT_HANDLER.setEncoding("UTF-8");
			ROOT_HANDLER.setLevel(Level.ALL);

			ROOT.addHandler(TEMPFILE_HANDLER);
			ROOT.addHandler(ROOT_HANDLER);
			ROOT.setLevel(_defaultLogLevel);
			ROOT.setUseParentHandlers(false);
			ROOT.info("APM Agent log is initialized\n");
			// ROOT records are also copied into the startup buffer.
			ROOT.addHandler(_bootstrapHandler);
		} catch (ThreadDeath td) {
			throw td;
		} catch (Throwable tt) {
			System.err.println("APMAgent: Startup Trace Logger Initialization Failed due to an unexpected exception - " + tt.getMessage());
			LOGGER.log(Level.WARNING, "APMAgent: Agent Startup Logger Initialization Failed" + tt.toString(), tt);
		}

		try {
			// Error Log
			ERROR_STREAM = new ByteArrayOutputStream();
			// The errors buffer uses a plain TraceFormatter, independent of the trace.formatter
			// setting.
			ERRORS_HANDLER = new StreamHandler(ERROR_STREAM, new TraceFormatter());
			ERRORS_HANDLER.setEncoding("UTF-8");
			ERRORS_HANDLER.setLevel(Level.ALL);
			ERRORS.addHandler(TEMPFILE_HANDLER);
			ERRORS.addHandler(ERRORS_HANDLER);
			ERRORS.setLevel(Level.ALL);
			ERRORS.setUseParentHandlers(false);
			ERRORS.info("Exception log is initialized");
		} catch (ThreadDeath td) {
			throw td;
		} catch (Throwable tt) {
			System.err.println("APM agent: Stack Trace Logger Initialization Failed due to an unexpected exception - " + tt.getMessage());
			LOGGER.log(Level.WARNING, "APMAgent: Agent Startup Logger Initialization Failed" + tt.toString(), tt);
		}

		try {
			// Conditional log Operation
			if (GlobalDefinitions.getProperty("oracle.apmaas.agent.allInstancesLog") != null) {
				OPERATIONS_STREAM = new ByteArrayOutputStream();
				OPERATIONS_HANDLER = new StreamHandler(OPERATIONS_STREAM, new TraceFormatter());
				OPERATIONS_HANDLER.setEncoding("UTF-8");
				OPERATIONS_HANDLER.setLevel(Level.ALL);
				OPERATIONS.addHandler(TEMPFILE_HANDLER);
				OPERATIONS.addHandler(OPERATIONS_HANDLER);
				OPERATIONS.setLevel(Level.ALL);
				OPERATIONS.setUseParentHandlers(false);
				OPERATIONS.info("Operations log is initialized");
			}
		} catch (ThreadDeath td) {
			throw td;
		} catch (Throwable tt) {
			System.err.println("APM agent: Operations Trace Logger Initialization Failed due to an unexpected exception - " + tt.getMessage());
			LOGGER.log(Level.WARNING, "APMAgent: Agent Startup Logger Initialization Failed" + tt.toString(), tt);
		}

	}

	/*
	 * Setup file handlers
	 */
	private void setFileHandlers(Level bootstrapLogLevel) {
		boolean redirect = false;
		// A temp handler exists only after setStreamHandlers ran, so its presence marks a move
		// from memory buffers to files rather than a first setup. In that case the logger levels,
		// parent-handler flags and init messages set earlier are left untouched.
		if (TEMPFILE_HANDLER != null) {
			redirect = true;
		}

		// _logBaseDir must already be set; getTrace and redirectStreamToFile assign it before
		// calling here.
		final String logFileBase = _logBaseDir + File.separator;
		//
		// Create the bootstrap handler first
		// These logs will later be appended to the agent.log when we can create it (which may not be at startup)
		//
		int bootstrapLimit = getPropertyValue("oracle.apmaas.agent.trace.startup.limit", TRACE_MAX_FILESIZE, TRACE_BOOTSTRAP_DEFAULT_FILESIZE);
		int bootstrapRotation = getPropertyValue("oracle.apmaas.agent.trace.startup.rotation", TRACE_MAX_ROTATION, TRACE_BOOTSTRAP_DEFAULT_ROTATION);
		try {
			Handler handler = new FileHandler(logFileBase + "AgentStartup.log", MB_BYTES * bootstrapLimit, bootstrapRotation, true);
			handler.setFormatter(FORMATTER);
			handler.setEncoding("UTF-8");
			handler.setLevel(Level.ALL);
			if (redirect) {
				synchronized (handler) {
					BOOTSTRAP.addHandler(handler);
					// The file handler is attached before the memory handler is closed, so records
					// logged during the switch reach at least one of them. Closing flushes the
					// formatter output into the buffer before flushStream copies it.
					_bootstrapHandler.close();
					// Appends the buffered startup records to AgentStartup.log, after anything the
					// new file handler has already written.
					this.flushStream(_bootstrapStream, TRACETYPE.BOOTSTRAP);
					// The temp file handler is detached only after the buffer has been copied out;
					// clearTempHandler deletes that file afterwards.
					BOOTSTRAP.removeHandler(TEMPFILE_HANDLER);
					BOOTSTRAP.removeHandler(_bootstrapHandler);
				}
			} else {
				BOOTSTRAP.addHandler(handler);
			}
			_bootstrapHandler = handler;

			if (!redirect) {
				BOOTSTRAP.setLevel(bootstrapLogLevel);
				BOOTSTRAP.setUseParentHandlers(false);
				BOOTSTRAP.info("Bootstrap logger is initialized\n");
			}
		} catch (ThreadDeath td) {
			throw td;
		} catch (Throwable tt) {
			System.err.println("APMAgent: Agent Startup Logger Initialization Failed due to an unexpected exception - " + tt.getMessage());
			LOGGER.log(Level.WARNING, "APMAgent: Agent Startup Logger Initialization Failed" + tt.toString(), tt);
		}

		// Setup status logger
		int statusLimit = getPropertyValue("oracle.apmaas.agent.trace.status.limit", TRACE_MAX_FILESIZE, TRACE_DEFAULT_FILESIZE);
		int statusRotation = getPropertyValue("oracle.apmaas.agent.trace.status.rotation", TRACE_MAX_ROTATION, TRACE_DEFAULT_ROTATION);

		try {
			Handler handler = new FileHandler(logFileBase + "AgentStatus.log", MB_BYTES * statusLimit, statusRotation, true);
			handler.setFormatter(FORMATTER);
			handler.setEncoding("UTF-8");
			handler.setLevel(Level.ALL);

			if (redirect) {
				synchronized (handler) {
					STATUS.addHandler(handler);
					STATUS_HANDLER.close();
					this.flushStream(STATUS_STREAM, TRACETYPE.STATUS);
					STATUS.removeHandler(TEMPFILE_HANDLER);
					STATUS.removeHandler(STATUS_HANDLER);
				}
			} else {
				STATUS.addHandler(handler);
			}
			STATUS_HANDLER = handler;

			if (!redirect) {
				STATUS.setLevel(Level.INFO);
				STATUS.setUseParentHandlers(false);
				STATUS.info("Agent aliveness status logger initialized\n");
			}
		} catch (ThreadDeath td) {
			throw td;
		} catch (Throwable tt) {
			System.err.println("APMAgent: Agent Status Logger Initialization Failed due to an unexpected exception - " + tt.getMessage());
			LOGGER.log(Level.WARNING, "APMAgent: Agent Startup Logger Initialization Failed" + tt.toString(), tt);
		}

		//
		// Augment the WLDF handler if that's turned on
		//

		// iterate through System properties and check whether
		// the WLDF debug property exists.
		Properties systemProperties = System.getProperties();
		for (Enumeration e = systemProperties.propertyNames(); e.hasMoreElements();) {
			String propertyKey = (String) e.nextElement();
			if (propertyKey != null && propertyKey.startsWith(WLDF_DEBUG_PROPERTY_PREFIX)) {
				// If we found the first property that matched the prefix,
				// we enable WLDF debug logging
				try {
					// The WLDF file reuses the startup log's size and rotation settings.
					Handler handler = new FileHandler(logFileBase + "AgentWldf.log", MB_BYTES * bootstrapLimit, bootstrapRotation, true);
					handler.setFormatter(FORMATTER);
					handler.setEncoding("UTF-8");
					handler.setLevel(Level.ALL);

					if (redirect) {
						synchronized (handler) {
							WLDF_HANDLER.close();
							this.flushStream(WLDF_STREAM, TRACETYPE.WLDF);
						}
					}
					WLDF_HANDLER = handler;

				} catch (ThreadDeath td) {
					throw td;
				} catch (Throwable tt) {
					System.err.println("APMAgent: WLDF Log Handler Initialization Failed due to an unexpected exception - " + tt.getMessage());
					LOGGER.log(Level.WARNING, "APMAgent: WLDF Log Handler Initialization Failed " + tt.toString(), tt);
				}
				// We only need one debug property to decide on WLDF
				// logging
				break;
			}
		}

		//
		// Create the ROOT
		//
		int rootLimit = getPropertyValue("oracle.apmaas.agent.trace.limit", TRACE_MAX_FILESIZE, TRACE_DEFAULT_FILESIZE);
		int rootRotation = getPropertyValue("oracle.apmaas.agent.trace.rotation", TRACE_MAX_ROTATION, TRACE_DEFAULT_ROTATION);
		try {
			// Formatter and level are not set here because setHandler applies FORMATTER and
			// Level.ALL.
			Handler handler = new FileHandler(logFileBase + "Agent.log", MB_BYTES * rootLimit, rootRotation, true);
			handler.setEncoding("UTF-8");

			if (redirect) {
				synchronized (handler) {
					// setHandler also attaches this handler to the container and repackaged Apache
					// loggers, so their records go to Agent.log too.
					setHandler(handler);
					ROOT_HANDLER.close();
					this.flushStream(ROOT_STREAM, TRACETYPE.ROOT);
					ROOT.removeHandler(TEMPFILE_HANDLER);
					ROOT.removeHandler(ROOT_HANDLER);
				}
			} else {
				setHandler(handler);
			}
			ROOT_HANDLER = handler;

			if (!redirect) {
				ROOT.setLevel(_defaultLogLevel);
				ROOT.setUseParentHandlers(false);
				ROOT.info("APM Agent log is initialized\n");
			}
			// ROOT records also go to the startup handler, which is now the AgentStartup.log file,
			// until removeRedirectToStartup detaches it.
			ROOT.addHandler(_bootstrapHandler);
		} catch (ThreadDeath td) {
			throw td;
		} catch (Throwable tt) {
			System.err.println("APMAgent: Startup Trace Logger Initialization Failed due to an unexpected exception - " + tt.getMessage());
			LOGGER.log(Level.WARNING, "APMAgent: Agent Startup Logger Initialization Failed" + tt.toString(), tt);
		}
		//
		// Create the exception handlers
		//

		int exceptionLimit = getPropertyValue("oracle.apmaas.agent.trace.errors.limit", TRACE_MAX_FILESIZE, TRACE_ERRORS_DEFAULT_FILESIZE);
		int exceptionRotation = getPropertyValue("oracle.apmaas.agent.trace.errors.rotation", TRACE_MAX_ROTATION, TRACE_ERRORS_DEFAULT_ROTATION);

		try {
			Handler handler = new FileHandler(logFileBase + "AgentErrors.log", MB_BYTES * exceptionLimit, exceptionRotation, true);
			// The errors file always uses a plain TraceFormatter, independent of the
			// trace.formatter setting.
			handler.setFormatter(new TraceFormatter());
			handler.setEncoding("UTF-8");
			handler.setLevel(Level.ALL);

			if (redirect) {
				synchronized (handler) {
					ERRORS.addHandler(handler);
					ERRORS_HANDLER.close();
					this.flushStream(ERROR_STREAM, TRACETYPE.ERROR);
					ERRORS.removeHandler(TEMPFILE_HANDLER);
					ERRORS.removeHandler(ERRORS_HANDLER);
				}
			} else {
				ERRORS.addHandler(handler);
			}

			ERRORS_HANDLER = handler;

			if (!redirect) {
				ERRORS.setLevel(Level.ALL);
				ERRORS.setUseParentHandlers(false);
				ERRORS.info("Exception log is initialized");
			}
		} catch (ThreadDeath td) {
			throw td;
		} catch (Throwable tt) {
			System.err.println("APM agent: Stack Trace Logger Initialization Failed due to an unexpected exception - " + tt.getMessage());
			LOGGER.log(Level.WARNING, "APMAgent: Agent Startup Logger Initialization Failed" + tt.toString(), tt);
		}
		//
		// Create the operation handlers
		//

		int opsLimit = getPropertyValue("oracle.apmaas.agent.trace.errors.limit", TRACE_MAX_FILESIZE, TRACE_ERRORS_DEFAULT_FILESIZE);
		int opsRotation = getPropertyValue("oracle.apmaas.agent.trace.errors.rotation", TRACE_MAX_ROTATION, TRACE_ERRORS_DEFAULT_ROTATION);

		try {
			// Conditional logging, for enabling on certain instances, e.g. use system property oracle.apmaas.agent.allInstancesLog
			if (GlobalDefinitions.getProperty("oracle.apmaas.agent.allInstancesLog") != null) {
				Handler handler = new FileHandler(logFileBase + "AgentOperations.log", MB_BYTES * opsLimit, opsRotation, true);
				handler.setFormatter(new TraceFormatter());
				handler.setEncoding("UTF-8");
				handler.setLevel(Level.ALL);

				if (redirect) {
					synchronized (handler) {
						OPERATIONS.addHandler(handler);
						OPERATIONS_HANDLER.close();
						this.flushStream(OPERATIONS_STREAM, TRACETYPE.OPERATION);
						OPERATIONS.removeHandler(TEMPFILE_HANDLER);
						OPERATIONS.removeHandler(OPERATIONS_HANDLER);
					}
				} else {
					OPERATIONS.addHandler(handler);
				}

				OPERATIONS_HANDLER = handler;

				if (!redirect) {
					OPERATIONS.setLevel(Level.ALL);
					OPERATIONS.setUseParentHandlers(false);
					OPERATIONS.info("Operations log is initialized");
				}
			}
		} catch (ThreadDeath td) {
			throw td;
		} catch (Throwable tt) {
			System.err.println("APM agent: Operations Trace Logger Initialization Failed due to an unexpected exception - " + tt.getMessage());
			LOGGER.log(Level.WARNING, "APMAgent: Agent Startup Logger Initialization Failed" + tt.toString(), tt);
		}

		try {
			File logDir = new File(_logBaseDir);
			System.out.println("APM agent - log directory location is " + logDir.getAbsolutePath());
		} catch (Exception e) {

			System.out.println("APM agent - log directory location set to " + _logBaseDir);
		}

	}

	/**
	 * Reads an integer property, falling back to defaultValue when it is unset, empty or not a
	 * number, and clamping it down to maxValue. Only the upper bound is enforced: a negative limit
	 * or a rotation below 1 makes FileHandler throw, which the callers' catch blocks report. For
	 * example, limit=250 with a maximum of 100 yields 100, and limit=abc yields the default.
	 */
	private int getPropertyValue(String propertyName, int maxValue, int defaultValue) {
		int retValue = defaultValue;
		try {
			String value = GlobalDefinitions.getProperty(propertyName);
			if (!StringUtil.isEmpty(value)) {
				retValue = Integer.parseInt(value);
			}
		} catch (Exception ee) {
			System.err.println("APMAgent: Failed reading system property value for " + propertyName + ". Defaulting to " + retValue + " - " + ee.getMessage());
		}
		if (retValue > maxValue) {
			retValue = maxValue;
			System.err.println("APMAgent: System property " + propertyName + " is set to its maximum default value: " + retValue);
		}
		return retValue;
	}

	/**
	 * Swaps the handler tracked in _currentHandler on ROOT, CONTAINER and APACHE. It returns early
	 * if the handler is already on ROOT; otherwise the previous one is detached from all three and
	 * closed before the new one is added. getTrace must have run first.
	 */
	public static synchronized void setHandler(Handler handler) {
		if (hasHandler(_traceInstance.ROOT, handler)) {
			return;
		}
		// Remove current handler, if any
		if (hasHandler(_traceInstance.ROOT, _currentHandler)) {
			_traceInstance.ROOT.removeHandler(_currentHandler);
		}
		if (_traceInstance.CONTAINER != null) {
			if (hasHandler(_traceInstance.CONTAINER, _currentHandler)) {
				_traceInstance.CONTAINER.removeHandler(_currentHandler);
			}
		}
		if (_traceInstance.APACHE != null) {
			if (hasHandler(_traceInstance.APACHE, _currentHandler)) {
				_traceInstance.APACHE.removeHandler(_currentHandler);
			}
		}
		// Close existing handler
		if (_currentHandler != null) {
			_currentHandler.close();
		}
		// And add new handler
		_traceInstance.ROOT.addHandler(handler);
		if (_traceInstance.CONTAINER != null) {
			_traceInstance.CONTAINER.addHandler(handler);
		}
		if (_traceInstance.APACHE != null) {
			_traceInstance.APACHE.addHandler(handler);
		}
		// Formatter and level are applied here, so callers need not set them.
		handler.setFormatter(FORMATTER);

		// All log records go to output
		handler.setLevel(Level.ALL);

		_currentHandler = handler;

	}

	/**
	 * The argument order is (count, size), the reverse of FileHandler's (limit, count). fileSize
	 * is in megabytes and is not capped here. For example, 20 gives 20971520 bytes, and the int
	 * product stays positive only below 2048. The current handler is closed before the new one is
	 * made, since it holds the lock on Agent.log. A call that FileHandler would refuse (a count
	 * below 1, a negative limit or a folder that cannot be written) is refused before that close,
	 * so the existing handler stays in place and goes on writing Agent.log.
	 */
	public static void getOrCreateFileHandler(int fileCount, int fileSize) {
		try {
			if (fileCount < 1 || MB_BYTES * fileSize < 0 || !new File(_traceInstance._logBaseDir).canWrite()) {
				throw new IllegalArgumentException();
			}
			if (_currentHandler != null) {
				_currentHandler.close();
			}
			Handler handler = new FileHandler(_traceInstance._logBaseDir + File.separator + "Agent.log", MB_BYTES * fileSize, fileCount, true);
			handler.setEncoding("UTF-8");

			handler.setLevel(Level.ALL);
			setHandler(handler);

		} catch (ThreadDeath td) {
			throw td;
		} catch (Throwable tt) {
			_traceInstance.ROOT.warning("Failed creating a new log file handler (" + fileSize + " MB, " + fileCount + " rotation) - keeping existing log file handler as default one.");
		}
	}

	/**
	 * Only levels whose value is at or below INFO are applied (INFO, CONFIG, FINE and finer, ALL);
	 * null, WARNING, SEVERE and OFF are ignored. The current handler's level is changed as well,
	 * so both the logger and the handler filter admit the new level. A handler must already have
	 * been installed through setHandler.
	 */
	public static synchronized void setLogLevel(Level level) {
		if (level != null && level.intValue() <= Level.INFO.intValue()) {
			_traceInstance.ROOT.log(Level.INFO, "Changing log level from " + _defaultLogLevel + " to " + level);

			_currentHandler.setLevel(level);
			_traceInstance.ROOT.setLevel(level);
			_traceInstance.CONTAINER.setLevel(level);
			_traceInstance.APACHE.setLevel(level);
			_defaultLogLevel = level;
		}
	}

	/**
	 * Compares by identity. A null handler never matches because Logger.addHandler rejects null,
	 * so the first setHandler call, with no current handler yet, removes nothing.
	 */
	private static boolean hasHandler(Logger logger, Handler handler) {
		final Handler[] handlers = logger.getHandlers();
		for (int ii = 0; ii < handlers.length; ii++) {
			if (handler == handlers[ii]) {
				return true;
			}
		}

		return false;
	}

	private static void closeHandlers(Logger logger) {
		final Handler[] handlers = logger.getHandlers();
		for (int ii = 0; ii < handlers.length; ii++) {
			handlers[ii].close();
		}
	}

	/**
	 * @see TraceDelegate#getLogBaseDir()
	 */
	public String getLogBaseDir() {
		return _logBaseDir;
	}

	/**
	 * @see TraceDelegate#getBootstrap()
	 */
	public Logger getBootstrap() {
		return _traceInstance.BOOTSTRAP;
	}

	/**
	 * @see TraceDelegate#getRoot()
	 */
	public Logger getRoot() {
		return _traceInstance.ROOT;
	}

	/**
	 * @see TraceDelegate#getWldfHandler()
	 */
	public Handler getWldfHandler() {
		return _traceInstance.WLDF_HANDLER;
	}

	@Override
	public Logger getLogger(String functionalArea) {
		// Names already under oracle.apmaas are used as given; others get the agent prefix, so
		// "jdbc" becomes "oracle.apmaas.agent.jdbc".
		if (functionalArea.startsWith("oracle.apmaas")) {
			return getConfiguredLogger(functionalArea);
		} else {
			return getConfiguredLogger("oracle.apmaas.agent." + functionalArea);
		}
	}

	@Override
	public Logger getLogger(String functionalArea, String probe) {
		// For example, ("jdbc", "query") becomes "oracle.apmaas.agent.jdbc.query".
		if (functionalArea.startsWith("oracle.apmaas")) {
			return getConfiguredLogger(functionalArea + "." + probe);
		} else {
			return getConfiguredLogger("oracle.apmaas.agent." + functionalArea + "." + probe);
		}
	}

	private Logger getConfiguredLogger(String loggerName) {
		Logger theLogger = Logger.getLogger(loggerName);
		if (PropertiesUtil.isTomcat) {
			fixTomcatLoggerHierarchy(theLogger);
		}
		return theLogger;
	}

	/**
	 * Makes records from theLogger reach ROOT's handlers. If its parent is missing or not named
	 * under ROOT, ROOT becomes the parent. Then, walking up, any ancestor that carries ROOT's name
	 * but is a different Logger instance is bypassed by pointing its child directly at ROOT.
	 */
	private void fixTomcatLoggerHierarchy(Logger theLogger) {
		Logger parent = theLogger.getParent();
		if (theLogger != ROOT) {
			if (parent == null || parent.getName() == null || !parent.getName().startsWith(ROOT.getName())) {
				theLogger.setParent(ROOT);
			}
		}
		// Now fix the parent hierarchy so that the logger -> parent -> ... -> ROOT
		Logger child = theLogger;
		while (parent != null) {
			if (parent.getName().equals(ROOT.getName())) {
				if (parent != ROOT) {
					child.setParent(ROOT);
				}
			}
			child = parent;
			parent = parent.getParent();
		}

	}

	/**
	 * @see TraceDelegate#close()
	 */
	public void close() {
		closeHandlers(BOOTSTRAP);
		closeHandlers(ROOT);
		closeHandlers(ERRORS);
		closeHandlers(STATUS);
		if (WLDF_HANDLER != null) {
			WLDF_HANDLER.close();
		}
		this.closeHandler(_bootstrapHandler);
		this.closeHandler(ROOT_HANDLER);
		this.closeHandler(ERRORS_HANDLER);
		this.closeHandler(STATUS_HANDLER);
		this.closeHandler(OPERATIONS_HANDLER);
	}

	/**
	 * Failures are swallowed so that one handler failing to close does not stop close() from
	 * closing the rest.
	 */
	private void closeHandler(Handler handler) {
		try {
			if (handler != null) {
				handler.close();
			}
		} catch (ThreadDeath td) {
			throw td;
		} catch (Throwable e) {
		}
	}

}
