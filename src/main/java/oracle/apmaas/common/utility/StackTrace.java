package oracle.apmaas.common.utility;

import java.io.PrintWriter;
import java.io.StringWriter;

public class StackTrace {

	/**
	 * The stack trace as printStackTrace prints it, causes included.
	 */
	public static String getStackTrace(Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
}
