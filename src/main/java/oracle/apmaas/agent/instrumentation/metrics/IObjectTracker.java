package oracle.apmaas.agent.instrumentation.metrics;

/**
 * Counts the live tracked objects, and their sizes, per class.
 */
public interface IObjectTracker {
	void track(Object obj);
	int getReferenceCount(Class objectType);
	long getAllocatedMemory(Class objectType);
	String dump();
}
