package oracle.apmaas.agent.instrumentation;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.apmaas.agent.instrumentation.util.FileUtil;

/**
 * Where the agent lives: the install directory holds the agent's jar, with logs/ and config/ in it.
 */
public class DirectoryLocation {

	public static final String LOG_DIR_PROPERTY = "oracle.apmaas.agent.logDir";

	/**
	 * The folder of the agent's jar (of the classes folder when not run from a jar), or null when
	 * it cannot be told.
	 */
	public static String getAgentInstallDirectory(Logger logger) {
		try {
			File codeSource = new File(DirectoryLocation.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			return codeSource.getAbsoluteFile().getParent();
		} catch (Exception e) {
			if (logger != null) {
				logger.log(Level.FINEST, "Cannot locate the agent install directory", e);
			}
			return null;
		}
	}

	/**
	 * The property oracle.apmaas.agent.logDir, else the install's logs folder; created when missing.
	 */
	public static String getAgentLogDirectory() {
		String logDir = GlobalDefinitions.getProperty(LOG_DIR_PROPERTY);
		if (logDir == null) {
			logDir = FileUtil.appendPath(getAgentInstallDirectory(null), "logs");
		}
		new File(logDir).mkdirs();
		return logDir;
	}

	public static String getAgentRootConfigDirectory(Logger logger) {
		return FileUtil.appendPath(getAgentInstallDirectory(logger), "config");
	}
}
