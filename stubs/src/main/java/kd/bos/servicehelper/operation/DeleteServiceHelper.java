// Stand-in for the host's kd.bos.servicehelper.operation.DeleteServiceHelper: deletes entity objects by pk.
package kd.bos.servicehelper.operation;

import java.util.Collections;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;

public class DeleteServiceHelper {
    public static int delete(IDataEntityType dataEntityType, Object[] pks) {
        MainEntityType type = (MainEntityType) dataEntityType;
        if (pks.length == 0) {
            return 0;
        }
        return DB.execute(DBRoute.basedata, "delete from " + type.getTableName() + " where " + type.getField("id").getColumn()
                + " in (" + String.join(", ", Collections.nCopies(pks.length, "?")) + ")", pks);
    }
}
