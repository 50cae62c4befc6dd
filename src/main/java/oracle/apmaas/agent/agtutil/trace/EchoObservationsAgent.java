/*
 * Adapts EchoObservations for the agent: the echo address is passed through unchanged, the agent
 * log directory is reported, and the send hooks post internal metric updates.
 */
package oracle.apmaas.agent.agtutil.trace;

import oracle.apmaas.agent.agtutil.metric.collector.MetricCollector;
import oracle.apmaas.agent.agtutil.metric.collector.internal.OutOfBandThreadUpdate;
import oracle.apmaas.agent.instrumentation.DirectoryLocation;
import oracle.apmaas.common.agentToEngine.agent.EchoObservations;

/**
 * Description: Agent-side echo of observations, using the agent log directory and
 *              recording out-of-band thread metrics around each send.
 */
public class EchoObservationsAgent extends EchoObservations {

    /*
     * Constructor
     */
    public EchoObservationsAgent(String echoAddress) {
        super(echoAddress);
    }
    
    
   
    protected String getLogDirectory() {
        return DirectoryLocation.getAgentLogDirectory();
    }

    
    /**
     * This and sendNowEnd post the identical update, an OutOfBandThreadUpdate of type
     * EchoObservation under "Internal.OutOfBandThread". Nothing in the update tells the two calls
     * apart.
     */
    protected void sendNowStart() {
        MetricCollector.getSingleton().updateMetric("Internal.OutOfBandThread", 
                new OutOfBandThreadUpdate(OutOfBandThreadUpdate.Type.EchoObservation));
    }
    
    
    
    protected void sendNowEnd(){
        MetricCollector.getSingleton().updateMetric("Internal.OutOfBandThread", 
                new OutOfBandThreadUpdate(OutOfBandThreadUpdate.Type.EchoObservation));
    }
}
