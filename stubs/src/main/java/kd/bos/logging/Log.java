/*
 * Stand-in for the platform's log: writes through java.util.logging, "{}" marks filled in order.
 */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {
    private final Logger logger;

    Log(String name) {
        this.logger = Logger.getLogger(name);
    }

    private static String format(String message, Object... args) {
        StringBuilder sb = new StringBuilder();
        int from = 0;
        int argIndex = 0;
        String text = String.valueOf(message);
        int at;
        while ((at = text.indexOf("{}", from)) >= 0 && args != null && argIndex < args.length) {
            sb.append(text, from, at).append(args[argIndex++]);
            from = at + 2;
        }
        return sb.append(text.substring(from)).toString();
    }

    private void log(Level level, String message, Object... args) {
        if (!logger.isLoggable(level)) {
            return;
        }
        Throwable thrown = args != null && args.length > 0 && args[args.length - 1] instanceof Throwable
                ? (Throwable) args[args.length - 1] : null;
        logger.log(level, format(message, args), thrown);
    }

    public void info(String message, Object... args) {
        log(Level.INFO, message, args);
    }

    public void debug(String message, Object... args) {
        log(Level.FINE, message, args);
    }

    public void warn(String message, Object... args) {
        log(Level.WARNING, message, args);
    }

    public void error(String message, Object... args) {
        log(Level.SEVERE, message, args);
    }

    public void error(Throwable e) {
        logger.log(Level.SEVERE, String.valueOf(e), e);
    }

    public boolean isInfoEnabled() {
        return logger.isLoggable(Level.INFO);
    }
}
