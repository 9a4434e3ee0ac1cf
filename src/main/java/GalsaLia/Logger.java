package GalsaLia;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.time.LocalDateTime;

/**
 * A leveled log written to one file. Levels run from 1 (errors and summaries) to 4 (everything,
 * including transfer details); a line is written when its level is at most the logger's
 * verbosity. Messages take {0}, {1}, ... arguments; numbers are formatted in the category's
 * locale.
 */
public class Logger {

    private final String path;
    private final int verbosity;

    public Logger(String path, int verbosity) {
        this.path = path;
        this.verbosity = verbosity;
    }

    /**
     * True when a line of this level would be written; the category (which may be null) does not
     * change that.
     */
    public boolean isLoggable(int level, LogCategory category) {
        // A null or empty path writes nothing at any level.
        return !StringUtils.isNullOrEmpty(this.path) && level <= this.verbosity;
    }

    public void log(int level, LogCategory category, String message) {
        this.log(level, category, message, new Object[0]);
    }

    public void log(int level, LogCategory category, String message, Object arg) {
        this.log(level, category, message, new Object[]{arg});
    }

    public void log(int level, LogCategory category, String message, Object arg0, Object arg1) {
        this.log(level, category, message, new Object[]{arg0, arg1});
    }

    public void log(int level, LogCategory category, String message, Object[] args) {
        if (!this.isLoggable(level, category)) {
            return;
        }
        StringBuilder line = new StringBuilder();
        // Each line starts with the current local timestamp and the level in brackets.
        line.append(LocalDateTime.now()).append(" [").append(level).append("] ");
        if (category != null) {
            category.appendTo(line);
        }
        line.append(format(message, args, category)).append(System.lineSeparator());
        this.write(line.toString());
    }

    /**
     * The message with its arguments; numbers are written in the category's locale.
     */
    private static String format(String message, Object[] args, LogCategory category) {
        // Cloned so that replacing numbers with text leaves the caller's array unchanged.
        Object[] values = args == null ? new Object[0] : args.clone();
        for (int index = 0; index < values.length; index++) {
            if (values[index] instanceof Number && category != null) {
                // With category de-DE, 1234.5 becomes "1.234,5". Without a category it stays
                // "1234.5" through String.valueOf.
                values[index] = NumberFormat.getInstance(category.getLocale()).format(values[index]);
            }
        }
        return Messages.format(message == null ? "" : message, values);
    }

    /**
     * Writes a message with no category at its level.
     */
    public void write(int level, String message) {
        this.log(level, null, message);
    }

    private synchronized void write(String text) {
        // The file is opened in append mode for each line and closed after it. Two Logger
        // instances on one path do not share the lock.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(this.path, true), StandardCharsets.UTF_8)) {
            writer.write(text);
        } catch (IOException e) {
            // A write failure goes to stderr and is not thrown, so logging never fails its caller.
            System.err.println("Cannot write the log file " + this.path + ": " + e.getMessage());
        }
    }
}
