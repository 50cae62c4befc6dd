/*
 * Groups every occurrence of one log entry text and tracks, per log file, how often it appeared
 * and the earliest and latest timestamp seen. Callers feed occurrences through add, and the first
 * text given is kept as the representative entry. toString renders the full per-file listing,
 * while toConsole shortens both the entry text and the file list for terminal output.
 */
package oracle.apmaas.agent.agtutil.cli.scanlog.dotnet;

import java.util.ArrayList;

public class HandledLogEntry {
	private String _logEntry = null;
	/**
	 * These four lists run in parallel: one index addresses a file's name, count, first timestamp
	 * and last timestamp, so they must always be appended and updated together.
	 */
	private ArrayList<String> _fileNameList = new ArrayList<String>();
	private ArrayList<Integer> _CountList = new ArrayList<Integer>();
	private ArrayList<String> _startTimeList = new ArrayList<String>();
	private ArrayList<String> _endTimeList = new ArrayList<String>();
	
	public void add(String fileName, String timestamp, String logEntry){
		if (null == _logEntry){
			_logEntry = logEntry;
		}
		
		if (_fileNameList.contains(fileName)){
			int ind = _fileNameList.indexOf(fileName);
			// increase log entry count
			Integer count  = _CountList.get(ind);
			_CountList.set(ind, new Integer(count.intValue() + 1));
			// adjust start time and end time
			String startTs = _startTimeList.get(ind);
			String endTs = _endTimeList.get(ind);
			// Timestamps are compared character by character, so they only order correctly when
			// they share one fixed-width format; for example, "10:05" against "10:03" returns 1
			// and the start becomes "10:03".
			if (compareStr(startTs, timestamp) == 1){
				_startTimeList.set(ind, timestamp);
			}
			if (compareStr(endTs, timestamp) == -1){
				_endTimeList.set(ind, timestamp);
			}
		}
		else{ // new file
			_fileNameList.add(fileName);
			_CountList.add(new Integer(1));
			_startTimeList.add(timestamp);
			_endTimeList.add(timestamp);
		}
	}
	
	private int compareStr(String str1, String str2){
		if (str1.length() == str2.length()){
			for (int i=0; i<str1.length(); i++){
				char c1 = str1.charAt(i);
				char c2 = str2.charAt(i);
				if (c1 < c2) return -1;
				if (c1 > c2) return 1;
			}
			return 0;
		}
		// -100 matches neither 1 nor -1 in add, so a timestamp of a different length never widens
		// the range, though it is still counted.
		return -100; // two strings have different length, cannot compare
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// No separator follows the entry text, so the first "Log File" line joins it unless the
		// text ends in a newline.
		sb.append(_logEntry);
		for (int i=0; i<_fileNameList.size(); i++){
			sb.append("Log File: ");
			sb.append(_fileNameList.get(i));
			sb.append(" count: ").append(_CountList.get(i));
			sb.append("; timestamp: " + _startTimeList.get(i));
			// A single time is printed when start and end are equal; otherwise it prints "start ~
			// end".
			if (!_startTimeList.get(i).equals(_endTimeList.get(i))){
				sb.append(" ~ " + _endTimeList.get(i));
			}
			sb.append("\n");
		}
		return sb.toString();
	}

	public String toConsole() {
		final int MAX_NUMBER_LOG_FILES_TO_SHOW = 2;
		final int MAX_CHARS_IN_LOG_ENTRY_TO_SHOW = 1000;
		
		StringBuilder sb = new StringBuilder();
		// Requires at least one prior add, since _logEntry is otherwise null; for example, a
		// 1500-char entry prints 1000 chars followed by "...500 more chars".
		int skipCharNumber = _logEntry.length() - MAX_CHARS_IN_LOG_ENTRY_TO_SHOW;
		if (skipCharNumber > 0){
			sb.append(_logEntry.substring(0, MAX_CHARS_IN_LOG_ENTRY_TO_SHOW));
			sb.append("...").append(skipCharNumber).append(" more chars").append("\n");
		}
		else{
			sb.append(_logEntry);
		}
		
		for (int i=0; i<_fileNameList.size(); i++){
			// For example, with 5 files the first two are listed, followed by "Log File: ...3 more
			// files".
			if (i >= MAX_NUMBER_LOG_FILES_TO_SHOW){
				sb.append("Log File: ...");
				sb.append(_fileNameList.size() - MAX_NUMBER_LOG_FILES_TO_SHOW + " more files");
				sb.append("\n");
				break;
			}
			sb.append("Log File: ");
			sb.append(_fileNameList.get(i));
			sb.append(" count: ").append(_CountList.get(i));
			sb.append("\n");
		}
		return sb.toString();
	}
	
}
