/*
 * Handles exception, error and warning entries that carry a CALL DURATION. Each entry is cut into
 * pieces by successive UpdateValueByKey steps, which put tags in place of the tracking key, post
 * content, service-log hint and duration value. Entries that differ only in those values therefore
 * produce the same text and group together. The removed values go to a HandledLogEntryCallDuration
 * as samples, and outputResult prints the groups the same way as the error handler does.
 */
package oracle.apmaas.agent.agtutil.cli.scanlog.dotnet;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.apmaas.agent.agtutil.cli.scanlog.ILogHandler;
import oracle.apmaas.agent.agtutil.cli.scanlog.Utils;
import oracle.apmaas.common.utility.StringUtil;

public class NetLogHandlerExceptionCallDuration implements ILogHandler {

	/**
	 * Each key is paired with a tag placeholder that HandledLogEntryCallDuration.replaceTags later
	 * swaps for the sampled value.
	 */
	public final static String X_TRACKING_KEY = "X-Tracking-Key";
	public final static String TAG_X_TRACKING_KEY = "_TAG_X_TRACKING_KEY_";

	public final static String POST_CONTENT = "POST CONTENT";
	public final static String TAG_POST_CONTENT = "_TAG_POST_CONTENT_";

	public final static String CHECK_SERVICE_LOG = "Check service logs for string";
	/**
	 * This second spelling of the hint, with two spaces, is replaced by the same tag.
	 */
	public final static String CHECK_SERVICE_LOG2 = "Check service logs  for string";
	public final static String TAG_CHECK_SERVICE_LOG = "_TAG_CHECK_SERVICE_LOGS_";

	public final static String CALL_DURATION = "CALL DURATION";
	public final static String TAG_CALL_DURATION = "_TAG_CALL_DURATION_";
	
	private  PrintStream _out = System.out;
	private HashMap<String, HandledLogEntryCallDuration> _handledEntryMap = new HashMap<String, HandledLogEntryCallDuration>();

	public NetLogHandlerExceptionCallDuration(PrintStream out) {
		_out = out;
	}

	@Override
	public String handle(String fileName, String timestamp, String entry) {
		String entryLowerCase = entry.toLowerCase();
		if ((entryLowerCase.contains("exception") || entryLowerCase.contains(" error") 
				|| entryLowerCase.indexOf("error")==0 || entryLowerCase.contains("warning"))
				&& entry.contains(CALL_DURATION)
				) {

			// Each step passes its remainder (getRightStr) to the next step and appends its left
			// part to handledEntry, so the keys are processed in this fixed order.
			String handledEntry = "";
			UpdateValueByKey replaceObject;
			String leftStr;
			String rightStr = entry;
			
			// handle X_TRACKING_KEY
			String valueStrXTrackingKey = "";
			replaceObject = new UpdateValueByKey(rightStr, ":", ",");
			leftStr = replaceObject.replace(X_TRACKING_KEY,
					TAG_X_TRACKING_KEY);
			handledEntry += leftStr;
			rightStr = replaceObject.getRightStr();
			valueStrXTrackingKey = replaceObject.getValueStr();

			// handle POST CONTENT
			String valueStrPostContent = "";
			replaceObject = new UpdateValueByKey(rightStr, "=", " , ");
			leftStr = replaceObject.replace(POST_CONTENT, TAG_POST_CONTENT);
			handledEntry += leftStr;
			rightStr = replaceObject.getRightStr();
			valueStrPostContent = replaceObject.getValueStr();

			// handle Check Service log
			String valueStrCheckServiceLogs = "";
			replaceObject = new UpdateValueByKey(rightStr);
			leftStr = replaceObject.replace(CHECK_SERVICE_LOG,
					TAG_CHECK_SERVICE_LOG);
			handledEntry += leftStr;
			rightStr = replaceObject.getRightStr();
			valueStrCheckServiceLogs = replaceObject.getValueStr();

			replaceObject = new UpdateValueByKey(rightStr);
			leftStr = replaceObject.replace(CHECK_SERVICE_LOG2,
					TAG_CHECK_SERVICE_LOG);
			handledEntry += leftStr;
			rightStr = replaceObject.getRightStr();
			// When both spellings yield a value, the one from the single-space spelling is kept.
			if (StringUtil.isEmpty(valueStrCheckServiceLogs)) {
				valueStrCheckServiceLogs = replaceObject.getValueStr();
			}

			// handle CALL DURATION
			// CALL DURATION = 19854ms
			String valueStrCallDuration = "";
			replaceObject = new UpdateValueByKey(rightStr);
			// Text left in rightStr after this step is not appended to handledEntry, so
			// differences after the duration do not split groups.
			leftStr = replaceObject.replace(CALL_DURATION, TAG_CALL_DURATION);
			handledEntry += leftStr;
			rightStr = replaceObject.getRightStr();
			valueStrCallDuration = replaceObject.getValueStr();
			// For example, a value of " 19854ms" becomes "19854"; anything that is not an integer
			// makes parseInt throw NumberFormatException out of handle.
			valueStrCallDuration = valueStrCallDuration.replaceAll("ms", "")
					.trim();
			int callDuration = Integer.parseInt(valueStrCallDuration);

			addToList(fileName, timestamp, valueStrXTrackingKey,
					valueStrPostContent, valueStrCheckServiceLogs,
					callDuration, handledEntry);
		}

		return "";
	}

	@Override
	public String outputResult() {
		// The output layout matches NetLogHandlerError: the file receives the full text and the
		// console the shortened text, both sorted by rendered text.
		NetLogScanner.getInstance().appendToFile(".NET agent transport response exception summarization, total "
				+ _handledEntryMap.size() + ":");
		NetLogScanner.getInstance().appendToFile("\n");
		_out.println();
		_out.println(".NET agent transport response exception summarization, total "
				+ _handledEntryMap.size() + ":");

		List<Map.Entry<String, HandledLogEntryCallDuration>> list = new ArrayList<Map.Entry<String, HandledLogEntryCallDuration>>(
				_handledEntryMap.entrySet());

		Collections.sort(list,
				new Comparator<Map.Entry<String, HandledLogEntryCallDuration>>() {
					public int compare(Map.Entry<String, HandledLogEntryCallDuration> o1,
							Map.Entry<String, HandledLogEntryCallDuration> o2) {
						return (o1.getValue().toString()
								.compareTo(o2.getValue().toString()));
					}
				});

		int entryCount = 0;
		for (Map.Entry<String, HandledLogEntryCallDuration> e : list) {
			entryCount++;
			NetLogScanner.getInstance().appendToFile(entryCount + "." + e.getValue().toString());
			NetLogScanner.getInstance().appendToFile("HashValue: " + e.getKey());
			NetLogScanner.getInstance().appendToFile("\n");
			NetLogScanner.getInstance().appendToFile("\n");
			_out.print(entryCount + "." + e.getValue().toConsole());
			_out.println("HashValue: " + e.getKey());
			_out.println();
		}

		return null;
	}

	private void addToList(String fileName, String timestamp,
			String valueStrXTrackingKey, String valueStrPostContent,
			String checkServiceLogs, long callDuration, String entry) {
		HandledLogEntryCallDuration logEntry = null;

		// The newline is added before hashing and stored in the entry, so the per-file "Log File"
		// lines start on their own line.
		entry += '\n';
		String hashValue = Utils.getStringReference(entry);

		if (_handledEntryMap.containsKey(hashValue)) {
			logEntry = _handledEntryMap.get(hashValue);
		} else {
			logEntry = new HandledLogEntryCallDuration();
			_handledEntryMap.put(hashValue, logEntry);
		}

		logEntry.add(fileName, timestamp, valueStrXTrackingKey,
				valueStrPostContent, checkServiceLogs, callDuration, entry);
	}
}
