package oracle.apmaas.agent.agtutil.thread;

/**
 * Description: Thread class through which you can create an agent daemon thread. This is a thin 
 *              wrapper on the standard Thread constructor. The main purpose of this class is to enforce 
 *              the convention that all agent threads have a name that starts with "Oracle APMaaS ".
 */

public class AgentRuntimeThread extends Thread
{

    public AgentRuntimeThread(Runnable r, String name)
    {
        // The name prefix is added here, so callers pass only the short part.
        super(r, "Oracle APMaaS " + name);
        // Daemon, so these threads never keep the JVM from exiting.
        setDaemon(true);
    }
}
