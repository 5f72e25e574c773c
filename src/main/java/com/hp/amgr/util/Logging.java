/*
 * Configures the "am" logger and its handlers, formatting every record as one timestamped line.
 * setConsole must be called before init or initServer, because initRest reads logtoStdout when it
 * attaches handlers. initServer first moves any existing log file aside, then attaches a
 * FileHandler and goes through the same initRest step. Both paths detach the logger from parent
 * handlers and reset its level to WARNING. Each call adds new handlers rather than replacing
 * earlier ones.
 */
package com.hp.amgr.util;

import com.hp.amgr.core.Properties;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class Logging {
    private static final String SEPARATOR = System.getProperty ("file.separator");
    private static final String LINESEPARATOR = System.getProperty ("line.separator");

    static final String AMPREFIX = "am";
    /**
     * Gives a two-digit year, month and day, then hours, minutes and seconds. It is used both in
     * each record line and as the suffix of a set-aside log file.
     */
    static final SimpleDateFormat dateFormatter = new SimpleDateFormat ("yyMMdd.HHmmss");
    static Formatter formatter = new MyFormatter ();
    static boolean logtoStdout = false;

    public static void setConsole (boolean b) {
        logtoStdout = b;
    }

    /**
     * Produces "<timestamp> <level> <logger name> <message>" and the platform line separator, then
     * the full stack trace when the record carries a throwable.
     */
    static class MyFormatter extends Formatter {
        final transient Date myDate = new Date ();

        public MyFormatter () {
        }

        /**
         * Synchronized because the single Date instance is reset for every record and the shared
         * SimpleDateFormat keeps internal state while formatting.
         */
        @Override
        public synchronized String format (LogRecord record) {
            StringBuilder sb = new StringBuilder (80);

            Date my_date = myDate;
            long milli_epoch = record.getMillis ();
            my_date.setTime (milli_epoch);
            String date_str = dateFormatter.format (my_date);
            sb.append (date_str);
            sb.append (' ');

            sb.append (record.getLevel ());
            sb.append (' ');

            sb.append (record.getLoggerName ());
            sb.append (' ');
            sb.append (formatMessage (record));
            sb.append (LINESEPARATOR);

            Throwable ex = record.getThrown ();
            if (ex != null) {
                try {
                    StringWriter sw = new StringWriter ();
                    PrintWriter pw = new PrintWriter (sw);
                    ex.printStackTrace (pw);
                    pw.close ();
                    sb.append (sw.toString ());
                }
                catch (Exception ex2) { /* no point if getting an error processing this */ }
            }
            return sb.toString ();
        }
    }

    //////////////////////////////////////////////////////////////////////////

    private static Logger getLogger () {
        return Logger.getLogger (AMPREFIX);
    }

    /**
     * @return the current level of the "am" logger
     */
    public static Level getLevel () {
        return getLogger ().getLevel ();
    }

    /**
     * @param level sets the logging detail
     */
    public static void setLevel (Level level) {
        getLogger ().setLevel (level);
    }

    //////////////////////////////////////////////////////////////////////////

    /** setup logging to eg stdout */
    public static void init () {
        initRest (getLogger ());
    }

    /** setup logging to file 'basename' in our server data
     * directory
     *
     * @param basename file to use for logging, ie mx ends up
     * with an mx.log file.
     */
    public static void initServer (String basename) {
        Logger logger = getLogger ();

        // move the hot log (if we can)
        String amLog = Properties.getProperties ().getProperty ("dataroot") + SEPARATOR +
                "logs" + SEPARATOR + basename + ".log";

        // An existing log for this basename is renamed, if possible, with a timestamp suffix, so
        // each start writes to a fresh hot log.
        File file = new File (amLog);
        if (file.exists ()) {
            String amLogSave = amLog + "." + dateFormatter.format (new Date ());
            File fileSave = new File (amLogSave);
            file.renameTo (fileSave);
        }

        int logLimit = Properties.getProperties().getPropertyInt("log.limit");
        int logCount = Properties.getProperties().getPropertyInt("log.count");
        FileHandler handler = null;
        try {
            // log.limit and log.count become the handler's byte limit per file and its number of
            // files; append is true.
            handler = new FileHandler (amLog, logLimit, logCount, true);
        } catch (IOException e) {
            // A logging setup failure is fatal: the process exits with status 1.
            System.err.println("error: failed to initialize logging: " + e);
            System.exit(1);
        }
        // Accepts every level, so filtering is left to the logger's own level.
        handler.setLevel (Level.ALL);  // options: ALL CONFIG FINE FINER FINEST INFO OFF SEVERE WARNING
        handler.setFormatter (formatter);
        logger.addHandler (handler);
        initRest (logger);
    }

    private static void initRest (Logger logger) {
        if (logtoStdout) {
            ConsoleHandler handler = new ConsoleHandler ();
            handler.setLevel (Level.ALL); // default handled by contributing logger
            handler.setFormatter (formatter);
            logger.addHandler (handler);
        }
        // Without this, records would also reach the root logger's handlers and could appear
        // twice, for example on the default console.
        logger.setUseParentHandlers (false);
        // Any level set before init is replaced here, so verbosity must be changed with setLevel
        // afterwards.
        setLevel (Level.WARNING); // ie, default verbosity
        logger.info ("logging initalized");
    }

    /** for debugging, dump all loggers */
    public static void dump() {
        // Prints one line per registered logger straight to stdout, outside the logging system:
        // name, level, use-parent flag, parent name (empty when there is none) and handler class
        // names.
        Enumeration<String> e = LogManager.getLogManager().getLoggerNames();

        while(e.hasMoreElements()) {
            String name = e.nextElement();
            Logger logger = Logger.getLogger(name);
            String parent = "";
            if (logger.getParent() != null)
                parent = logger.getParent().getName();
            System.out.print("LOGGING" +
                    " name=" + logger.getName() +
                    " level=" + logger.getLevel() +
                    " up=" + logger.getUseParentHandlers() +
                    " parent=" + parent + " handlers= ");
            Handler[] handlers = logger.getHandlers();
            for(int i=0;i<handlers.length;i++) {
                System.out.print(handlers[i].getClass().getName() + " ");
            }
            System.out.println();
        }
    }

}
