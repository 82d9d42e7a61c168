// Stand-in for the host's kd.bos.base.utils.user.UserUtils: user filters.
package kd.bos.base.utils.user;

import java.util.List;

import kd.bos.orm.query.QFilter;

public class UserUtils {
    /** Users having any of the types: usertype like '%t%' for each, or-joined. */
    public static QFilter getUserTypesLikeFilter(List<Long> userTypes) {
        QFilter filter = null;
        for (Long t : userTypes) {
            QFilter f = new QFilter("usertype", "like", "%" + t + "%");
            filter = filter == null ? f : filter.or(f);
        }
        return filter;
    }
}
