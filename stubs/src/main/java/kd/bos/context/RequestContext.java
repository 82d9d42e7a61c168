// Stand-in for the host's kd.bos.context.RequestContext: the current user and language, set by the launcher.
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {
    private static volatile RequestContext current = new RequestContext(10L, Lang.zh_CN);

    private final long userId;
    private final Lang lang;

    private RequestContext(long userId, Lang lang) {
        this.userId = userId;
        this.lang = lang;
    }

    public static RequestContext get() {
        return current;
    }

    public static void set(long userId, Lang lang) {
        current = new RequestContext(userId, lang);
    }

    public long getCurrUserId() {
        return userId;
    }

    public Lang getLang() {
        return lang;
    }
}
