package oracle.apmaas.agent.agtutil.thread;

import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Description: Repeatedly run a command once a fixed time period. Try hard to run one doWork() every
 *              period but, if we get behind try hard to catch up to the next period boundary later.
 */

public class DriftFreePeriodicWorkThread extends AgentRuntimeThread 
{

	private Command command;
	private long period;
	private long offset;
	private volatile boolean keepRunning = true;
	private AtomicBoolean workInProgress = new AtomicBoolean(false);
	private Logger log;
	
	/*
	 * Constructor
	 */
	public DriftFreePeriodicWorkThread(Logger log, String name, Command command, long periodInMillis,
                                       boolean enableOffset) {
	    // No Runnable is passed; the work loop is the run() override below.
	    super(null,name);
		this.command = command;
		this.period = periodInMillis;
		this.log = log;
		offset = 0;
		if(enableOffset) {
		    final Random random = new Random();
		    // Random offset in [0, period), so threads with the same period do not all wake at the
		    // same instant.
		    offset = (long) (random.nextDouble() * period); 
		}
		log.log(Level.INFO,"Initialized " + name + " thread with period " + periodInMillis + "ms and offset of "+offset+"ms");
	}

    /**
     * No offset: runs start on exact period boundaries.
     */
    public DriftFreePeriodicWorkThread(Logger log, String name, Command command, long periodInMillis) {
        this(log, name, command, periodInMillis, false);
    }
	
	/**
	 * Shut down the thread.
	 */
	public void shutdown() { keepRunning = false; }

	/**
	 * Request shutdown and do the periodic work one more time, waiting until no other
	 * run of the work is in progress.
	 */
	public void shutdownAndRunOnceMore() {
		
		keepRunning = false;
		boolean shutdownDidWork;
		do {
			// Retried every 100 ms until this call gets the work flag, so a run already in
			// progress on the thread finishes first.
			shutdownDidWork = doWork(true);
    		try { Thread.sleep(100); } catch (InterruptedException e) {}
		} while (!shutdownDidWork);

	}
	
	
	
	@Override
	public void run() {
		
		while(keepRunning) {
			
			long now = System.currentTimeMillis();
			// period must be positive or this divides by zero. Example: period 60000, offset
			// 10000, now 125000 gives 190000, which is 65000 ms away and more than a period, so
			// the next step pulls it back to 130000.
			long sleepUntil = ((now / period) + 1) * period + offset;
			long sleepThisLong = sleepUntil - now; 
			
			if(sleepThisLong > period) {
				sleepUntil = sleepUntil - period;
			}
			
			// Loops so that an interrupt or early wakeup sleeps again; only keepRunning ends the
			// thread.
			while( (now = System.currentTimeMillis()) < sleepUntil) {
				
				try {
					
					sleepThisLong = sleepUntil - now; 
					Thread.sleep(sleepThisLong);
					
				} catch (InterruptedException e) {}
			}
			
			// A shutdown during the sleep ends the loop without another run.
			if(keepRunning) {
				doWork(false);
			}
		}
		
	}

	private boolean doWork(boolean shuttingDown) {

		boolean didWork = true;
		// Only one doWork runs at a time, whether from this thread or from shutdownAndRunOnceMore.
		if(workInProgress.compareAndSet(false, true)) {

			try {
				command.doWork(shuttingDown);
			} catch(ThreadDeath td) {
				throw td;
			} catch (Throwable t) {
				log.log(Level.WARNING, getName() + " threw: " + t, t);
			} finally {
				workInProgress.set(false);
			}

		} else {
			didWork = false;
		}

		return didWork;
	}
}
