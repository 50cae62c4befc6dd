/*
 * Checks ObjectTracker's per-class counts and sizes and ObjectHelper's object sizing. Sizing is
 * switched by restarting the collector singleton with enableObjectSizeCollection on or off.
 * Garbage collection is forced until the unreachable tracked object drops out. A second test
 * tracks objects from four threads at once and expects none to be lost.
 */
package oracle.apmaas.agent.agtutil.metric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.ref.Reference;

import org.junit.jupiter.api.Test;

import oracle.apmaas.agent.agtutil.metric.collector.MetricCollector;
import oracle.apmaas.agent.agtutil.metric.collector.MetricConfig;
import oracle.apmaas.agent.agtutil.metric.collector.MetricUtils.ObjectHelper;
import oracle.apmaas.agent.instrumentation.metrics.IObjectTracker;

class ObjectTrackerTest {

	static class Node {
		Node next;
		/**
		 * Static, so the deep size of a Node must not include this array.
		 */
		static Object shared = new Object[100];

		Node(Node next) {
			this.next = next;
		}
	}

	static void sizing(boolean enabled) {
		MetricConfig config = MetricConfig.getEmptyConfig();
		config.enableObjectSizeCollection = enabled;
		MetricCollector.getSingleton().startup(config);
	}

	@Test
	void sizesObjectGraphsAndTracksLiveObjects() throws Exception {
		IObjectTracker tracker = ObjectTracker.getObjectTracker();
		assertTrue(ObjectTracker.isEnabled());

		sizing(false);
		Node a = new Node(null);
		// With sizing off, the deep size is -1, and a tracked object is counted but adds 0 bytes.
		assertEquals(-1, ObjectHelper.getDeepSize(a));
		tracker.track(a);
		assertEquals(1, tracker.getReferenceCount(Node.class));
		assertEquals(0, tracker.getAllocatedMemory(Node.class));

		sizing(true);
		long node = ObjectHelper.getSize(a);
		assertTrue(node > 0);
		a.next = new Node(a);
		// a and a.next point at each other; each node is counted once, giving 2 * node.
		assertEquals(2 * node, ObjectHelper.getDeepSize(a));
		Object[] array = { a, a };
		// The array holds a twice: the array's own size plus the two nodes, each counted once.
		assertEquals(ObjectHelper.getSize(array) + 2 * node, ObjectHelper.getDeepSize(array));

		Node kept = new Node(null);
		tracker.track(kept);
		tracker.track(new Node(null));
		assertEquals(3, tracker.getReferenceCount(Node.class));
		// The count of 3 covers a, kept and the unreferenced node. The memory is only 2 * node
		// because a was tracked while sizing was off.
		assertEquals(2 * node, tracker.getAllocatedMemory(Node.class));
		assertTrue(tracker.dump().matches("(?s).*" + Node.class.getName().replace("$", "\\$") + " +refs: 3 +size: " + 2 * node + " .*"), tracker.dump());

		// Up to 100 rounds of GC, 50 ms apart, until the unreferenced node is gone.
		for (int i = 0; i < 100 && tracker.getReferenceCount(Node.class) > 2; i++) {
			System.gc();
			Thread.sleep(50);
		}
		assertEquals(2, tracker.getReferenceCount(Node.class));
		assertEquals(node, tracker.getAllocatedMemory(Node.class));
		// Keeps a and kept strongly reachable until the checks above are done.
		Reference.reachabilityFence(a);
		Reference.reachabilityFence(kept);
	}

	static class Item {
	}

	@Test
	void threadsTrackingOneClassAreAllCounted() throws Exception {
		IObjectTracker tracker = ObjectTracker.getObjectTracker();
		// Four threads each create and track 20000 Items. The count must reach 80000, and kept
		// holds every Item alive.
		Item[][] kept = new Item[4][20000];
		Thread[] threads = new Thread[kept.length];
		for (int t = 0; t < threads.length; t++) {
			Item[] items = kept[t];
			threads[t] = new Thread(() -> {
				for (int i = 0; i < items.length; i++) {
					items[i] = new Item();
					tracker.track(items[i]);
				}
			});
			threads[t].start();
		}
		for (Thread thread : threads) {
			thread.join();
		}
		assertEquals(4 * 20000, tracker.getReferenceCount(Item.class));
		Reference.reachabilityFence(kept);
	}
}
