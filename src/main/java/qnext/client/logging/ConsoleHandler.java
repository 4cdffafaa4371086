package qnext.client.logging;

import java.util.logging.StreamHandler;

/**
 * Writes one category's log records to the console, formatted by LogFormatter.
 */
public class ConsoleHandler extends StreamHandler {

    public ConsoleHandler(LogCategory category) {
        super(System.err, new LogFormatter(category));
    }

    /**
     * Each record is flushed at once so the console keeps up with the program.
     */
    @Override
    public synchronized void publish(java.util.logging.LogRecord record) {
        super.publish(record);
        flush();
    }

    /**
     * Flushes but leaves System.err open.
     */
    @Override
    public synchronized void close() {
        flush();
    }
}
