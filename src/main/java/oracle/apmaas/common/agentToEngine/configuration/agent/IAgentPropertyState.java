package oracle.apmaas.common.agentToEngine.configuration.agent;

/**
 * A configuration that can be added to the active agent properties.
 */
public interface IAgentPropertyState {
}
