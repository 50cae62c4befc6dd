package oracle.apmaas.agent.instrumentation;

import java.util.logging.Handler;
import java.util.logging.Logger;

/**
 * The agent's logging, as Trace hands it out.
 */
public interface TraceDelegate {
	Logger getLogger(String functionalArea);
	Logger getLogger(String functionalArea, String probe);
	String getLogBaseDir();
	Logger getBootstrap();
	Logger getRoot();
	Handler getWldfHandler();
	void close();
}
