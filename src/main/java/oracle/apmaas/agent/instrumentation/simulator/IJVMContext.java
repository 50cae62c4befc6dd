package oracle.apmaas.agent.instrumentation.simulator;

/**
 * One simulated JVM: singletons that must be per JVM are kept as its property references.
 */
public interface IJVMContext {
	Object getPropertyReference(String name);
	void setPropertyReference(String name, Object reference);
}
