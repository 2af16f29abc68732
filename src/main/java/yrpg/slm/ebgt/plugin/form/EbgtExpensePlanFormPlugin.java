/*
 * When an entry row's person changes, finds that user's main-job department name. It then writes
 * into that row's yrpg_qbm the id of the bos_org with the same name whose name.zh contains MR. The
 * field is cleared when the person is cleared or when either lookup finds nothing.
 */
package yrpg.slm.ebgt.plugin.form;

import com.alibaba.druid.util.StringUtils;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.plugin.Plugin;

public class EbgtExpensePlanFormPlugin extends AbstractBillPlugIn implements Plugin {

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if (StringUtils.equals("yrpg_ebgt_person" , name)) {
            ChangeData[] changeSet = e.getChangeSet();
            // Every change entry is handled, so a change to several rows updates yrpg_qbm on each
            // of them.
            for (ChangeData changeData : changeSet) {
                int rowIndex = changeData.getRowIndex();
                Object newValue = changeData.getNewValue();
                if (newValue != null) {
                    DynamicObject user = QueryServiceHelper.queryOne("bos_user", "entryentity.dpt.name", new QFilter[]{new QFilter("id", "=", ((DynamicObject)newValue).getLong("id")), new QFilter("entryentity.ispartjob", "=", false)});
                    // The org is matched on both the department name and a like filter on name.zh;
                    // queryOne takes one matching row.
                    DynamicObject managerOrg = user == null ? null : QueryServiceHelper.queryOne("bos_org", "id", new QFilter[]{new QFilter("name", "=", user.getString("entryentity.dpt.name")), new QFilter("name.zh", "like", "%MR%")});
                    this.getView().getModel().setValue("yrpg_qbm", managerOrg == null ? null : managerOrg.getLong("id"), rowIndex);
                } else {
                    this.getView().getModel().setValue("yrpg_qbm", null, rowIndex);
                }
            }

        }
    }
}
