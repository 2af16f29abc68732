// Stand-in for the Kingdee Cosmic platform: the view of a mobile form.
package kd.bos.mvc.form;

import kd.bos.bill.OperationStatus;

public class MobileFormView extends FormView {
    private OperationStatus status = OperationStatus.ADDNEW;

    public MobileFormView(String entityId) {
        super(entityId);
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
        record("setStatus " + status);
    }

    public OperationStatus getStatus() {
        return status;
    }

    /** Entries show as card entries on mobile. */
    @Override
    protected kd.bos.form.control.Control entryControl() {
        return new kd.bos.form.cardentry.CardEntry();
    }
}
