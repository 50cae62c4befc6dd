/*
 * Unit tests of the .NET log scanner's building blocks without any files. They cover
 * UpdateValueByKey parsing, HandledLogEntry counts and ranges, call duration ranges, and how
 * NetLogTraceFlowHandler turns flow keywords into invocations.
 */
package oracle.apmaas.agent.agtutil.cli.scanlog.dotnet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import oracle.apmaas.agent.agtutil.cli.scanlog.dotnet.NetLogTraceFlowHandler.OpDiscovery;

class ScanRulesTest {

	@Test
	void updateValueByKeyReplacesTheFirstValue() {
		// With the default "=" and whitespace delimiters, replace returns the key, separator and
		// new value; getValueStr gives the old value and getRightStr the rest from the delimiter
		// on.
		UpdateValueByKey u = new UpdateValueByKey(" a=1 b=2 ");
		assertEquals("a=X", u.replace("a", "X"));
		assertEquals("1", u.getValueStr());
		assertEquals(" b=2", u.getRightStr());

		u = new UpdateValueByKey("key: v1, rest", ":", ",");
		assertEquals("key:T", u.replace("key", "T"));
		assertEquals("v1", u.getValueStr());
		assertEquals(", rest", u.getRightStr());
		// A key that is absent yields empty strings.
		assertEquals("", u.replace("other", "T"));
		assertEquals("", u.getValueStr());

		// A key with no separator returns just the key, and the right part starts after the space.
		u = new UpdateValueByKey("a b=2");
		assertEquals("a", u.replace("a", "X"));
		assertEquals("b=2", u.getRightStr());

		u = new UpdateValueByKey("x=1");
		// When the key is missing, the right part is the whole input.
		assertEquals("", u.replace("a", "X"));
		assertEquals("x=1", u.getRightStr());
	}

	@Test
	void handledLogEntryTracksCountAndRangePerFile() {
		HandledLogEntry e = new HandledLogEntry();
		e.add("f1", "10:05", "entry\n");
		e.add("f1", "10:01", "entry\n");
		e.add("f1", "10:09", "entry\n");
		// 9:59 is counted but does not move the range, which stays 10:01 ~ 10:09.
		e.add("f1", "9:59", "entry\n");
		e.add("f2", "11:00", "entry\n");
		assertEquals("entry\nLog File: f1 count: 4; timestamp: 10:01 ~ 10:09\nLog File: f2 count: 1; timestamp: 11:00\n", e.toString());

		e.add("f3", "1", "entry\n");
		e.add("f4", "1", "entry\n");
		// The console form lists two files, sums the rest into "...2 more files" and drops
		// timestamps.
		assertEquals("entry\nLog File: f1 count: 4\nLog File: f2 count: 1\nLog File: ...2 more files\n", e.toConsole());

		HandledLogEntry longEntry = new HandledLogEntry();
		longEntry.add("f", "1", "x".repeat(1500));
		// Console text is cut at 1000 chars, and the remainder is reported as "...500 more chars".
		assertTrue(longEntry.toConsole().startsWith("x".repeat(1000) + "...500 more chars\nLog File: f count: 1"));
	}

	@Test
	void callDurationShowsOneValueOrTheRange() {
		// The tag placeholder is replaced by one duration, or by the minimum and maximum once
		// several are added: 120, 480 and 200 give 120-480ms.
		String entry = "E " + NetLogHandlerExceptionCallDuration.TAG_CALL_DURATION + "\n";
		HandledLogEntryCallDuration e = new HandledLogEntryCallDuration();
		e.add("f", "1", "k", "p", "c", 120, entry);
		assertTrue(e.toConsole().startsWith("E 120ms\n"));
		e.add("f", "2", "k", "p", "c", 480, entry);
		e.add("f", "3", "k", "p", "c", 200, entry);
		assertTrue(e.toConsole().startsWith("E 120-480ms\n"));
	}

	@Test
	void flowTraceKeywordsBuildInvocations() {
		NetLogTraceFlowHandler h = new NetLogTraceFlowHandler(new PrintStream(System.out));
		// Expected result: the OutStart PC gives callerID 00a3 and AgId AG2, and OutEndRemote
		// gives selfTime 3, Tier db and Root false. InStartNewReq opens invocation No.2 at PsId
		// 7.2; neither the PC:zz line nor the InStart line at 7.3 changes anything.
		h.handle("t.log", "OutStart", "7.1 OutStart OpId:00b1 PC:00a3/1234.AG2");
		h.handle("t.log", "OutEnd", "7.1 OutEnd OpId:00b1 Fault:false");
		h.handle("t.log", "OutEndRemote", "7.1 OutEndRemote OpId:00b1 SelfTime:3 Tier:db Root:false");
		h.handle("t.log", "InStartNewReq", "7.2 InStartNewReq OpId:00b1 true");
		h.handle("t.log", "InStartFoundReq", "7.2 InStartFoundReq OpId:00b1 PC:zz");
		h.handle("t.log", "InStart", "7.3 InStart OpId:00b1 invocation skipped");
		OpDiscovery d = h.findOrBuildDiscovery("00b1");
		assertEquals("OpDiscovery-->  OpId :00b1; aliasId: null; Tier: db; Content:null; Count: 1\n"
				+ "No.1   AgId: AG2; PsId: 7.1; selfTime: 3; ROOT: false; callerID: 00a3; Fault: false; Async: true; PC: 00a3/1234.AG2 \n"
				+ "No.2   AgId: null; PsId: 7.2; selfTime: null; ROOT: false; callerID: null; Fault: false; Async: true; PC: null \n",
				d.toString());
	}
}
