/*
 * Extends the grouped entry for transport call-duration lines, whose text holds tag placeholders
 * in place of the varying values. Alongside the base per-file counting, it keeps one sample of
 * each replaced value and the minimum and maximum call duration. On output, every tag in the
 * rendered text is swapped for its sample, shown as "e.g.", or for the duration range.
 */
package oracle.apmaas.agent.agtutil.cli.scanlog.dotnet;

import java.util.regex.Matcher;

import oracle.apmaas.common.utility.StringUtil;

public class HandledLogEntryCallDuration extends HandledLogEntry {
	// members for log entry CALL DURATION
	private String _valueStrXTrackingKey = "";
	private String _valueStrPostContent = "";
	private String _checkServiceLogs = "";
	private long _minCallDuration = 0;
	private long _maxCallDuration = 0;

	public void add(String fileName, String timestamp,
			String valueStrXTrackingKey, String valueStrPostContent,
			String checkServiceLogs, long callDuration, String logEntry) {

		if (StringUtil.isEmpty(_valueStrXTrackingKey)) {
			_valueStrXTrackingKey = valueStrXTrackingKey;
		}

		// The shortest post content seen replaces any longer sample kept earlier.
		if (StringUtil.isEmpty(_valueStrPostContent)
				|| (_valueStrPostContent.length() > valueStrPostContent
						.length())) {
			_valueStrPostContent = valueStrPostContent;
		}

		if (StringUtil.isEmpty(_checkServiceLogs)) {
			_checkServiceLogs = checkServiceLogs;
		}

		// Zero stands for "unset", so a first duration of 0 is forgotten; for example, durations 0
		// then 50 give min 50 and max 50.
		if (_minCallDuration == 0) {
			_minCallDuration = callDuration;
		}

		if (_minCallDuration > callDuration) {
			_minCallDuration = callDuration;
		}

		if (_maxCallDuration < callDuration) {
			_maxCallDuration = callDuration;
		}

		// The tagged entry text goes to the base add, which updates the per-file counts and time
		// range.
		add(fileName, timestamp, logEntry);
	}

	public String toString() {
		String str = super.toString();
		return replaceTags(str);
	}

	public String toConsole() {
		String str = super.toConsole();
		return replaceTags(str);
	}

	/**
	 * Tag names are passed to String.replaceAll as a regex; the sampled values are quoted, so a
	 * '$' or '\\' taken from a log line stays literal.
	 */
	private String replaceTags(String str) {
		str = str.replaceAll(NetLogHandlerExceptionCallDuration.TAG_X_TRACKING_KEY, Matcher.quoteReplacement("e.g."
				+ _valueStrXTrackingKey));
		str = str.replaceAll(NetLogHandlerExceptionCallDuration.TAG_POST_CONTENT, Matcher.quoteReplacement("e.g."
				+ _valueStrPostContent));
		str = str
				.replaceAll(NetLogHandlerExceptionCallDuration.TAG_CHECK_SERVICE_LOG, Matcher.quoteReplacement("e.g." + _checkServiceLogs));

		// For example, min 120 and max 19854 render as "120-19854ms", while equal values render as
		// "120ms".
		if (_minCallDuration != _maxCallDuration) {
			str = str
					.replaceAll(
							NetLogHandlerExceptionCallDuration.TAG_CALL_DURATION,
							_minCallDuration + "-" + _maxCallDuration + "ms");
		} else {
			str = str.replaceAll(NetLogHandlerExceptionCallDuration.TAG_CALL_DURATION,
					_minCallDuration + "ms");
		}

		return str;
	}
}
