/*
 * Builds fixture .NET agent logs once in a shared temp folder and runs NetLogScanner.scan over
 * them. The console output is captured into one string, and the result file is read into another.
 * Each test then checks one summary against those strings: exceptions, transport errors, status
 * counters and flow traces. A separate scan of a missing folder checks the error message.
 */
package oracle.apmaas.agent.agtutil.cli.scanlog.dotnet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.apmaas.agent.agtutil.cli.scanlog.Utils;

class NetLogScannerTest {

	@TempDir
	static Path logs;
	static String console;
	static String result;

	/**
	 * Lines are joined with "\n" and get no trailing newline; parent folders are created so names
	 * like "sub/Agent2.log" work.
	 */
	static void write(String name, String... lines) throws Exception {
		Path file = logs.resolve(name);
		Files.createDirectories(file.getParent());
		Files.write(file, String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
	}

	@BeforeAll
	static void scan() throws Exception {
		// The two identical warnings are out of time order, the ERROR has an indented continuation
		// line, and two lines mention exception or error without a matching level. The two
		// transport errors differ in key, content and duration.
		write("Agent1.log",
				"1.a <2026-12-17T10:06:09:120> WARNING Config file missing",
				"1.a <2026-12-17T10:05:09:120> WARNING Config file missing",
				"1.a <2026-12-17T10:05:10:001> INFO exception seen at start",
				"1.b <2026-12-17T10:05:11:500> ERROR System.NullReferenceException: not set",
				"   at Foo.Bar()",
				"1.b <2026-12-17T10:05:12:000> Terrorist detector ran",
				"1.c <2026-12-17T10:07:00:000> ERROR Transport exception X-Tracking-Key: a$1\\c, POST CONTENT = {\"a\":12} , Check service logs for string = x1 CALL DURATION = 480ms",
				"1.c <2026-12-17T10:08:00:000> ERROR Transport exception X-Tracking-Key: def, POST CONTENT = {\"a\":1} , Check service logs for string = x2 CALL DURATION = 120ms");
		// The same warning in a subfolder makes the warning summary span two files.
		write("sub/Agent2.log", "2.a <2026-12-17T11:00:00:000> WARNING Config file missing");
		// The third status line carries traffic 100; the expected total of 12 shows it is not
		// added.
		write("AgentStatus1.log",
				"<2026-12-17T10:05:00> INFO <Status> traffic: 5, rQueue: 3, custom: 2",
				"<2026-12-17T10:06:00> <Status> traffic: 7, rQueue: 9, custom: 4, broken",
				"<2026-12-17T10:07:00> INFO Agent core non-aggregated count values <Status> traffic: 100");
		// One operation, 00a3, goes through discovery, start, end, end-done and mapping.
		write("AgentFlowTrace1.log",
				"4120.7 OpDiscovery GET /index  00a3 (x)",
				"4120.7 InStart OpId:00a3 PC:null AgId:AG1",
				"4120.7 InEnd OpId:00a3 Fault:true",
				"4120.7 InEndDone OpId:00a3 SelfTime:12 Tier:web Root:true",
				"4120.7 Mapping opId:00a3 aliasId: MyApp");

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		NetLogScanner.getInstance(new PrintStream(out, true, "UTF-8")).scan(logs.toString());
		console = out.toString("UTF-8");
		result = new String(Files.readAllBytes(new File(NetLogScanner.RESULT_FILENAME).toPath()), StandardCharsets.UTF_8);
	}

	@Test
	void exceptionSummaryGroupsEntriesPerFile() {
		// Total 2 counts the warning and the NullReferenceException; transport errors are summed
		// separately.
		assertTrue(console.contains(".NET agent exception summarization, total 2:"), console);
		String warning = "WARNING Config file missing\n";
		// The entry text keeps its trailing newline, and its hash is taken over that text. The
		// range runs from the earliest to the latest timestamp even though the later line came
		// first. A file with one hit shows one timestamp with no "~".
		assertTrue(result.contains(warning + "Log File: Agent1.log count: 2; timestamp: 2026-12-17T10:05:09:120 ~ 2026-12-17T10:06:09:120\n"
				+ "Log File: sub" + File.separator + "Agent2.log count: 1; timestamp: 2026-12-17T11:00:00:000\n"
				+ "HashValue: " + Utils.getStringReference(warning)), result);
		// The continuation line is joined with its indent removed, and the console form shows no
		// timestamps.
		assertTrue(console.contains("ERROR System.NullReferenceException: not set\nat Foo.Bar()\nLog File: Agent1.log count: 1\n"), console);
		// Neither the INFO line mentioning an exception nor the line without a level may be
		// reported.
		assertFalse(result.contains("INFO exception") || result.contains("Terrorist"), result);
	}

	@Test
	void transportSummaryKeepsOneSampleAndTheDurationRange() {
		assertTrue(console.contains(".NET agent transport response exception summarization, total 1:"), console);
		// Both transport errors fall into one entry with count 2. Values after each key are
		// replaced by an "e.g." sample, and "a$1\c" must come through literally. The durations 480
		// and 120 become the range 120-480ms.
		assertTrue(result.contains("ERROR Transport exception X-Tracking-Key:e.g.a$1\\c, POST CONTENT=e.g.{\"a\":1}, "
				+ "Check service logs for string=e.g.x1CALL DURATION=120-480ms\n"
				+ "Log File: Agent1.log count: 2; timestamp: 2026-12-17T10:07:00:000 ~ 2026-12-17T10:08:00:000"), result);
	}

	@Test
	void statusSummarySumsOrKeepsTheMax() {
		assertTrue(console.contains(".NET agent status summarization:"), console);
		// 12 is 5 + 7, requestQueue 9 is the larger of 3 and 9, and Probe-custom 6 is 2 + 4.
		assertTrue(result.contains("traffic: 12 "), result);
		assertTrue(result.contains("requestQueue: 9 "), result);
		assertTrue(result.contains("Probe-custom: 6 "), result);
		// The first row after the heading holds exactly three "name: value" cells. Each cell is
		// padded to the width of "ConcurrentCallTrees: -1" (23 chars), so "traffic: 12" (11 chars)
		// gets 12 spaces before the separating space. Counters never seen show -1.
		String firstRow = result.split("\n")[1];
		assertEquals(3, firstRow.split(": ").length - 1, firstRow);
		assertTrue(firstRow.startsWith("traffic: 12" + " ".repeat("ConcurrentCallTrees: -1".length() - "traffic: 12".length()) + " requestMetrics: -1"), firstRow);
	}

	@Test
	void flowTraceSummaryGathersOpDiscoveriesPerFile() {
		assertTrue(console.contains(".NET agent discoveries in the AgentFlowTrace1.log"), console);
		// aliasId comes from the Mapping line, Tier, selfTime and Root from InEndDone, Fault from
		// InEnd, and AgId and PC from InStart. PsId is each line's first token.
		assertTrue(result.contains("AgentFlowTrace1.log\n1 OpDiscoveries  summarization:\n"
				+ "OpDiscovery-->  OpId :00a3; aliasId: MyApp; Tier: web; Content:GET /index; Count: 1\n"
				+ "No.1   AgId: AG1; PsId: 4120.7; selfTime: 12; ROOT: true; callerID: null; Fault: true; Async: false; PC: null"), result);
	}

	@Test
	void missingFolderIsReported() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		NetLogScanner.getInstance(new PrintStream(out, true)).scan(logs.resolve("none").toString());
		// Only the message and one line separator are printed.
		assertEquals("Invalid Directory: " + logs.resolve("none") + System.lineSeparator(), out.toString());
	}
}
