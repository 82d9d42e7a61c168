// Stand-in for the host's kd.bos.bill.OperationStatus: the status a form opens in.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT
}
