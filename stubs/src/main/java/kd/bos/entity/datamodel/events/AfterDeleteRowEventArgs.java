// Stand-in for the host's kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs: the indexes of the entry rows just deleted.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class AfterDeleteRowEventArgs extends EventObject {
    private final int[] rowIndexs;

    public AfterDeleteRowEventArgs(Object source, int[] rowIndexs) {
        super(source);
        this.rowIndexs = rowIndexs;
    }

    public int[] getRowIndexs() {
        return rowIndexs;
    }
}
