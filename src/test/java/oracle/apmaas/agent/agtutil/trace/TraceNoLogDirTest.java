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
 * The agent started without a log dir, inside Tomcat, with the XML formatter, level FINE and two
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
		stray.setParent(Logger.getLogger("elsewhere"));
		assertSame(TRACE.getRoot(), TRACE.getLogger("job17.tomcat").getParent());
	}

	@Test
	@Order(2)
	void recordsAreBufferedUntilRedirectedToFiles() throws Exception {
		assertNull(System.getProperty(DirectoryLocation.LOG_DIR_PROPERTY));
		Trace.getLogger("job16").info("buffered line");
		File temp = new File(TRACE._tempLogFileName);
		assertEquals(new File(DirectoryLocation.getAgentInstallDirectory(null), "logs"), temp.getParentFile());
		assertTrue(read(temp).contains("<message>buffered line</message>"));

		File dir = new File(temp.getParentFile().getParentFile(), "redirected-logs");
		File[] old = dir.listFiles();
		for (int i = 0; old != null && i < old.length; i++) {
			old[i].delete();
		}
		System.setProperty(DirectoryLocation.LOG_DIR_PROPERTY, dir.getPath());
		TRACE.redirectStreamToFile();
		assertFalse(temp.exists());
		assertEquals(dir.getPath(), TRACE.getLogBaseDir());
		Trace.getLogger("job16").fine("after redirect");

		String agent = read(new File(dir, "Agent.log"));
		assertTrue(agent.contains("<message>MetricCollector being started</message>"), agent);
		assertTrue(agent.indexOf("<message>buffered line</message>") < agent.indexOf("<message>after redirect</message>"), agent);
		assertTrue(read(new File(dir, "AgentStartup.log")).contains("<message>Bootstrap logger is initialized"));
		assertTrue(new File(dir, "AgentStartup.log.0").isFile());
		assertTrue(read(new File(dir, "AgentStatus.log")).contains("<message>Agent aliveness status logger initialized"));
		assertTrue(read(new File(dir, "AgentErrors.log")).contains("Exception log is initialized"));

		TRACE.close();
		Trace.getLogger("job16").info("after close");
		assertFalse(read(new File(dir, "Agent.log")).contains("after close"));
	}
}
