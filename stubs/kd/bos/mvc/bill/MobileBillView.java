// Stand-in for the Kingdee Cosmic platform: the view of a mobile bill; entries show as card entries.
package kd.bos.mvc.bill;

import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;

public class MobileBillView extends FormView {
    public MobileBillView(String entityId) {
        super(entityId);
    }

    @Override
    protected Control entryControl() {
        return new CardEntry();
    }
}
