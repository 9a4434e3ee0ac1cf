package GalsaLia;

import java.util.HashMap;
import java.util.Map;

/**
 * One Logger per log file, shared by everything that writes to it.
 */
final class LogManager {

    private static final Map<String, Logger> LOGGERS = new HashMap<>();

    private LogManager() {
    }

    /**
     * Synchronized so that two threads asking for one path get the same Logger. MAX_VALUE writes
     * every level. Loggers are never removed.
     */
    static synchronized Logger getLogger(String path) {
        return LOGGERS.computeIfAbsent(path, file -> new Logger(file, Integer.MAX_VALUE));
    }
}
