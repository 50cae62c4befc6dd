package oracle.apmaas.common.agentToEngine.configuration.agent;

/**
 * The kinds of configuration an agent holds; MetricConfig.type carries the name.
 */
public enum ConfigurationTypeEnum {
	MetricCollector
}
