package oracle.apmaas.common.agentToEngine.base;

/**
 * Anything an agent sends to the engine through a SenderQueue.
 */
public interface IObservation {
}
