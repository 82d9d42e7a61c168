// Stand-in for the host's kd.bos.logging.Log.
package kd.bos.logging;

public interface Log {
    void debug(String msg, Object... args);

    void warn(String msg, Object... args);
}
