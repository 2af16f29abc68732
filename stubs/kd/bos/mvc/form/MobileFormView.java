// Stand-in for the Kingdee Cosmic platform: the view of a mobile form; entries show as card entries.
package kd.bos.mvc.form;

import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;

public class MobileFormView extends FormView {
    public MobileFormView(String entityId) {
        super(entityId);
    }

    @Override
    protected Control entryControl() {
        return new CardEntry();
    }
}
