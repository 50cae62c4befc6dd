/*
 * Declares the getter through which a listener reports its collection interval.
 */
package oracle.apmaas.agent.agtutil.metric.collector;

public interface TimedCollection {

    int getCollectionInterval();

}
