/*
 * After the "hgb" operation runs on an application bill, turns the selected rows of the
 * yrpg_ebgt_authenticity entry into yrpg_ebgt_flow bills. afterDoOperation acts only when the
 * bill's sales team number is "03" or "04". In that case it builds one ListSelectedRow per chosen
 * entry row and hands the list to push. push runs the fixed conversion rule, loads the produced
 * target objects with their referenced data through buildRefLoader, and saves them with
 * SaveServiceHelper. A failure at either step is shown as an error notification on the current
 * view.
 */
package yrpg.slm.ebgt.plugin.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.plugin.Plugin;

public class EbgtApplicationBaseBillPlugin extends AbstractBillPlugIn implements Plugin {
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operate = "hgb";
        // Any other operation key leaves this plugin doing nothing.
        if (operate.equals(afterDoOperationEventArgs.getOperateKey())) {
            //获取到当前行
            EntryGrid entryGrid = this.getControl("yrpg_ebgt_authenticity");
            // Indexes of the grid rows the user has selected; below they are used directly as
            // positions in the entry collection.
            int[] selectRows = entryGrid.getSelectRows();
            DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
            DynamicObject yrpgEbgtSaleteam = dataEntity.getDynamicObject("yrpg_ebgt_saleteam");
            // The push is limited to sales teams "03" and "04"; with no sales team, or any other
            // number, the selection is ignored and no message is shown.
            if (yrpgEbgtSaleteam != null && (yrpgEbgtSaleteam.getString("number").equals("03") || yrpgEbgtSaleteam.getString("number").equals("04"))) {
                long id = (long) dataEntity.getPkValue();
                List<ListSelectedRow> selectedRows = new ArrayList<>();
                DynamicObjectCollection entryEntity = getModel().getEntryEntity("yrpg_ebgt_authenticity");
                // A null or empty selection skips the push entirely.
                if (selectRows != null && selectRows.length > 0) {
                    for (int selectRow : selectRows) {
                        DynamicObject dynamicObject = entryEntity.get(selectRow);
                        ListSelectedRow selectedRow = new ListSelectedRow();
                        // Every row carries the same bill key and differs only by its entry id, so
                        // selecting grid rows 0 and 2 yields two rows pointing at the first and
                        // third entries of this bill.
                        selectedRow.setPrimaryKeyValue(id);
                        selectedRow.setEntryEntityKey("yrpg_ebgt_authenticity");
                        selectedRow.setEntryPrimaryKeyValue(dynamicObject.get("id"));
                        selectedRows.add(selectedRow);
                    }
                    push(selectedRows);
                }
            }
        }
    }

    /**
     * Converts the given entry rows through the fixed rule, then saves the produced flow bills
     * again with explicit save options.
     */
    private void push(List<ListSelectedRow> selectedRows) {
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber("yrpg_ebgt_application");
        pushArgs.setTargetEntityNumber("yrpg_ebgt_flow");
        pushArgs.setRuleId("2066603800445113344");
        // A conversion report is requested and the conversion is asked to save the generated bills
        // itself; the explicit save further down runs in addition to that.
        pushArgs.setBuildConvReport(true);
        pushArgs.setAutoSave(true);
        pushArgs.setSelectedRows(selectedRows);
        ConvertOperationResult result = ConvertServiceHelper.push(pushArgs);
        // On conversion failure the result's message is shown and no target objects are loaded or
        // saved.
        if (!result.isSuccess()) {
            this.getView().showErrorNotification(result.getMessage());
            return;
        }
        MainEntityType targetMainType = EntityMetadataCache.getDataEntityType("yrpg_ebgt_flow");
        // Target objects are rebuilt from the conversion result using the yrpg_ebgt_flow metadata,
        // with referenced base data filled by the loader built below.
        List<DynamicObject> targetBillObjList = result.loadTargetDataObjects(buildRefLoader(), targetMainType, true);

        DynamicObject[] targetBillObjs = targetBillObjList.toArray(new DynamicObject[targetBillObjList.size()]);
        OperateOption saveOption = OperateOption.create();
        // All three save flags are passed as the string "true", because OperateOption variables
        // are set as strings.
        saveOption.setVariableValue("ignorewarn", String.valueOf(true));
        saveOption.setVariableValue("ignoreinteraction", String.valueOf(true));
        saveOption.setVariableValue("strictvalidation", String.valueOf(true));
        OperationResult saveResult = SaveServiceHelper.saveOperate("yrpg_ebgt_flow", targetBillObjs, saveOption);
        if (saveResult.isSuccess()) {
            saveResult.getSuccessPkIds();
        } else {
            // A failed save shows its message; nothing in this method reverses the conversion that
            // already ran.
            this.getView().showErrorNotification(saveResult.getMessage());
        }
    }

    /**
     * Wraps BusinessDataReader.loadRefence in an IRefrencedataProvider so loadTargetDataObjects
     * can fill the reference fields of the objects it creates.
     */
    private IRefrencedataProvider buildRefLoader() {
        IRefrencedataProvider refLoader = new IRefrencedataProvider() {

            @Override
            public void fillReferenceData(Object[] objs, IDataEntityType dType) {
                BusinessDataReader.loadRefence(objs, dType);
            }
        };
        return refLoader;
    }

}
