package oracle.apmaas.common.agentToEngine.metrics;

import oracle.apmaas.common.agentToEngine.base.IObservation;

/**
 * A set of metrics sent to the engine, stamped with the epoch of the interval it reports.
 */
public interface IMetricSet extends IObservation {
	void setMetricEpoch(long epoch);
}
