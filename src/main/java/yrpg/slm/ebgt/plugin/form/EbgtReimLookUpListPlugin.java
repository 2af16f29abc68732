/*
 * Cancels opening this list with the message "upstream and downstream bills not found" when its
 * parent form is botp_lookuptracker.
 */
package yrpg.slm.ebgt.plugin.form;

import java.util.EventObject;

import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.sdk.plugin.Plugin;

public class EbgtReimLookUpListPlugin extends AbstractListPlugin implements Plugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    public void preOpenForm(PreOpenFormEventArgs e) {
        this.getView();
        ListShowParameter source = (ListShowParameter) e.getSource();
        String parentFormId = source.getParentFormId();
        // Assumes the show parameter always carries a parent form id.
        boolean botpLookuptracker = parentFormId.equals("botp_lookuptracker");
        if(botpLookuptracker){
            // Cancelling stops the list from opening and shows the message to the user.
            e.setCancel(true);
            e.setCancelMessage("未找到上、下游单据");
        }
    }
}
