// Stand-in for the host's kd.bos.logging.LogFactory: writes warnings to standard error.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        return new Log() {
            public void debug(String msg, Object... args) {
            }

            public void warn(String msg, Object... args) {
                System.err.println("WARN " + type.getSimpleName() + ": " + msg);
            }
        };
    }
}
