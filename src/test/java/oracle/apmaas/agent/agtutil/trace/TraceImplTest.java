/*
 * Tests the agent's logging through its real log files in the agent log directory. The logs build
 * up across builds, so before each test the length of every log is recorded, and read returns only
 * what was appended after that mark. The tests run in a fixed order, and the test that changes the
 * log level and file handler runs last. The checks cover the reference and stack-trace format,
 * forwarding to the error log, counting of trace metrics and the routing of common-code loggers.
 */
package oracle.apmaas.agent.agtutil.trace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import oracle.apmaas.agent.agtutil.cli.scanlog.Utils;
import oracle.apmaas.agent.instrumentation.DirectoryLocation;
import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.common.utility.StackTrace;
import oracle.apmaas.common.utility.trace.CommonLogger;
import oracle.apmaas.common.utility.trace.ICommonLogger;

/**
 * The agent started with oracle.apmaas.agent.logDir set, so its logs are files there.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TraceImplTest {

	static final TraceImpl TRACE = (TraceImpl) TraceImpl.getTrace();

	/** Log lengths before each test: the logs of earlier builds stay, as an agent's do. */
	final Map<String, Integer> marks = new HashMap<String, Integer>();

	static byte[] bytes(String name) throws IOException {
		File file = new File(DirectoryLocation.getAgentLogDirectory(), name);
		// A missing log counts as empty, so its mark is 0 and read later returns the whole file.
		return file.exists() ? Files.readAllBytes(file.toPath()) : new byte[0];
	}

	@BeforeEach
	void mark() throws IOException {
		for (String name : new String[] { "Agent.log", "AgentErrors.log", "AgentStartup.log", "AgentStatus.log", "AgentOperations.log" }) {
			marks.put(name, bytes(name).length);
		}
	}

	/** What the test added to the log. */
	String read(String name) throws IOException {
		byte[] bytes = bytes(name);
		// The appended part is decoded starting at the byte offset recorded before the test.
		return new String(bytes, marks.get(name), bytes.length - marks.get(name), "UTF-8");
	}

	static int count(String text, String part) {
		// Pattern.quote makes characters such as "<" literal. The -1 limit keeps trailing empty
		// pieces, so an occurrence at the very end still counts: "a,b," split on "," gives 3
		// pieces, which is 2 occurrences.
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	@Test
	@Order(1)
	void agentLogsWriteRefsAndForwardNewErrorsOnce() throws Exception {
		Logger log = Trace.getLogger("job15");
		log.warning("disk almost full");
		IllegalStateException boom = new IllegalStateException("boom");
		// The same exception is logged twice. Agent.log must show its reference both times but the
		// stack trace only once, and AgentErrors.log must get it once.
		log.log(Level.SEVERE, "write failed", boom);
		log.log(Level.SEVERE, "write failed", boom);
		// The reference is computed from the exception's stack-trace text, the same way the logger
		// is expected to compute it.
		String ref = "<Ref: " + Utils.getStringReference(StackTrace.getStackTrace(boom)) + ">";

		String agent = read("Agent.log");
		assertTrue(agent.contains("> WARNING <job15> disk almost full  <Ref: "), agent);
		assertTrue(agent.contains("> SEVERE <job15> write failed  <java.lang.IllegalStateException: boom> " + ref
				+ "\n    java.lang.IllegalStateException: boom"), agent);
		assertEquals(2, count(agent, ref));
		assertEquals(1, count(agent, "    java.lang.IllegalStateException: boom"));

		String errors = read("AgentErrors.log");
		assertTrue(errors.contains("WARNING <job15> disk almost full"), errors);
		assertEquals(1, count(errors, ref));
		// The error log carries the full stack frames, down to this test class.
		assertTrue(errors.contains("at oracle.apmaas.agent.agtutil.trace.TraceImplTest."), errors);

		TRACE.getStatus().info("alive");
		assertTrue(read("AgentStatus.log").contains("INFO <status> alive"));
		TRACE.getOperations().info("operation done");
		assertTrue(read("AgentOperations.log").contains("INFO <operations> operation done"));
		// The startup log is read whole, because its bootstrap line was written when the agent
		// started, before the mark.
		assertTrue(new String(bytes("AgentStartup.log"), "UTF-8").contains("INFO <bootstrap> Bootstrap logger is initialized"));
	}

	@Test
	@Order(2)
	void traceMetricsCountRecordsAndKeepRecentMessages() {
		TraceMetricFormatter.setEnableTraceMetricCollection(true);
		// Discards whatever earlier tests counted, so the counts below come only from this test.
		TraceMetricFormatter.getMetricAndReset();
		Logger log = Trace.getLogger("job18");
		log.warning("queue is full");
		log.warning("queue is full");
		log.log(Level.SEVERE, "send failed", new IOException("closed"));
		log.info("connected");
		TRACE.getStatus().info("alive");

		TraceMetric metric = TraceMetricFormatter.getMetricAndReset();
		assertEquals(2, metric.warningCount.get());
		assertEquals(1, metric.errorCount.get());
		// Identical warning texts merge into one entry with a count of 2; warnings without an
		// exception carry no attachment.
		assertEquals(1, metric.warningMessages.size());
		assertEquals(2, metric.warningMessages.get("queue is full").getCount());
		assertNull(metric.warningMessages.get("queue is full").getAttachment());
		assertTrue(metric.errorMessages.get("send failed").getAttachment().startsWith("java.io.IOException: closed"));
		assertTrue(metric.infoMessages.containsKey("connected"));
		// Records from the status logger are not collected as info messages.
		assertFalse(metric.infoMessages.containsKey("alive"));

		metric = TraceMetricFormatter.getMetricAndReset();
		assertEquals(0, metric.warningCount.get());
		assertTrue(metric.warningMessages.isEmpty() && metric.errorMessages.isEmpty() && metric.infoMessages.isEmpty());
		TraceMetricFormatter.setEnableTraceMetricCollection(false);
		// After switching collection off, the test discards one reset and expects the next one to
		// return null.
		TraceMetricFormatter.getMetricAndReset();
		assertNull(TraceMetricFormatter.getMetricAndReset());
	}

	@Test
	@Order(3)
	void commonCodeLogsIntoTheAgentLogs() throws Exception {
		ICommonLogger log = CommonLogger.getLogger("common.job19");
		// The record is expected in Agent.log as <job19>, while the debug call is dropped at the
		// INFO level.
		log.error("common failure", new IllegalArgumentException("bad"));
		log.debug("not at INFO");
		assertFalse(log.isLoggable(Level.FINE));
		// The short "common." name and the full "oracle.apmaas.common." name must return the same
		// logger instance.
		assertSame(log, CommonLogger.getLogger("oracle.apmaas.common.job19"));
		String agent = read("Agent.log");
		assertTrue(agent.contains("SEVERE <job19> common failure  <java.lang.IllegalArgumentException: bad>"), agent);
		assertFalse(agent.contains("not at INFO"));
		assertEquals(DirectoryLocation.getAgentLogDirectory(), new AgentCommonLogger().getLogDirectory());
	}

	@Test
	@Order(4)
	void logControlNamesLevelsAndHandlers() throws Exception {
		assertEquals("oracle.apmaas.agent.job17", Trace.getLogger("job17").getName());
		assertEquals("oracle.apmaas.common.x", TRACE.getLogger("oracle.apmaas.common.x").getName());
		assertEquals("oracle.apmaas.agent.job17.probe", TRACE.getLogger("job17", "probe").getName());
		assertEquals(DirectoryLocation.getAgentLogDirectory(), TRACE.getLogBaseDir());

		TraceImpl.setLogLevel(Level.WARNING);
		// Asking for WARNING leaves the root at INFO.
		assertEquals(Level.INFO, TRACE.getRoot().getLevel());
		TraceImpl.setLogLevel(Level.FINE);
		Trace.getLogger("job17").fine("fine is on");
		TraceImpl.setLogLevel(Level.INFO);
		Trace.getLogger("job17").fine("fine is off");
		String agent = read("Agent.log");
		// FINE records are expected to carry the calling class and method in angle brackets, and
		// they stay out of the startup log.
		assertTrue(agent.contains("FINE <job17> <TraceImplTest.logControlNamesLevelsAndHandlers> fine is on"), agent);
		assertFalse(agent.contains("fine is off"));
		assertFalse(read("AgentStartup.log").contains("fine is on"));

		// After each call, logging to Agent.log must keep working, including when the first
		// argument is zero.
		TraceImpl.getOrCreateFileHandler(1, 1);
		Trace.getLogger("job17").info("new handler");
		assertTrue(read("Agent.log").contains("INFO <job17> new handler"));
		TraceImpl.getOrCreateFileHandler(0, 1);
		Trace.getLogger("job17").info("after zero count");
		assertTrue(read("Agent.log").contains("INFO <job17> after zero count"));
	}
}
