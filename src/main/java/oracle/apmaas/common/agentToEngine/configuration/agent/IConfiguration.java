package oracle.apmaas.common.agentToEngine.configuration.agent;

/**
 * A configuration of one ConfigurationTypeEnum type.
 */
public interface IConfiguration {
}
