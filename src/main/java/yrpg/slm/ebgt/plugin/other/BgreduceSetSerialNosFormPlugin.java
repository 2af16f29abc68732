/*
 * Handles the return from a child view opened with the action id "selectinvoice". The returned
 * map's "invoiceData" list holds invoice maps, and each map's "serialNo" is appended to the form
 * field yrpg_serialno as comma-separated text. The view is then refreshed to show the result.
 */
package yrpg.slm.ebgt.plugin.other;

import com.alibaba.druid.util.StringUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.plugin.Plugin;

public class BgreduceSetSerialNosFormPlugin extends AbstractFormPlugin implements Plugin {
    private static final Log logger = LogFactory.getLog(BgreduceSetSerialNosFormPlugin.class);
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        logger.info("BgreduceSetSerialNosFormPlugin 进入");
        String actionId = closedCallBackEvent.getActionId();
        logger.info("BgreduceSetSerialNosFormPlugin actionId:{}",actionId);
        Object returnData = closedCallBackEvent.getReturnData();
        logger.info("BgreduceSetSerialNosFormPlugin returnData:{}",returnData);
        // Callbacks with other action ids, or with no return data, are ignored.
        if (returnData != null &&  "selectinvoice".equals(actionId) ){
            logger.info("BgreduceSetSerialNosFormPlugin 进入closeCallBack");
            Map callBackReturn = (Map) returnData;
            List invoiceData = (List)callBackReturn.get("invoiceData");
            logger.info("BgreduceSetSerialNosFormPlugin invoiceData:{}",invoiceData.toArray().toString());
            String serialNos = (String)this.getModel().getValue("yrpg_serialno");
            logger.info("BgreduceSetSerialNosFormPlugin serialNos:{}",serialNos.toString());
            Iterator iterator = invoiceData.iterator();
            while (iterator.hasNext()) {
                Map invoice = (Map) iterator.next();
                String serialNo = (String) invoice.get("serialNo");
                logger.info("BgreduceSetSerialNosFormPlugin serialNo:{}",serialNo.toString());
                // If the field is empty, the first serial starts the list; later ones are appended
                // after a comma. For example, existing "A" plus invoices "B" and "C" gives
                // "A,B,C". Duplicates are not checked.
                if (StringUtils.isEmpty(serialNos)){
                    serialNos = serialNo;
                    // The field is written after every invoice, so the model always holds the
                    // running string.
                    this.getModel().setValue("yrpg_serialno", serialNos);
                }else{
                    serialNos+=","+serialNo;
                    this.getModel().setValue("yrpg_serialno", serialNos);
                }
            }
            logger.info("BgreduceSetSerialNosFormPlugin  :{}",this.getModel().getValue("yrpg_serialno"));
            // This pushes the model change to the client.
            this.getView().updateView();
        }
    }
}
