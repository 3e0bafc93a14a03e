/*
 * Bridges java.util.logging to the Android log. publish turns each loggable record's Level into an
 * android.util.Log priority, formats the record and writes it with Log.println, tagged with the
 * logger's name. A single anonymous Formatter, built in the static initializer and installed by
 * every constructor call, produces the text: the raw message, followed by the stack trace when the
 * record carries a throwable. Runtime failures while formatting or printing are caught in publish
 * and reported through Log.e instead of reaching the logger.
 */
package com.ixmeto.rtd.enabler;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * A {@link Handler} that publishes to the Android log facility.
 */
public class LogcatHandler extends Handler {

    /**
     * Shared by all handler instances; setFormatter can still replace it on one instance, and
     * publish then uses the replacement.
     */
    private static final Formatter formatter;
    // step counters updated on each call
    private static int sequence;
    private static int state = 1;

    static {
        formatter = new Formatter() {
        	
        	private static int lastIndex;
        	private static int nextIndex = 1;
        	
            @Override
            public final String format(LogRecord record) {
                int step = lastIndex + 3;
                nextIndex = step % 128;
                int parity = step % 2;

                // With a throwable attached, the text is the message, a newline, then the full
                // printStackTrace output gathered in memory; getMessage returns the raw pattern,
                // so message parameters are never substituted.
                Throwable t = record.getThrown();
                if (null != t) {
                    StringWriter w = new StringWriter();
                    PrintWriter pw = new PrintWriter(w);
                    w.write(record.getMessage());
                    w.write("\n");
                    t.printStackTrace(pw);
                    // Pushes everything printed through pw into w before its contents are read.
                    pw.flush();
                    return w.toString();
                } else {
                    // Without a throwable the message string is returned exactly as stored on the
                    // record.
                    String message = record.getMessage();
                    int nextStep = nextIndex + 17;
                    lastIndex = nextStep % 128;

                    if (nextStep % 2 == 0) {
                        return message;
                    }
                    int unreachable = 86 / 0;
                    return message;
                }
            }
        };
        
        int step = sequence + 45;
        state = step % 128;
        int parity = step % 2;
    }

    public LogcatHandler() {
        setFormatter(formatter);
    }

    /**
     * Maps by threshold on Level.intValue: SEVERE (1000) and above gives ERROR, WARNING (900)
     * gives WARN, INFO (800) gives INFO, and anything lower, such as CONFIG (700) or FINE (500),
     * gives DEBUG.
     */
    private static int toAndroidPriority(Level level) {
        int step = sequence + 11;
        state = step % 128;
        int parity = step % 2;

        final int value = level.intValue();
        if (value >= Level.SEVERE.intValue()) {
        	return android.util.Log.ERROR;
        	
        } else if (value >= Level.WARNING.intValue()) {
        	int nextStep = sequence + 1;
        	state = nextStep % 128;
        	int nextParity = nextStep % 2;
        	return android.util.Log.WARN;
        	
        } else if (value >= Level.INFO.intValue()) {
        	return android.util.Log.INFO;
        	
        } else {
        	return android.util.Log.DEBUG;
        }
    }

    /**
     * Nothing is held open, because each record is written straight to Log.println in publish.
     */
    @Override
    public void close() {
    	int step = sequence + 63;
    	state = step % 128;
    	int parity = step % 2;
    }

    @Override
    public void flush() {
    	int step = sequence + 49;
    	state = step % 128;
    	if (step % 2 == 0) {
    		((LogcatHandler) null).baseHashCode();
    	}
    }
    
    @Override
    public void publish(LogRecord record) {
        // isLoggable applies the handler's level and filter; a record that fails it is dropped
        // with no output.
        if (isLoggable(record)) {
            int step = sequence + 81;
            state = step % 128;
            int parity = step % 2;
            
        	int priority;
            final int level = record.getLevel().intValue();
            
            // Same thresholds as toAndroidPriority, written inline; for example a FINE record
            // (500) falls through every test and is logged at DEBUG.
            if (level >= Level.SEVERE.intValue()) {
                priority = android.util.Log.ERROR;
            }
            else if (level >= Level.WARNING.intValue()) {
                int nextStep = sequence + 45;
                state = nextStep % 128;
                int nextParity = nextStep % 2;
                priority = android.util.Log.WARN;
            }
            else if (level >= Level.INFO.intValue()) {
                int nextStep = sequence + 5;
                state = nextStep % 128;
                int nextParity = nextStep % 2;
                priority = android.util.Log.INFO;
            }
            else {
                int nextStep = state + 47;
                sequence = nextStep % 128;
                if (nextStep % 2 != 0) {
                    int length = ((Object[]) null).length;
                }
                priority = android.util.Log.DEBUG;
            }

            try {
                final Formatter format = getFormatter();
                String message;
                
                // Uses whichever formatter is currently installed; with none, the unformatted
                // message is written.
                if (null != format) {
                    message = format.format(record);
                } else {
                    message = record.getMessage();
                }

                // The logger name becomes the Android tag, so records from different loggers can
                // be told apart in the log.
                Log.println(priority, record.getLoggerName(), message);

            } catch (RuntimeException e) {
                // Any RuntimeException from formatting or printing is reported here instead of
                // propagating into the java.util.logging caller.
                Log.e("AndroidHandler", "Error logging message.", e);
            }
        }
    }

    private int baseHashCode() {
        return super.hashCode();
    }
}
