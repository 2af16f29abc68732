/*
 * Cancels opening this bill form with the message "no upstream bill" when the parent form is
 * botp_lookuptracker.
 */
package yrpg.slm.ebgt.plugin.form;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class EbgtReiLookUpBillPlugin extends AbstractBillPlugIn {

    private static final Log logger = LogFactory.getLog(EbgtReiLookUpBillPlugin.class);

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        this.getView();
        BillShowParameter source = (BillShowParameter) e.getSource();
        String parentFormId = source.getParentFormId();
        // Assumes the show parameter always carries a parent form id.
        boolean botpLookuptracker = parentFormId.equals("botp_lookuptracker");
        if (botpLookuptracker) {
            // Cancelling in preOpenForm stops the form from opening and shows the message instead.
            e.setCancel(true);
            e.setCancelMessage("没有上游单据");
        }
    }
}
