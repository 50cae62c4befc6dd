/*
 * Event describing one send and the observation type names it carried.
 */
package oracle.apmaas.agent.agtutil.metric.collector.internal;

import java.util.List;

public class SenderMetricUpdate {

    public int invocationCount;
    public List<String> observationTypeList;
}
