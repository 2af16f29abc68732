// Stand-in for the Kingdee Cosmic platform: edits a write-back rule's extension controls; only its own button opens the editor.
package kd.bos.designer.botp.extcontrol.domain;

import java.util.function.Supplier;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

public class WBExtControlEditDomain extends WBExtControlDomain {
    public static final String BUTTON = "btnextcontrol";

    public WBExtControlEditDomain(Supplier<String> isv) {
        super(isv);
    }

    public void clickExtControlButton(AbstractFormPlugin plugin, String key) {
        if (BUTTON.equalsIgnoreCase(key)) {
            FormShowParameter p = new FormShowParameter();
            p.setFormId("botp_wbextcontrol");
            p.setCustomParam("isv", isv.get());
            p.getOpenStyle().setShowType(ShowType.Modal);
            plugin.getView().showForm(p);
        }
    }
}
