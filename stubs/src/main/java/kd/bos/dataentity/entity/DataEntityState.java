// Stand-in for the host's kd.bos.dataentity.entity.DataEntityState: change-tracking flags of a data entity.
package kd.bos.dataentity.entity;

public class DataEntityState {
    private boolean removedItems;

    public void setRemovedItems(boolean removedItems) {
        this.removedItems = removedItems;
    }
}
