/*
 * Checks that the periodic work thread calls its task at most once per period window, and that
 * shutdownAndRunOnceMore adds exactly one final call with the shutting-down flag after the regular
 * ones. A plain shutdown must end the thread without any such call. The task receives that flag as
 * its only argument.
 */
package oracle.apmaas.agent.agtutil.thread;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

class DriftFreePeriodicWorkThreadTest {

	static final Logger LOG = Logger.getLogger(DriftFreePeriodicWorkThreadTest.class.getName());

	@Test
	void runsOncePerPeriodAndOnceMoreAtShutdown() throws Exception {
		List<Long> runs = Collections.synchronizedList(new ArrayList<Long>());
		List<Integer> finalRuns = Collections.synchronizedList(new ArrayList<Integer>());
		DriftFreePeriodicWorkThread thread = new DriftFreePeriodicWorkThread(LOG, "Tick", shuttingDown -> {
			if (shuttingDown) {
				finalRuns.add(runs.size());
			} else {
				runs.add(System.currentTimeMillis());
			}
		}, 100);
		// The thread is expected to be a daemon named with the given name after a fixed prefix.
		assertTrue(thread.getName().startsWith("Oracle APMaaS Tick") && thread.isDaemon());
		thread.start();
		// Waits at most 100 × 20 ms = 2 s for four regular runs.
		for (int i = 0; i < 100 && runs.size() < 4; i++) {
			Thread.sleep(20);
		}
		thread.shutdownAndRunOnceMore();
		thread.join(1000);
		assertFalse(thread.isAlive());
		// The final call records how many regular runs came before it, so one entry equal to the
		// final count shows it ran once, after all of them.
		assertEquals(Collections.singletonList(runs.size()), finalRuns);
		assertTrue(runs.size() >= 4, runs.toString());
		for (int i = 1; i < runs.size(); i++) {
			// Consecutive runs must fall into different 100 ms windows; for example, runs at 1040
			// and 1130 pass (10 < 11), while 1040 and 1090 would fail.
			assertTrue(runs.get(i) / 100 > runs.get(i - 1) / 100, runs.toString());
		}

		List<Boolean> stoppedRuns = Collections.synchronizedList(new ArrayList<Boolean>());
		DriftFreePeriodicWorkThread stopped = new DriftFreePeriodicWorkThread(LOG, "Stop", stoppedRuns::add, 50, true);
		stopped.start();
		stopped.shutdown();
		stopped.join(1000);
		assertFalse(stopped.isAlive());
		// A plain shutdown never passes true to the task.
		assertFalse(stoppedRuns.contains(true));
	}
}
