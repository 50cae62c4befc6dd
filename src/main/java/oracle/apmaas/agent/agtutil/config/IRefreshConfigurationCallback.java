package oracle.apmaas.agent.agtutil.config;

import oracle.apmaas.common.agentToEngine.configuration.agent.ConfigurationTypeEnum;
import oracle.apmaas.common.agentToEngine.configuration.agent.IConfiguration;

/**
 * Subscribers pass this to IConfigurationManager.subscribe for one configuration type.
 * validateConfiguration returns whether a configuration is valid, and the refreshed and removed
 * callbacks report changes of that type.
 */
public interface IRefreshConfigurationCallback {
    /**
     * Refreshed configuration with the specified configuration type.
     *
     * @param configurationType configuration type
     * @param transactionId transaction id
     */
    void refreshedConfiguration(ConfigurationTypeEnum configurationType, long transactionId);

    /**
     * Removed configuration with the specified configuration type.
     *
     * @param configurationType configuration type
     */
    void removedConfiguration(ConfigurationTypeEnum configurationType);

    /**
     * Validate the configuration.
     *
     * @param configurationType configuration type
     * @param configuration configuration
     * @return true if the configuration is valid
     */
    boolean validateConfiguration(ConfigurationTypeEnum configurationType, IConfiguration configuration);

}
