/*
 * Contract for a scanner that takes a log path and returns a string result.
 */
package oracle.apmaas.agent.agtutil.cli.scanlog;

public interface ILogScanner {
	String scan(String logPath);
}
