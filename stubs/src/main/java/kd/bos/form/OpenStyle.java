// Stand-in for the host's kd.bos.form.OpenStyle: the way a form is shown.
package kd.bos.form;

public class OpenStyle {
    private ShowType showType;

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }
}
