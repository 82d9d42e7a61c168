// Stand-in for the host's kd.bos.mvc.FormConfigFactory: the form-rights state of users, reset when their rights change.
package kd.bos.mvc;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class FormConfigFactory {
    /** Users whose form rights were reset and are worked out anew on their next form opening. */
    public static final Set<Long> RESET_USERS = ConcurrentHashMap.newKeySet();

    public static void cancelShowFormRights(List<Long> userIds) {
        RESET_USERS.addAll(userIds);
    }
}
