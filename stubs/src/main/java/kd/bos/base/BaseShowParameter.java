// Stand-in for the host's kd.bos.base.BaseShowParameter: what form to open, how, and whom to call back on close.
package kd.bos.base;

import kd.bos.bill.OperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.OpenStyle;

public class BaseShowParameter {
    private final OpenStyle openStyle = new OpenStyle();
    private String formId;
    private String appId;
    private OperationStatus status = OperationStatus.ADDNEW;
    private Object pkId;
    private CloseCallBack closeCallBack;

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getAppId() {
        return appId;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }
}
