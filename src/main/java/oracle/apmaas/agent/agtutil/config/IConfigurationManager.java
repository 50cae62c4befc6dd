package oracle.apmaas.agent.agtutil.config;

import java.util.logging.Level;

import oracle.apmaas.common.agentToEngine.configuration.agent.ConfigurationTypeEnum;
import oracle.apmaas.common.agentToEngine.configuration.agent.IAgentPropertyState;
import oracle.apmaas.common.agentToEngine.configuration.agent.IConfiguration;

/**
 * Holds configurations per ConfigurationTypeEnum and notifies subscribers through
 * IRefreshConfigurationCallback. It also keeps agent properties and tracer levels, some of them
 * limited to a start and end time.
 */
public interface IConfigurationManager {
    /**
     * Get the current stored configuration for the specified configuration type.
     *
     * @param configurationType configuration type
     * @return configuration
     */
    IConfiguration getConfiguration(ConfigurationTypeEnum configurationType);

    /**
     * Subscribe to a configuration type.
     *
     * @param configurationType
     * @param refreshConfigurationCallback
     */
    void subscribe(ConfigurationTypeEnum configurationType, IRefreshConfigurationCallback refreshConfigurationCallback);

    /**
     * Unsubscribe from a configuration type.
     *
     * @param configurationType
     * @param refreshConfigurationCallback
     */
    void unsubscribe(ConfigurationTypeEnum configurationType, IRefreshConfigurationCallback refreshConfigurationCallback);

    /**
     * Has new configuration.
     *
     * @param configurationType configuration type
     * @param timestamp timestamp
     * @return true if there is a newer version of the specified configuration type
     */
    boolean hasNewConfiguration(ConfigurationTypeEnum configurationType, long timestamp);

    /**
     * Get the configuration directory.
     *
     * @return configuration directory
     */
    String getConfigurationDirectory();

    /**
     * Get the cache configuration directory.
     *
     * @return cache configuration directory
     */
    String getCacheConfigurationDirectory();

    /**
     * Get the fingerprint for the configuration.
     *
     * @return fingerprint
     */
    String getFingerprint();

    /**
     * Add a configuration property.
     *
     * @param name property name
     * @param value property value
     * @param startTime start time
     * @param endTime end time
     * @param metricUnit unit of measure for metric
     */
    void addProperty(String name, String value, long startTime, long endTime, String metricUnit);

    /**
     * Add a configuration property.
     *
     * @param name property name
     * @param value property value
     */
    void addProperty(String name, String value);

    /**
     * Remove a configuration property.
     *
     * @param name property name
     */
    void removeProperty(String name);

    /**
     * Get a configuration property value.
     *
     * @param name property name
     * @return property value or null if the property is not defined
     */
    String getProperty(String name);

    /**
     * Set the trace level for the specified tracer name.
     *
     * @param name tracer name
     * @param level trace level
     */
    void setTraceLevel(String name, Level level);

    /**
     * Set the trace level for the specified tracer name and duration.
     *
     * @param name tracer name
     * @param level trace level
     * @param startTime starting timestamp to apply trace level
     * @param endTime ending timestamp to apply trace level
     */
    void setTraceLevel(String name, Level level, long startTime, long endTime);

    /**
     * Restore the current configuration of traces
     */
    void resetTraces();

    /**
     * Add a configuration to the active agent properties.
     *
     * @param configuration configuration to add
     */
    public void addToActiveConfiguration(IAgentPropertyState configuration);

    /**
     * Cleanup internal objects.
     */
    void cleanup();

}
