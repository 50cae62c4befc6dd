/*
 * Sums or maximises the numeric key:value pairs that follow "<Status>" in agent status lines. A
 * fixed set of named counters is registered first, and any unknown key gets an extra counter
 * labelled "Probe-" plus the key. outputResult prints every counter as "name: value", padded to a
 * common width, three per line, to both the NetLogScanner output file and the given stream.
 */
package oracle.apmaas.agent.agtutil.cli.scanlog.dotnet;

import java.io.PrintStream;
import java.util.ArrayList;

import oracle.apmaas.agent.agtutil.cli.scanlog.ILogHandler;
import oracle.apmaas.agent.agtutil.cli.scanlog.Utils;

public class NetLogHandlerStatus implements ILogHandler {

	/**
	 * Entries containing this comment text are skipped entirely.
	 */
	private static final String STATUS_COMMENTS = "Agent core non-aggregated count values";
	private PrintStream _out = System.out;
	/**
	 * List order is print order: the predefined counters come first, then probe counters in the
	 * order their keys first appeared.
	 */
	private ArrayList<StatusCounter> _counters = new ArrayList<StatusCounter>();

	public NetLogHandlerStatus(PrintStream out) {
		_out = out;
		_counters.add(new StatusCounter("traffic", "traffic"));
		_counters.add(new StatusCounter("rMetrics", "requestMetrics"));
		_counters.add(new StatusCounter("lMetrics", "linkMetrics"));
		_counters.add(new StatusCounter("instances", "instances"));
		_counters.add(new StatusCounter("failures", "failures"));
		_counters.add(new StatusCounter("warnings", "warnings"));
		_counters.add(new StatusCounter("errors", "errors"));
		_counters.add(new StatusCounter("traces", "traces"));
		_counters.add(new StatusCounter("transport", "transport"));
		_counters.add(new StatusCounter("mtm", "mtm"));
		_counters.add(new StatusCounter("sndQueue", "sendQueue"));
		// Counters marked "max" keep the largest value seen, while the rest add up every value.
		_counters.add(new StatusCounter("rQueue", "requestQueue", "max"));
		_counters.add(new StatusCounter("lQueue", "linkQueue", "max"));
		_counters.add(new StatusCounter("instQueue", "instanceQueue", "max"));

		_counters.add(new StatusCounter("maxNodes", "callTreeMaxNodes", "max"));
		_counters.add(new StatusCounter("maxDepth", "callTreeMaxDepth", "max"));
		_counters.add(new StatusCounter("concurrency",
				"ConcurrentCallTrees", "max"));

		_counters.add(new StatusCounter("bProcessed", "browserAgentProcess"));
		_counters.add(new StatusCounter("injected", "injected"));
		_counters.add(new StatusCounter("noneHtml", "noneHtml"));
	}

	@Override
	public String handle(String fileName, String timestamp, String entry) {
		if (!entry.contains(STATUS_COMMENTS)) {
			parseStatus(entry);
		}

		return "";
	}

	private void parseStatus(String entry) {
		String StatusEntryPrefix = "<Status>";
		int indPrefix = entry.indexOf(StatusEntryPrefix);
		// Only text after the prefix is used; the prefix may open the entry.
		if (indPrefix >= 0) {
			entry = entry.substring(indPrefix + StatusEntryPrefix.length());
			// For example, "<Status> traffic: 5, rQueue: 3" yields two pairs, whereas an item such
			// as "t: 10:20" splits into three parts and is skipped.
			String[] keyValues = entry.split(",");
			for (String item : keyValues) {
				String[] keyValuePair = item.split(":");
				if (keyValuePair.length == 2) {
					String key = keyValuePair[0].trim();
					String value = keyValuePair[1].trim();

					addToCounter(key, value);
				}
			}
		}
	}

	private void addToCounter(String key, String valueStr) {
		// A non-integer value is ignored, like an item that is not one key and one value.
		int value;
		try {
			value = Integer.parseInt(valueStr);
		} catch (NumberFormatException e) {
			return;
		}

		boolean foundCounter = false;
		for (StatusCounter counter : _counters) {
			// The first counter whose name equals the key takes the value; addValue returns false
			// for all other counters.
			if (counter.addValue(key, value)) {
				foundCounter = true;
				break;
			}
		}

		if (!foundCounter) {
			// The key stays the counter name, so later values for it reach this summing counter
			// through the loop above.
			StatusCounter probeCounter = new StatusCounter(key, "Probe-" + key);
			probeCounter.addValue(key, value);
			_counters.add(probeCounter);
		}
	}

	@Override
	public String outputResult() {
		NetLogScanner.getInstance().appendToFile(".NET agent status summarization:");
		NetLogScanner.getInstance().appendToFile("\n");
		_out.println();
		_out.println(".NET agent status summarization:");

		final int COUNTERS_PER_LINE = 3;
		int countersInLine = 0;
		String valuePrint = "";
		// The width is computed over all counters before printing, so every column is padded to
		// the longest "name: value" text.
		int maxLength = getMaxLengthOfCounters();
		for (StatusCounter counter : _counters) {
			// For example, the 20 predefined counters print as seven lines, the last holding two
			// counters.
			if (countersInLine == COUNTERS_PER_LINE) {
				countersInLine = 0;
				NetLogScanner.getInstance().appendToFile("\n");
				_out.println();
			}

			valuePrint = Utils.printFixedLength(counter.toString(), maxLength);
			NetLogScanner.getInstance().appendToFile(valuePrint);
			NetLogScanner.getInstance().appendToFile(" ");
			_out.print(valuePrint);
			_out.print(" ");

			countersInLine++;
		}

		NetLogScanner.getInstance().appendToFile("\n");
		NetLogScanner.getInstance().appendToFile("\n");
		_out.println();
		_out.println();

		return null;
	}

	private int getMaxLengthOfCounters() {
		int maxLength = 0;
		for (StatusCounter counter : _counters) {
			int length = counter.toString().length();
			if (length > maxLength) {
				maxLength = length;
			}
		}
		return maxLength;
	}
	
	class StatusCounter {
		/**
		 * -1 marks "no value yet", so an unfed counter prints -1; a counter whose value is exactly
		 * -1 is also overwritten by the next value.
		 */
		private static final long DEFAULT_VALUE = -1;
		private String _name;
		private String _friendlyName;
		private long _value = DEFAULT_VALUE;
		private String _algorithm = "sum";

		public StatusCounter(String name, String friendlyName, String alg) {
			_name = name;
			_friendlyName = friendlyName;
			_algorithm = alg;
		}

		public StatusCounter(String name, String friendlyName) {
			this(name, friendlyName, "sum");
		}

		public StatusCounter(String name) {
			this(name, "sum");
		}

		public String getName() {
			return _name;
		}

		public boolean addValue(String name, int value) {
			if (name.equals(_name)) {
				if (_value == DEFAULT_VALUE) {
					_value = value;
				} else {
					// An unrecognised algorithm keeps the first value and ignores later ones.
					if (_algorithm.equals("sum")) {
						_value += value;
					} else if (_algorithm.equals("max")) {
						_value = (_value < value) ? value : _value;
					} else if (_algorithm.equals("min")) {
						_value = (_value > value) ? value : _value;
					}
				}
				return true;
			}

			return false;
		}

		@Override
		public String toString() {
			return _friendlyName + ": " + _value;
		}
	}

}
