/*
 * Contract for handlers fed one timestamped log entry at a time, then asked for a summary.
 */
package oracle.apmaas.agent.agtutil.cli.scanlog;

public interface ILogHandler {
	String handle(String fileName, String timestamp, String entry);
	String outputResult();
}
