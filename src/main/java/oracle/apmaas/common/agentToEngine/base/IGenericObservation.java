package oracle.apmaas.common.agentToEngine.base;

/**
 * An observation of free form; it need not be an IObservation.
 */
public interface IGenericObservation {
}
