/*
 * Picks out log entries that mention an exception, a warning or an error, excluding call-duration,
 * INFO and stack-trace lines. Matching entries are grouped by the value Utils.getStringReference
 * gives for their text, with each group held in a HandledLogEntry. outputResult writes the groups,
 * sorted by their rendered text, both to the NetLogScanner output file in full and to the given
 * stream in shortened form.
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

public class NetLogHandlerError implements ILogHandler {
	private  PrintStream _out = System.out;
	private HashMap<String, HandledLogEntry> _handledEntryMap = new HashMap<String, HandledLogEntry>();

	public NetLogHandlerError(PrintStream out) {
		_out = out;
	}

	@Override
	public String handle(String fileName, String timestamp, String entry) {
		
		String entryLowerCase = entry.toLowerCase();
		// Keywords are matched case-insensitively, but "error" counts only at the very start or
		// after a space, so "SocketError" alone does not match; the exclusions are case-sensitive.
		if ((entryLowerCase.contains("exception") || entryLowerCase.contains("warning")
				|| entryLowerCase.contains(" error") || entryLowerCase.indexOf("error")==0)
				&& !entry.contains("CALL DURATION")
			   && !entry.contains("INFO")
			   && !entry.contains("System.Environment.GetStackTrace")
					) {
			addToList(fileName, timestamp, entry);
		}

		// The return value is always empty; results accumulate in the map until outputResult runs.
		return "";
	}

	@Override
	public String outputResult() {
		NetLogScanner.getInstance().appendToFile(".NET agent exception summarization, total "
				+ _handledEntryMap.size() + ":");
		NetLogScanner.getInstance().appendToFile("\n");
		_out.println();
		_out.println(".NET agent exception summarization, total "
				+ _handledEntryMap.size() + ":");

		List<Map.Entry<String, HandledLogEntry>> list = new ArrayList<Map.Entry<String, HandledLogEntry>>(
				_handledEntryMap.entrySet());

		// Each rendered group begins with its entry text, so the sort is effectively alphabetical
		// by entry.
		Collections.sort(list,
				new Comparator<Map.Entry<String, HandledLogEntry>>() {
					public int compare(Map.Entry<String, HandledLogEntry> o1,
							Map.Entry<String, HandledLogEntry> o2) {
						return (o1.getValue().toString()
								.compareTo(o2.getValue().toString()));
					}
				});

		int entryCount = 0;
		for (Map.Entry<String, HandledLogEntry> e : list) {
			entryCount++;
			// The file receives the full toString listing, while the console receives the
			// truncated toConsole form.
			NetLogScanner.getInstance().appendToFile(entryCount + "." + e.getValue().toString());
			NetLogScanner.getInstance().appendToFile("HashValue: " + e.getKey());
			NetLogScanner.getInstance().appendToFile("\n");
			NetLogScanner.getInstance().appendToFile("\n");
			_out.print(entryCount + "." + e.getValue().toConsole());
			_out.println("HashValue: " + e.getKey());
			_out.println();
		}

		// Returns null; all output happens through the file and stream writes above.
		return null;
	}

	private void addToList(String fileName, String timestamp, String entry) {
		HandledLogEntry logEntry = null;
	    // Entries with the same reference value share one HandledLogEntry, so repeats are counted
	    // rather than listed again.
	    String hashValue = Utils.getStringReference(entry);
		if (_handledEntryMap.containsKey(hashValue)) {
			 logEntry = _handledEntryMap.get(hashValue);
		}
		else{
			logEntry = new HandledLogEntry();
			_handledEntryMap.put(hashValue, logEntry);
		}
		logEntry.add(fileName, timestamp, entry);
	}

}
