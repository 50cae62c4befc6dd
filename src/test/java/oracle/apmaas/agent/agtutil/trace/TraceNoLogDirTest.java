/*
 * Runs in a surefire run of its own, where the agent started without a log directory property,
 * inside Tomcat, with the XML formatter. It checks that a logger given another parent is joined
 * back to the agent root. It also checks that records buffered before the log directory was known
 * end up in the install directory's logs folder, with no temporary file left behind, and that
 * nothing reaches Agent.log after close.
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
import java.util.logging.Logger;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import oracle.apmaas.agent.instrumentation.DirectoryLocation;
import oracle.apmaas.agent.instrumentation.Trace;

/**
 * The agent started without a log dir, inside Tomcat, with the XML formatter, level FINEST and two
 * startup log files (its own surefire run).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TraceNoLogDirTest {

	static final TraceImpl TRACE = (TraceImpl) TraceImpl.getTrace();

	static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	@Test
	@Order(1)
	void tomcatLoggersAreJoinedToTheAgentRoot() {
		Logger stray = Logger.getLogger("oracle.apmaas.agent.job17.tomcat");
		// Gives the logger a foreign parent; looking it up through TRACE must restore the agent
		// root as its parent.
		stray.setParent(Logger.getLogger("elsewhere"));
		assertSame(TRACE.getRoot(), TRACE.getLogger("job17.tomcat").getParent());
	}

	@Test
	@Order(2)
	void premainMovesTheBufferedLogsToTheInstallLogs() throws Exception {
		assertNull(System.getProperty(DirectoryLocation.LOG_DIR_PROPERTY));
		File dir = new File(DirectoryLocation.getAgentInstallDirectory(null), "logs");
		assertEquals(dir.getPath(), TRACE.getLogBaseDir());
		// Both the temporary log file and any "TempApmAgent-" files must be gone once the buffered
		// records have been moved.
		assertFalse(new File(TRACE._tempLogFileName).exists());
		assertEquals(0, dir.list((d, name) -> name.startsWith("TempApmAgent-")).length);
		Trace.getLogger("job16").fine("after the start");

		String agent = read(new File(dir, "Agent.log"));
		// Messages logged during startup must appear in Agent.log together with the new one, as
		// XML <message> elements.
		assertTrue(agent.contains("<message>MetricCollector being started</message>") && agent.contains("<message>Failed to read config</message>") && agent.contains("<message>after the start</message>"), agent);
		assertTrue(read(new File(dir, "AgentStartup.log")).contains("<message>Bootstrap logger is initialized"));
		// The second startup file must not receive records logged after startup.
		assertFalse(read(new File(dir, "AgentStartup.log.0")).contains("after the start"));
		assertTrue(read(new File(dir, "AgentStatus.log")).contains("<message>Agent aliveness status logger initialized"));
		assertTrue(read(new File(dir, "AgentErrors.log")).contains("Exception log is initialized"));

		// After close, records must no longer reach Agent.log.
		TRACE.close();
		Trace.getLogger("job16").info("after close");
		assertFalse(read(new File(dir, "Agent.log")).contains("after close"));
	}
}
