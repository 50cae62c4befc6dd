package oracle.apmaas.agent.instrumentation.util;

import java.io.File;

public class FileUtil {

	/**
	 * The child path under the parent; a null parent leaves the child as it is.
	 */
	public static String appendPath(String parent, String child) {
		return new File(parent, child).getPath();
	}
}
