package oracle.apmaas.common.agentToEngine.utils;

import java.util.concurrent.ConcurrentLinkedQueue;

import oracle.apmaas.common.agentToEngine.base.IObservation;

/**
 * Stand-in for the engine sender: it queues observations and nothing sends them, since the engine
 * server they go to is not part of this project. Subclasses such as EchoObservations drain the
 * queue themselves.
 */
public class SenderQueue {

	protected final ConcurrentLinkedQueue<IObservation> queue = new ConcurrentLinkedQueue<IObservation>();

	public void add(IObservation observation) {
		queue.add(observation);
	}
}
