/*
 * Extends the log handler contract with a single extra operation, parseLinks.
 */
package oracle.apmaas.agent.agtutil.cli.scanlog;

public interface ILogFlowHandler extends ILogHandler {
	void parseLinks();
}
