/*
 * Builds one java.util.logging Logger per LogCategory as a lazily created singleton. On creation
 * it reads optional level settings from a properties file under the user's .qnext folder, then
 * gives each logger an XML file handler and a console handler and stores it by logger name.
 * getLogger goes through getInstance, so the first lookup triggers all this set-up.
 */
package qnext.client.logging;

import java.io.File;
import java.io.FileInputStream;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public class DebugLoggers {
    private static DebugLoggers instance;

    private final static String DEBUG_DIR = "debug/core";
    private final static String PROPERTIES_FILE = "qnext.debug.properties";

    private Hashtable<String, Logger> loggers = new Hashtable<String, Logger>();
    private Properties properties = new Properties();

    private DebugLoggers() {
        try {
            // A missing or unreadable file is ignored below, leaving the properties empty so every
            // level falls back to its default.
            FileInputStream in = new FileInputStream(getBasePath() + PROPERTIES_FILE);
            try {
                properties.load(in);
            } finally {
                in.close();
            }
        }
        catch (Exception e) {
        }

        LogCategory[] categories = LogCategory.getAll();
        for (int i=0; i<categories.length; i++) {
            setupLogger(categories[i]);
        }
    }

    /**
     * Synchronized so that concurrent first calls still create only one instance and set up the
     * handlers once.
     */
    public static synchronized DebugLoggers getInstance() {
        if (instance == null) {
            instance = new DebugLoggers();
        }
        return instance;
    }

    public static String getBasePath() {
        String path = System.getProperty("user.home");
        return path.replace('\\','/') + "/.qnext/";
    }

    private void setupLogger(LogCategory category) {
        Logger logger = Logger.getLogger(category.getLoggerName());
        LogManager.getLogManager().addLogger(logger);
        try {
            //Log File Output
            File dir = new File(getBasePath() + DEBUG_DIR);
            dir.mkdirs();
            // For GENERAL the key is debug.qnext.general.file, defaulting to ALL; an unknown level
            // name makes Level.parse throw, which skips the remaining handler set-up for this
            // category.
            Level fileLevel = Level.parse(properties.getProperty("debug."+category.getLoggerName()+".file","ALL"));
            // For GENERAL this writes debug/core/qnext.general.xml under the base path.
            Handler h = new FileHandler(getBasePath() + DEBUG_DIR + "/" + category.getLoggerName() + ".xml");
            h.setLevel(fileLevel);
            logger.addHandler(h);

            //Console output
            h = new ConsoleHandler(category);
            h.setLevel(Level.parse(properties.getProperty("debug."+category.getLoggerName()+".console","WARNING")));
            logger.addHandler(h);

            // Without this, records would also reach the root logger's handlers and be printed
            // twice.
            logger.setUseParentHandlers(false);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // The logger is stored even when handler set-up failed, so getLogger still returns it.
        loggers.put(category.getLoggerName(),logger);
    }

    public static Logger getLogger(LogCategory category) {
        return DebugLoggers.getInstance().loggers.get(category.getLoggerName());
    }
}
