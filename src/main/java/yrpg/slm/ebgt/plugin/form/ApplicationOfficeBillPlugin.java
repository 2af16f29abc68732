/*
 * Fills the office organisation field yrpg_ebgt_dtoffice when the business direction
 * (yrpg_ebgt_saleteam) changes. For team numbers "04" and "03", it follows a chain of lookups: the
 * applier's enabled bos_user record, then each non-part-time department, then a bos_adminorg with
 * that department's name and a number containing "MR", then the bos_org with the same number. The
 * id of that org is written to the field. Any other team, or clearing the team, empties the field.
 */
package yrpg.slm.ebgt.plugin.form;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.plugin.Plugin;

public class ApplicationOfficeBillPlugin extends AbstractBillPlugIn implements Plugin {
    private static final Log log = LogFactory.getLog(ApplicationOfficeBillPlugin.class);
    private static String[] payerTypeArray = null;
    private DynamicObjectCollection authenticity = null;
    private DynamicObjectCollection invoiceentrys = null;

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("tbmain", "advcontoolbarap");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldKey = e.getProperty().getName();
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();

        Object newValue = changeData.getNewValue();

        switch (fieldKey) {
            //业务方向
            case "yrpg_ebgt_saleteam":
                DynamicObject saleTeam = (DynamicObject) newValue;
                // A null team, or any number other than "03" or "04", goes to the else branch and
                // clears the office.
                if (saleTeam != null && (saleTeam.getString("number").equals("04") || saleTeam.getString("number").equals("03"))) {
                    // Without an applier the office field is left as it was, not cleared.
                    DynamicObject applier = (DynamicObject) this.getView().getModel().getValue("yrpg_ebgt_applier");
                    if (applier != null) {
                        QFilter qFilter = new QFilter("number", "=", applier.getString("number"));
                        QFilter enableQFilter = new QFilter("enable", "=", true);
                        // Only records with non-part-time entry rows are loaded. The loop below
                        // still checks ispartjob on each entry row.
                        QFilter isPartJobQFilter = new QFilter("entryentity.ispartjob", "=", false);
                        DynamicObject userDynamicObjects = BusinessDataServiceHelper.loadSingle("bos_user", "entryentity.dpt,entryentity.ispartjob", new QFilter[]{qFilter, isPartJobQFilter, enableQFilter});
                        if (userDynamicObjects != null) {
                            DynamicObjectCollection entryentity = userDynamicObjects.getDynamicObjectCollection("entryentity");
                            if (entryentity != null) {
                                // When several non-part-time departments each resolve to an org,
                                // every one is set in turn, so the last one resolved wins.
                                for (DynamicObject entryentityDynamicObject : entryentity) {
                                    Boolean ispartjob = entryentityDynamicObject.getBoolean("ispartjob");
                                    if (!ispartjob) {
                                        DynamicObject dpt = entryentityDynamicObject.getDynamicObject("dpt");
                                        if (dpt != null) {
                                            // The admin org is matched by the department's name,
                                            // not its id, and must also have "MR" somewhere in its
                                            // number.
                                            QFilter partNameQFilter = new QFilter("name", "=", dpt.getString("name"));
                                            QFilter partNameQFilter1 = new QFilter("number", "like", "%MR%");
                                            // 查询组织
                                            DynamicObject adminOrgDynamicObject = BusinessDataServiceHelper.loadSingle("bos_adminorg", "number,name", new QFilter[]{partNameQFilter, partNameQFilter1});
                                            if (adminOrgDynamicObject != null) {
                                                // 行政组织转换为财务组织
                                                DynamicObject OrgDynamicObject = BusinessDataServiceHelper.loadSingle("bos_org", "id,number,name", new QFilter[]{new QFilter("number", "=", adminOrgDynamicObject.get("number").toString())});
                                                if (OrgDynamicObject != null) {
                                                    this.getView().getModel().setValue("yrpg_ebgt_dtoffice", OrgDynamicObject.getLong("id"));
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Clearing runs only on the team branch. A valid team whose lookups find
                    // nothing leaves the earlier value in place.
                    this.getView().getModel().setValue("yrpg_ebgt_dtoffice", null);
                }
                break;

        }
    }
}
