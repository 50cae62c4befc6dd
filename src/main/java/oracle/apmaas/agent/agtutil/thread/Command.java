package oracle.apmaas.agent.agtutil.thread;

/**
 * Description: 
 *              Periodic Command
 * 
 */

public interface Command 
{
	/**
	 * Do the periodic work; shuttingDown is true for the final run at shutdown.
	 */
	public void doWork(boolean shuttingDown);
	
}
