package oracle.apmaas.common.agentToEngine.agent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import oracle.apmaas.common.agentToEngine.base.IObservation;
import oracle.apmaas.common.agentToEngine.utils.SenderQueue;
import oracle.apmaas.common.utility.trace.CommonLogger;
import oracle.apmaas.common.utility.trace.ICommonLogger;

/**
 * A sender that echoes each observation, one toString() a line, to the file named echoAddress in
 * getLogDirectory(), as soon as it is added.
 */
public class EchoObservations extends SenderQueue {

	private final String echoAddress;

	public EchoObservations(String echoAddress) {
		this.echoAddress = echoAddress;
	}

	/**
	 * The working directory unless a subclass knows better.
	 */
	protected String getLogDirectory() {
		return ".";
	}

	protected void sendNowStart() {
	}

	protected void sendNowEnd() {
	}

	@Override
	public void add(IObservation observation) {
		super.add(observation);
		sendNow();
	}

	private synchronized void sendNow() {
		sendNowStart();
		try (Writer out = new OutputStreamWriter(new FileOutputStream(new File(getLogDirectory(), echoAddress), true), StandardCharsets.UTF_8)) {
			IObservation observation;
			while ((observation = queue.poll()) != null) {
				out.write(observation + System.lineSeparator());
			}
		} catch (IOException e) {
			ICommonLogger logger = CommonLogger.getLogger("common.echoObservations");
			if (logger != null) {
				logger.warning("Failed to echo observations [echoAddress=" + echoAddress + "]", e);
			}
		} finally {
			sendNowEnd();
		}
	}
}
