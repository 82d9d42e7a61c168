// Stand-in for the host's kd.bos.dataentity.resource.ResManager: gives the default text, as no translations ship.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String key, String module, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
