/*
 * Keeps the header field yrpg_serialno as a comma-terminated list of the entry values of
 * yrpg_entry_serialno. On each change it removes the first occurrence of the old value, then
 * appends the new value followed by a comma.
 */
package yrpg.slm.ebgt.plugin.form;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public class EbgtReimbursementBillPlugin extends AbstractBillPlugIn {

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();

        switch (name){
            case "yrpg_entry_serialno"://流程单号
                ChangeData[] changeSet = e.getChangeSet();
                for (ChangeData changeData : changeSet) {
                    // The header is re-read for every change, so each change edits the value the
                    // previous iteration wrote.
                    String yrpgSerialno = (String) getModel().getValue("yrpg_serialno");
                    Object oldValue = changeData.getOldValue();
                    if (yrpgSerialno != null && oldValue != null && StringUtils.isNotBlank(oldValue)) {
                        String oldText = oldValue.toString();
                        // A leading comma lets the first item match the same ",x," pattern as the
                        // rest. Trace: "A,B," with old value "A" gives ",A,B," and idx 0; joining
                        // "," with "B," and stripping the first character gives "B,".
                        String joined = "," + yrpgSerialno;
                        // Only the first occurrence is removed, so duplicate row values keep one
                        // copy per remaining row.
                        int idx = joined.indexOf("," + oldText + ",");
                        if (idx >= 0) {
                            yrpgSerialno = (joined.substring(0, idx + 1) + joined.substring(idx + 2 + oldText.length())).substring(1);
                        }
                    }
                    Object newValue = changeData.getNewValue();
                    if (newValue!=null){
                        if (StringUtils.isNotBlank(newValue)){
                            // Every value is appended with a trailing comma, and the removal above
                            // relies on that comma; for example, "B," plus new value "C" becomes
                            // "B,C,".
                            yrpgSerialno+=newValue+",";
                        }
                    }
                    getModel().setValue("yrpg_serialno",yrpgSerialno);

                }
                break;
        }
    }
}
