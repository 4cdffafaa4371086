package qnext.client.logging;

import com.zalrelix.utility.Toolbox;

import java.text.MessageFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * class to handle the formatting of this package's log records.
 */
public class LogFormatter extends Formatter {
    private LogCategory category;

    public LogFormatter(LogCategory category) {
        this.category = category;
    }

    /**
     * Format the given LogRecord.
     *
     * @param record The log record to be formatted.
     * @return The formatted log record.
     */
    @Override
    public String format(LogRecord record) {
        // The timestamp is taken when the record is formatted, not from the record. An example is
        // "14:03:07:042".
        String now = MessageFormat.format("{0,time,HH:mm:ss:SSS}", new Date());
        String message = Toolbox.replaceAll(record.getMessage()," \t","\n\t");
        // Example output is "General[WARNING 14:03:07:042] text" followed by a newline.
        return category.getDisplayName()+"["+record.getLevel()+" "+now+"] "+message+"\n";
    }
}
