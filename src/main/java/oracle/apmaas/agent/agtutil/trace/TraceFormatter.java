package oracle.apmaas.agent.agtutil.trace;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import oracle.apmaas.agent.instrumentation.util.DmsUtil;
import oracle.apmaas.common.utility.StackTrace;
import oracle.apmaas.common.utility.StringUtil;
import oracle.apmaas.common.utility.security.Base32;
import oracle.apmaas.common.utility.security.CryptoProvider;

/**
 * Description: Format trace records for java util logging. Warnings, errors and
 *              exceptions get a reference hash; new ones are forwarded to the error logger.
 */
public class TraceFormatter extends Formatter
{

    static final String                 PREFIX_AGENT      = "oracle.apmaas.agent.";
    static final String                 PREFIX_APM = "oracle.apmaas.";
    static final String				PREFIX_COMMON    = "oracle.apmaas.common.";

    static final int                    PREFIX_AGENT_SKIP = PREFIX_AGENT.length();
    static final int                    PREFIX_APM_SKIP = PREFIX_APM.length();
    static final int				PREFIX_COMMON_SKIP   = PREFIX_COMMON.length();

    /**
     * The seen-refs map and list are static, so every formatter instance shares them.
     */
    private static final int            MAX_EXCEPTIONS    = 300;
    private static List<String > _ErrorsList = new ArrayList<String> (MAX_EXCEPTIONS);

    private static final Map< String , String> _LogsValue = new HashMap< String,String> (MAX_EXCEPTIONS);

    private Logger _errorLogger = null;
    private boolean _mainLogger;

    /*
     * Constructor for the main logger; new errors are forwarded to errorLogger.
     */
    TraceFormatter(Logger errorLogger)
    {
        _errorLogger = errorLogger;
         _mainLogger = true;
    }

    /*
     * Constructor for the error logger.
     */
    TraceFormatter()
    {
         _errorLogger = null;
         _mainLogger = false;
    }


    @Override
    public String format(LogRecord logRecord)
    {
        Level level = logRecord.getLevel();
        String lName = logRecord.getLoggerName();
        String msg = logRecord.getMessage();
        long   lTime = logRecord.getMillis();
        int    threadID = logRecord.getThreadID();
        Object[] params = logRecord.getParameters();
        Throwable tt = logRecord.getThrown();
        boolean forwardRecordToErrorLog = false;


        // Format the date
        final String date = StringUtil.formatDate(lTime);

        StringBuilder sb = new StringBuilder();

        String hashValue = null;
        String stackTrace = null;

        // Format the message

        if (params != null && params.length > 0) {
            try {
                // If formatting fails, the raw pattern is kept.
                msg = MessageFormat.format(msg, params);
            } catch (ThreadDeath td)  {
                throw td;
            } catch (Throwable e) {
                // If there are any problems keep the message unformatted.
            }
        }



        // Strip off the logger prefix. Use a common prefix if we can

        // The common prefix is tested before the shorter apmaas one that it starts with, so
        // "oracle.apmaas.common.foo" becomes "foo".
        if (lName.startsWith(PREFIX_COMMON)) {
            lName = lName.substring(PREFIX_COMMON_SKIP);
        }
        if (lName.startsWith(PREFIX_AGENT)) {
            // The longer agent prefix is tested first, so "oracle.apmaas.agent.foo" becomes "foo"
            // and "oracle.apmaas.x" becomes "x".
            lName = lName.substring(PREFIX_AGENT_SKIP);
        } else if (lName.startsWith(PREFIX_APM)) {
            lName = lName.substring(PREFIX_APM_SKIP);
        }

        // Compute the reference hash value
        if( level==Level.SEVERE || level==Level.WARNING || tt!=null)
        {
            String value;
            // With an exception the ref hashes the stack trace. Otherwise it hashes message, short
            // logger name, source class and method, so the same text from different places gets
            // different refs.
            if( logRecord.getThrown()!=null )
            {
                stackTrace = StackTrace.getStackTrace(logRecord.getThrown());
                value = stackTrace;
            }
            else
            {
                value = msg+lName;
                String lClass = logRecord.getSourceClassName();
                String lMethod = logRecord.getSourceMethodName();
                if(lClass!=null) value += lClass;
                if(lMethod!=null)  value += lMethod;
            }
            hashValue = getStringReference(value);
        }

        // Forward only from the main logger, and only the first time a ref is seen.
        synchronized (_LogsValue) {
            forwardRecordToErrorLog = (hashValue!=null) && (_errorLogger!=null) && !_LogsValue.containsKey(hashValue);
        }


        // If this is the main logger then short message and only show stack when forwarding to the error log.
        // Otherwise this is the error logger then output full message with stack.
        
        // Main logger order: thread - time - level - component - ecid - source - message - exception - ref - stack.
        // Error logger has the same order without the thread id and exception summary, always with the stack.
        
        if (_mainLogger) {
            // Format the thread id.
            sb.append("0x").append(Integer.toHexString(threadID));
        }

        sb.append( "<" ).append(date).append( "> " ).append(level)
          .append( " <" ).append(lName).append( ">" );
        String ecid = DmsUtil.getActiveEcid();
        if (ecid != null) {
            sb.append( " <" +  ecid + ">" );        
        }

        // Add the source class and method.
        if (level.intValue() <= java.util.logging.Level.FINE.intValue()) {
            String lClass = logRecord.getSourceClassName();
            String lMethod = logRecord.getSourceMethodName();
            if(lClass!=null && lMethod!=null)
            {
                // Keeps only the simple class name.
                int pp = lClass.lastIndexOf('.');
                if( pp> 0 )
                {
                    lClass = lClass.substring( pp+ 1);
                }
                sb.append( " <" ).append(lClass).append( "." ).append(lMethod).append( ">" );
            }

        }
        if(msg!=null)
        {
            sb.append( " " ).append( msg ).append( " " );
        }

        if(stackTrace!=null )
        {
            // The exception summary is written only by the main logger; the error logger shows the
            // full stack below.
            if( _mainLogger ) {
                String eMsg = tt.getMessage();
                if( eMsg == null ) eMsg = "-";
                sb.append( " <"+tt.getClass().getName()+": " )
                      .append(eMsg).append( ">" );
            }
        }

        // Add the message reference.
        if( hashValue!=null) {
            sb.append( " <Ref: " ).append(hashValue).append( ">" );
        }


        // Main logger shows the stack only when forwarding to the error log.

        if(stackTrace!=null && (forwardRecordToErrorLog || !_mainLogger))
        {
            sb.append( "\n" ).append("    ").append( stackTrace );
        }
        sb.append("\n");
        String ret = sb.toString();

        if( forwardRecordToErrorLog )
        {
            // Marks the ref as seen, so later records with it are neither forwarded nor given a
            // stack.
            synchronized (_LogsValue) {
                _LogsValue.put(hashValue,hashValue);
                _ErrorsList.add(hashValue);
            }

            // The error logger gets the original record and formats it with its own formatter.
            _errorLogger.log(logRecord);

            synchronized (_LogsValue) {
                    // only keep the max number of errors
                    if(_ErrorsList.size() >= MAX_EXCEPTIONS) {
                        List<String > errors = new ArrayList<String >(MAX_EXCEPTIONS);
                        final int size = _ErrorsList.size();
                        int pos = MAX_EXCEPTIONS/2;
                        for (int ii = 0; ii < size; ii++) {
                            final String key = _ErrorsList.get(ii);
                            if(ii < pos) {
                                _LogsValue.remove(key);
                            } else {
                                errors.add(key);
                            }
                        }
                        _ErrorsList = errors;
                    }
            }
        }
        return ret;
    }

    /*
     * Return String message digest
     */
    private String getStringReference(String sValue) {
        // Compute the SHA-1 hash value

        final byte[] hashValue = CryptoProvider.digestWithSHA1(StringUtil.getUTF8Bytes(sValue));

        // Same input always gives the same ref, so repeats can be matched across log files.
        return Base32.encode(hashValue);
    }

}
