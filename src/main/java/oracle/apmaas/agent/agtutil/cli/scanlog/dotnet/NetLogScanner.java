/*
 * Walks a log directory tree, groups each file's lines into multi-line log entries, and hands each
 * entry with its extracted timestamp to handlers chosen by the file's path. scan collects every
 * file path recursively, scanFile splits each file into entries with isEntryStart, and
 * scanLogEntry routes them: paths containing AgentStatus go to the status handler, AgentFlowTrace
 * to the flow-trace handler, and the rest to the error and exception/call-duration handlers.
 * outputResult opens the result file before any handler reports and closes it after all have,
 * because handlers reach the open writer through the shared static instance and appendToFile.
 */
package oracle.apmaas.agent.agtutil.cli.scanlog.dotnet;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.apmaas.agent.agtutil.cli.scanlog.ILogFlowHandler;
import oracle.apmaas.agent.agtutil.cli.scanlog.ILogHandler;
import oracle.apmaas.agent.agtutil.cli.scanlog.ILogScanner;

public class NetLogScanner implements ILogScanner {
    public static final String DEFAULT_ROOT_DIR = "C:/ProgramData/ORACLE/ApmAgent/logs";
    public static final String NEW_LINE = "\n";
    public static final String RESULT_FILENAME = "scanLogResult.txt";

    private PrintStream _out = System.out;
    /**
     * Replaced by createResultFile; the two writers below stay null until that call opens them,
     * and appendToFile needs them open.
     */
    private File _file = new File(RESULT_FILENAME);
    private FileWriter _fileWritter = null;
    private BufferedWriter _bufferWritter = null;
    /**
     * Start of an ordinary entry: digits, a dot, an alphanumeric token, a space, then an
     * angle-bracketed date-time whose seconds are followed by a colon and a fraction, then a
     * space.
     */
    private static final String REGEX_LOG_ENTRY_START_LINE = "^\\d*\\.[a-zA-Z0-9]*\\s<\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}:\\d*>\\s";

    private Pattern _patternEntryStartLine = Pattern.compile(REGEX_LOG_ENTRY_START_LINE);

    /**
     * Start of an AgentStatus entry: an angle-bracketed date-time with no fraction at the very
     * start of the line.
     */
    private static final String REGEX_LOG_ENTRY_START_LINE_STATUS_LOG = "^<\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}>\\s";

    private Pattern _patternEntryStartLineStatusLog = Pattern.compile(REGEX_LOG_ENTRY_START_LINE_STATUS_LOG);

    /**
     * Start of an AgentFlowTrace entry: digits, a dot, an alphanumeric token, then a word of
     * letters; that word is later used as the entry's event keyword instead of a time.
     */
    private static final String REGEX_LOG_ENTRY_START_LINE_TRACEFLOW_LOG = "^\\d*\\.[a-zA-Z0-9]*\\s[a-zA-Z]*\\s";

    private Pattern _patternEntryStartLineTraceFlowLog = Pattern.compile(REGEX_LOG_ENTRY_START_LINE_TRACEFLOW_LOG);

    /**
     * Absolute paths of every regular file found under the root; scanFile strips _rootDir from
     * each to get the name used for routing.
     */
    private ArrayList<String> _fileList = new ArrayList<String>();
    private String _rootDir = "";

    private ArrayList<ILogHandler> _handlers = new ArrayList<ILogHandler>();
    private ArrayList<ILogHandler> _handlersStatusLog = new ArrayList<ILogHandler>();
    private ArrayList<ILogFlowHandler> _handlersTraceFlow = new ArrayList<ILogFlowHandler>();
    /**
     * Shared instance that handlers look up through getInstance() to write into the result file;
     * it is null until getInstance(PrintStream) runs.
     */
    private static volatile NetLogScanner instance = null;

    public static NetLogScanner getInstance(PrintStream out) {
        // always replaces the current instance with a new one bound to the given stream
        instance = new NetLogScanner(out);

        return instance;

    }

    /**
     * Returns the instance most recently built by getInstance(PrintStream), or null if none was
     * built.
     */
    public static NetLogScanner getInstance() {
        return instance;

    }

    /**
     * Each handler list is filled once here, so the same handler objects receive the entries of
     * every file in a scan.
     */
    private NetLogScanner(PrintStream out) {
        super();
        _out = out;

        _handlers.add(new NetLogHandlerError(out));
        _handlers.add(new NetLogHandlerExceptionCallDuration(out));

        // AgentStatus*.log
        _handlersStatusLog.add(new NetLogHandlerStatus(out));

        // AgentFlowTrace*.log
        _handlersTraceFlow.add(new NetLogTraceFlowHandler(out));

    }

    @Override
    public String scan(String rootDir) {
        // A missing or non-directory root only prints a message; the method returns null on every
        // path.
        File root = new File(rootDir);
        if (!root.isDirectory()) {
            _out.println("Invalid Directory: " + rootDir);
            return null;
        }
        // The absolute root is kept so scanFile can cut it off each collected absolute path.
        _rootDir = root.getAbsolutePath();
        File[] files = root.listFiles();
        this.collectFiles(files);
        for (String logFileStr : _fileList) {
            this.scanFile(logFileStr);
        }

        this.outputResult();

        _out.println("Scanned log successfully.");

        return null;
    }

    private void scanFile(String logFileStr) {
        String eol = NEW_LINE;
        StringBuffer sb = new StringBuffer();
        String timestamp = "";
        // With root /data/logs, a file /data/logs/sub/AgentStatus1.log gives
        // /sub/AgentStatus1.log, and the next step drops the leading separator to leave
        // sub/AgentStatus1.log. Routing checks this whole relative path, so a matching directory
        // name also selects the handlers.
        String fileNameRelative = logFileStr.substring(this._rootDir.length());

        if (fileNameRelative.startsWith("\\") || fileNameRelative.startsWith("/")) {
            fileNameRelative = fileNameRelative.substring(1);
        }
        _out.println("scanned: " + fileNameRelative);

        FileReader fileReader = null;
        BufferedReader bufferedReader = null;
        try {
            fileReader = new FileReader(logFileStr);
            bufferedReader = new BufferedReader(fileReader);
            String line = null;

            while ((line = bufferedReader.readLine()) != null) {
                LogEntryParts parts = new LogEntryParts();
                // Lines are trimmed before matching, so the ^-anchored start patterns also accept
                // indented lines, and continuation lines lose their indentation.
                line = line.trim();

                // Each start line closes the entry buffered so far. Lines before a file's first
                // start line are buffered as well, and they are flushed with the empty initial
                // timestamp when that start line arrives.
                if (this.isEntryStart(fileNameRelative,line, parts)){
                    if (sb.length() == 0) {
                        // first line in the file
                        timestamp = parts.getTimeStamp();
                    } else {
                        // process previous line first
                        this.scanLogEntry(fileNameRelative, timestamp, sb.toString());

                        // clear the StringBuffer
                        sb.setLength(0);

                        // get timestamp for current entry
                        timestamp = parts.getTimeStamp();
                    }

                    // store current entry
                    sb.append(parts.secondPart).append(eol);
                } else {
                    // this line is another part of previous entry
                    sb.append(line).append(eol);
                }

            }

            // process last log entry
            if (sb.length() != 0) {
                // Entries are only flushed when the next start line is seen, so without this the
                // final entry of each file would never reach a handler.
                this.scanLogEntry(fileNameRelative, timestamp, sb.toString());
            }

        } catch (Exception e) {
        	// A read failure ends this file's scan but not the overall scan, and the entry still
        	// buffered is not passed on.
        	System.out.println(e);
        } finally {
            if (null != bufferedReader) {
                try { bufferedReader.close(); } catch (Exception e) {}
            }

            if (null != fileReader) {
                try { fileReader.close(); } catch (Exception e) {}
            }

        }// end of try/catch/finally
    }

    /**
     * Routing mirrors isEntryStart: AgentStatus is tested before AgentFlowTrace, so a path
     * containing both goes to the status handler.
     */
    private void scanLogEntry(String fileName, String ts, String logEntry) {


        if (fileName.contains("AgentStatus")) {
            for (ILogHandler h : _handlersStatusLog)
                h.handle(fileName, ts, logEntry);

        } else if (fileName.contains("AgentFlowTrace")) {

            for (ILogHandler h : _handlersTraceFlow)
                h.handle(fileName, ts, logEntry);

        } else {
            for (ILogHandler h : _handlers)
                h.handle(fileName, ts, logEntry);
        }
    }

    /**
     * The result file is opened first because handlers write through appendToFile. The finally
     * block closes the writers, flushing buffered text, even if a handler throws.
     */
    private String outputResult() {
        try {
            this.createResultFile(RESULT_FILENAME);

            for (ILogHandler h : _handlersStatusLog)
                h.outputResult();

            for (ILogHandler h : _handlers)
                h.outputResult();

            _out.println(); // add one NEW_LINE
            _out.println(".NET agent flow trace summarization:");
            for (ILogFlowHandler h : _handlersTraceFlow)
                h.outputResult();

        } finally {
            this.closeResultFile();
        }

        return null;
    }

    /**
     * Picks the pattern by the same path test as scanLogEntry and, on a match, splits the line
     * into the matched prefix and the rest. Flow-trace lines keep the whole line as the second
     * part because NetLogTraceFlowHandler reads the process prefix from it.
     */
    private boolean isEntryStart(String logFile,String logLine, LogEntryParts parts) {
        Matcher m=null;

        if(logFile.contains("AgentStatus")){
        	m = _patternEntryStartLineStatusLog.matcher(logLine);
        }else if(logFile.contains("AgentFlowTrace")){
        	m = _patternEntryStartLineTraceFlowLog.matcher(logLine);
        }else{
            m = _patternEntryStartLine.matcher(logLine);
        }

        if (m.find()) {
            parts.firstPart = m.group(0);

            if(logFile.contains("AgentFlowTrace")){
            	parts.secondPart = logLine;
            }else{
            	parts.secondPart = logLine.substring(parts.firstPart.length());
            }

            return true;
        }

        return false;

    }

    // //////////////////////////////////
    /**************************************
     * Helper class used to store the parts of
     * a log line entry
     *
     */
    class LogEntryParts {
        public String firstPart = null;
        public String secondPart = null;

        /**
         * For bracketed prefixes this returns the text between the first < and >. Flow-trace
         * prefixes have no brackets, so it returns the trimmed text after the first space: 123.ab
         * InStart yields InStart, which the flow handler treats as the event kind.
         */
        public String getTimeStamp() {
            if (null == this.firstPart) {
                return "";
            }

            int indLessThan = this.firstPart.indexOf("<");
            int indMoreThan = this.firstPart.indexOf(">");

            String ts = null;
            if (indLessThan == -1 || indMoreThan == -1) {
               int indexSpace = firstPart.indexOf(" ");
                ts = firstPart.substring(indexSpace+1).trim();
            } else {
                ts = this.firstPart.substring(indLessThan + 1, indMoreThan);
            }
            return ts;
        }
    } // end of class LogEntryParts

    /**
     * Recurses depth-first into subdirectories and appends regular files in listFiles order, which
     * sets the order in which files are scanned.
     */
    private void collectFiles(File[] files) {
        for (File file : files) {
            if (file.isDirectory()) {
                collectFiles(file.listFiles());
            } else {
                _fileList.add(file.getAbsolutePath());
            }
        }
    }

    /**
     * Deletes any previous result file so each run starts empty, then opens it in append mode; on
     * an IOException the message is printed and the writer fields are left as they were.
     */
    private String createResultFile(String fileName) {
        try {
            this._file = new File(fileName);
            if (this._file.exists()) {
                // If file does exists, then delete it
                this._file.delete();
            }

            // create a new file
            this._file.createNewFile();

            this._fileWritter = new FileWriter(_file.getName(), true);
            this._bufferWritter = new BufferedWriter(_fileWritter);


            _out.println();
            _out.println("Check details in file " + _file.getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();
            _out.println("Failed to create result file. " + e);
        }

        return null;
    }

    /**
     * Closing the BufferedWriter flushes the text handlers appended; each writer is checked for
     * null because creation may have failed.
     */
    private String closeResultFile() {
        try {
            if (null != this._bufferWritter) {
                this._bufferWritter.close();
            }

            if (null != this._fileWritter) {
                this._fileWritter.close();
            }
        } catch (IOException e) {
            _out.println("Failed to close result file. " + e);
        }

        return null;
    }
    //append String result into ResultFile for NetLogScanner
    public void appendToFile(String str) {
        // Writes the text exactly as given, so callers add their own newlines. It needs the writer
        // opened by createResultFile, and write failures are ignored.
        try {
        	this._bufferWritter.write(str);
        } catch (IOException e) {
        }
    }

	public static void main(String[] args) {
		// Scans the default agent log directory and reports to the console.
		ILogScanner scanner = NetLogScanner.getInstance(System.out);
		scanner.scan(DEFAULT_ROOT_DIR);
		
		System.out.println("end");

	}
}
