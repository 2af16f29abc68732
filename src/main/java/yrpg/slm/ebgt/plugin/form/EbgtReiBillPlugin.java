/*
 * Drives a reimbursement bill form. It registers toolbar, hyperlink, row-click and selection
 * listeners on the validity-authentication grid (yrpg_ebgt_authenticity) and the invoice grid
 * (invoiceentry). The two grids are linked only through the yrpg_realaffiliations entry, where
 * each row pairs an authentication row id (yrpg_exryid) with an invoice row id (yrpg_invoid). Row
 * clicks and hyperlinks follow these pairs to check matching invoice rows or to open the
 * invoice-cloud viewer for the related serial numbers and attachments. The payer-type combo is
 * rebuilt from the bill type number after binding and on each bill-type change, and private
 * helpers copy or merge authentication rows into a second entry whose fields end in "2".
 */
package yrpg.slm.ebgt.plugin.form;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;

import org.apache.commons.lang3.StringUtils;

import yrpg.slm.ebgt.common.utils.CommonUtils;
import yrpg.slm.ebgt.common.utils.invoice.InvoiceCloudCfgBO;
import yrpg.slm.ebgt.common.utils.invoice.InvoiceService;
import yrpg.slm.ebgt.common.utils.invoice.KingdeeInvoiceCloudConfig;

/**
 * Implements both listener interfaces so registerListener can hand this same instance to the grids
 * for hyperlink and row-click events.
 */
public class EbgtReiBillPlugin extends AbstractBillPlugIn implements HyperLinkClickListener, RowClickEventListener {

    /**
     * Written to only when viewInvoiceLst_pc finds no invoice-cloud configuration for the
     * organisation.
     */
    private static final Log logger = LogFactory.getLog(EbgtReiBillPlugin.class);

    /**
     * Every control is looked up before a listener is attached, so the plugin can run on a layout
     * that lacks any of these controls without failing on a null control.
     */
    @Override
    public void registerListener(EventObject e) {

        if (this.getView().getControl("trip2advtoolbar") != null) {
            this.addItemClickListeners("trip2advtoolbar");
        }
        if (this.getView().getControl("trip2advtoolbar") != null) {
            this.addItemClickListeners("trip2advtoolbar");
        }
        if (this.getView().getControl("advcontoolbarap3") != null) {
            this.addItemClickListeners("advcontoolbarap3");
        }
        if (this.getView().getControl("importinvoiceallforone") != null) {
            this.addClickListeners("importinvoiceallforone");
        }
        if (this.getView().getControl("advcontoolbarap22") != null) {
            this.addItemClickListeners("advcontoolbarap22");
        }

        // yrpg_advconbaritemap is the item key that beforeItemClick checks before invoices are
        // deleted, so its item listener must be registered here for that check to run.
        if (this.getView().getControl("yrpg_advcontoolbarap22") != null) {
            this.addItemClickListeners("yrpg_advcontoolbarap22");
            this.addClickListeners("yrpg_advcontoolbarap22");
            this.addItemClickListeners("yrpg_advconbaritemap");
        }
        if (this.getControl("tbmain") != null) {
            this.addItemClickListeners("tbmain");
        }
        // The hyperlink listener routes invoiceno clicks on the invoice grid to hyperLinkClick.
        if (this.getControl("invoiceentry") != null) {
            EntryGrid invoiceEntry = this.getControl("invoiceentry");
            invoiceEntry.addHyperClickListener(this);
            invoiceEntry.addClickListener(this);
        }
        //有效认定分录超链接
        if (this.getControl("yrpg_ebgt_authenticity") != null) {
            EntryGrid authenticity = this.getControl("yrpg_ebgt_authenticity");
            authenticity.addHyperClickListener(this);
        }
        // The row-click listener sends clicks on this grid to entryRowClick, which rebuilds the
        // invoice-grid selection. The anonymous listener below reacts to selection changes on the
        // same grid.
        if (this.getView().getControl("yrpg_ebgt_authenticity") != null) {
            EntryGrid entryGrid = this.getView().getControl("yrpg_ebgt_authenticity");
            entryGrid.addRowClickListener(this);
            entryGrid.addSelectRowsListener(new SelectRowsEventListener() {
                @Override
                public void selectRowsChange(SelectRowsEvent evt) {
                    SelectRowsEventListener.super.selectRowsChange(evt);

                    // Each newly selected row value is compared with the yrpg_exryid of every
                    // relation row, and the paired yrpg_invoid values are collected.
                    List<Integer> newRows = evt.getNewRows();  //选中分录实体的列表
                    List<Long> invoiceIds = new ArrayList<>();
                    DynamicObject dataEntity = getModel().getDataEntity(true);
                    DynamicObjectCollection yrpgRealaffiliations = dataEntity.getDynamicObjectCollection("yrpg_realaffiliations");
                    DynamicObjectCollection invoiceentry = dataEntity.getDynamicObjectCollection("invoiceentry");
                    for (Integer newRow : newRows) {
                        for (DynamicObject yrpgRealaffiliation : yrpgRealaffiliations) {

                            long yrpgExryid = yrpgRealaffiliation.getLong("yrpg_exryid");//有效认定Id
                            long yrpginvoid = yrpgRealaffiliation.getLong("yrpg_invoid");//发票id
                            if (newRow == yrpgExryid) {
                                invoiceIds.add(yrpginvoid);
                            }

                        }
                    }
                    //勾选发票分录
                    EntryGrid invoiceentryGrid = getControl("invoiceentry");
                    for (DynamicObject invoiceentity : invoiceentry) {
                        if (invoiceIds.contains(invoiceentity.getLong("id"))) {
                            //发票分录
                            int seq = invoiceentity.getInt("seq");
                            invoiceentryGrid.selectRows(1);
                        }
                    }

                }

            });
        }

    }


    /**
     * The bill type must already be set when data is bound, because its number is read without a
     * null check. The combo is narrowed or widened before the user first sees the form.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        DynamicObject billtype = (DynamicObject) this.getModel().getValue("yrpg_billtypefield");
        String billtypeNum = billtype.getString("number");
        setPayertype(billtypeNum);
    }



    //值改变事件
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        //得到修改的属性名称
        String propName = e.getProperty().getName();
        //判断修改的字段是不是当前的字段
        if ("yrpg_billtypefield".equals(propName)) {
            ChangeData[] valueDate = e.getChangeSet();
            DynamicObject newValue;
            String billtypeNum;

            for (ChangeData changeData : valueDate
            ) {
                //新值
                newValue = (DynamicObject) changeData.getNewValue();
                billtypeNum = newValue == null ? "" : newValue.getString("number");
                setPayertype(billtypeNum);

            }
        }
    }

    /**
     * Replaces the payertype options. Example: number "yrpg_ebgt_reimbursement_FYBX" leaves only
     * 个人 (er_payeer). Any other number, including "", offers customer, supplier, internal company
     * and personal. billtypeNum must not be null, since equals is called on it, which is why
     * propertyChanged passes "" for a cleared value.
     */
    private void setPayertype(String billtypeNum) {
        ComboEdit payertype = this.getControl("payertype");
        if (billtypeNum.equals("yrpg_ebgt_reimbursement_FYBX")) {
            List<ComboItem> comboItems = new ArrayList<>();
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString("个人"));
            comboItem.setValue("er_payeer");
            comboItems.add(comboItem);
            payertype.setComboItems(comboItems);
        } else {
            List<ComboItem> comboItems = new ArrayList<>();
            comboItems.add(new ComboItem(new LocaleString("客户"), "bd_customer"));
            comboItems.add(new ComboItem(new LocaleString("供应商"), "bd_supplier"));
            comboItems.add(new ComboItem(new LocaleString("内部公司"), "bos_org"));
            comboItems.add(new ComboItem(new LocaleString("个人"), "er_payeer"));
            payertype.setComboItems(comboItems);
        }


    }

    /**
     * Rebuilds the invoice-grid selection from the checked authentication rows. For each checked
     * row, its id is matched against yrpg_exryid in yrpg_realaffiliations to collect invoice ids,
     * and invoice rows with those ids are turned into grid indexes. Example: authentication id 100
     * paired with invoices 7 and 9, which sit at seq 2 and 5, gives indexes [1, 4].
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {

        RowClickEventListener.super.entryRowClick(evt);
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        if (StringUtils.equals("yrpg_ebgt_authenticity", entryGrid.getKey())) {
            int rowIndex = evt.getRow();
            System.out.println("Row clicked: " + rowIndex);
            //选中行索引
            int[] selectRows = entryGrid.getSelectRows();
            //发票分录
            EntryGrid invoiceentryGrid = getControl("invoiceentry");

            // No clicked row and nothing checked means every invoice row is unchecked.
            if (rowIndex < 0 && selectRows.length == 0) {
                invoiceentryGrid.selectRows(-1);
            } else {
                //选中的单据行集合
                List<DynamicObject> selectAuths = new ArrayList<>();
                //待勾选的发票分录行索引
                ArrayList<Integer> integers = new ArrayList<>();
                for (int selectRow : selectRows) {
                    // getSelectRows gives zero-based indexes into the authentication entry, so
                    // each index reads its row data directly.
                    DynamicObject rowData = entryGrid.getModel().getEntryEntity("yrpg_ebgt_authenticity").get(selectRow);
                    selectAuths.add(rowData);
                }
                //取消勾选
                invoiceentryGrid.selectRows(-1);

                for (DynamicObject selectAuth : selectAuths) {
                    Long authid = selectAuth.getLong("id");
                    List<Long> invoiceIds = new ArrayList<>();
                    DynamicObject dataEntity = getModel().getDataEntity(true);
                    DynamicObjectCollection yrpgRealaffiliations = dataEntity.getDynamicObjectCollection("yrpg_realaffiliations");
                    for (DynamicObject yrpgRealaffiliation : yrpgRealaffiliations) {
                        // authid is a Long and getLong returns a long, so the comparison is
                        // numeric after unboxing, not a reference comparison.
                        if (authid == yrpgRealaffiliation.getLong("yrpg_exryid")) {
                            invoiceIds.add(yrpgRealaffiliation.getLong("yrpg_invoid"));
                        }
                    }
                    DynamicObjectCollection invoiceentry = dataEntity.getDynamicObjectCollection("invoiceentry");
                    DynamicObjectCollection invoiceentry1 = dataEntity.getDynamicObjectCollection("invoiceentry");
                    for (DynamicObject invoiceentity : invoiceentry) {
                        if (invoiceIds.contains(invoiceentity.getLong("id"))) {
                            //发票分录
                            int seq = invoiceentity.getInt("seq");
                            // seq is one-based while grid indexes are zero-based, hence the minus
                            // one. An invoice paired with two checked authentication rows is added
                            // twice.
                            integers.add(seq - 1);
                        }
                    }
                }

                // An empty list means none of the checked authentication rows has a paired invoice
                // still present in invoiceentry, so the grid stays cleared.
                if (integers.size() != 0) {
                    //勾选发票行
                    int newArray[] = integers.stream().mapToInt(Integer::intValue).toArray();
                    // The first collected index becomes the focused row.
                    invoiceentryGrid.selectRows(newArray, newArray[0]);
                } else {
                    invoiceentryGrid.selectRows(-1);
                }

            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
    }


    /**
     * For the yrpg_advconbaritemap item, every checked invoice row's number is searched for in
     * each authentication row's yrpg_ebgt_invoiceno. Any match cancels the click and asks the user
     * to unbind first, and the tip is shown once per match.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        if ("yrpg_advconbaritemap".equals(evt.getItemKey())) {
            //发票表格
            EntryGrid entryGrid = this.getControl("invoiceentry");
            //发票表格已勾选的行
            int[] selectRows = entryGrid.getSelectRows();
            DynamicObjectCollection invoiceentry = this.getModel().getEntryEntity("invoiceentry");
            DynamicObjectCollection yrpgEbgtAuthenticity = this.getModel().getEntryEntity("yrpg_ebgt_authenticity");
            for (DynamicObject invoicerows : invoiceentry) {
                for (int selectRow : selectRows) {
                    // Converts the one-based seq to the zero-based index that getSelectRows
                    // returns.
                    if (invoicerows.getInt("seq") - 1 == selectRow) {
                        String invoiceno = invoicerows.getString("invoiceno");
                        for (DynamicObject dynamicObject : yrpgEbgtAuthenticity) {
                            String yrpgEbgtInvoiceno = dynamicObject.getString("yrpg_ebgt_invoiceno");
                            // Empty authentication numbers are skipped. contains is a substring
                            // test over the comma-joined list, so a number that appears inside a
                            // longer invoice number also blocks the delete.
                            if (!StringUtils.isEmpty(yrpgEbgtInvoiceno) && yrpgEbgtInvoiceno.contains(invoiceno)) {
                                evt.setCancel(true);
                                this.getView().showTipNotification("请先解绑后再删除发票");
                            }
                        }
                    }
                }

            }

        }
        // Clicking the payertype item narrows the combo again for the FYBX bill type. Other bill
        // types keep whatever items are already set. The bill type must be non-null here.
        if ("payertype".equals(evt.getItemKey())) {
            //得到单据类型
            DynamicObject billtype = (DynamicObject) this.getModel().getValue("yrpg_billtypefield");
            String billtypeNum = billtype.getString("number");

            if (billtypeNum.equals("yrpg_ebgt_reimbursement_FYBX")) {
                //单据类型为费用报销单时，往收款对象添加一个个人
                ComboEdit payertype = this.getControl("payertype");
                List<ComboItem> comboItems = new ArrayList<>();
                ComboItem comboItem = new ComboItem();
                comboItem.setCaption(new LocaleString("个人"));
                comboItem.setValue("er_payeer");
                comboItems.add(comboItem);
                payertype.setComboItems(comboItems);

            }
        }

    }




    /**
     * Only the invoice grid's invoiceno and the authentication grid's yrpg_ebgt_invoiceno are
     * handled. The parent index is passed as -1.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
        if ("invoiceno".equals(fieldName) || "yrpg_ebgt_invoiceno".equals(fieldName)) {
            invoiceHyperLinkClick(this, fieldName, evt.getRowIndex(), -1);

        }
    }

    /**
     * Both branches build a set of serial numbers, resolve them to attachment numbers, and open
     * the viewer with the cost company id as the invoice organisation, so yrpg_costcompany must be
     * set. The invoiceno branch uses only the clicked row's serial number. The authentication
     * branch gathers the serial numbers of every invoice row paired with the clicked
     * authentication row.
     */
    public void invoiceHyperLinkClick(AbstractFormPlugin plugin, String fieldName, int rowIndex, int parentIndex) {
        IDataModel model = plugin.getView().getModel();
        if ("invoiceno".equals(fieldName)) {
            String serialNo = (String) model.getValue("yrpg_entry_serialno", rowIndex);
            Set<String> serialNos = Sets.newHashSet(new String[]{serialNo});
            List<String> attachmentIds = getRelAttachNoBySerialNo(serialNos);
            DynamicObject costCompany = (DynamicObject) model.getValue("yrpg_costcompany");
            Long costCompanypkValue = costCompany.getLong("id");

            viewInvoiceLst_pc(plugin, model, serialNos, attachmentIds, costCompanypkValue, "0");
        } else if ("yrpg_ebgt_invoiceno".equals(fieldName)) {
            //已认定发票号码列点击事件
            String invoiceno = (String) model.getValue("yrpg_ebgt_invoiceno", rowIndex);
            //点击有效认定行
            Long authID = model.getEntryEntity("yrpg_ebgt_authenticity").get(rowIndex).getLong("id");
            //单据对象
            DynamicObject dynamicObject = model.getDataEntity(true);
            // The clicked row's id is matched against yrpg_exryid here, as in entryRowClick, so
            // that both paths select the same invoices.
            DynamicObjectCollection yrpgRealaffiliations = model.getDataEntity(true).getDynamicObjectCollection("yrpg_realaffiliations");
            List<Long> invoiceIds = new ArrayList<>();
            for (DynamicObject yrpgRealaffiliation : yrpgRealaffiliations
            ) {
                long yrpgExryid = yrpgRealaffiliation.getLong("yrpg_exryid");
                long yrpgInvoid = yrpgRealaffiliation.getLong("yrpg_invoid");
                if (yrpgExryid == authID) {
                    invoiceIds.add(yrpgInvoid);
                }
            }
            DynamicObjectCollection invoiceentry = dynamicObject.getDynamicObjectCollection("invoiceentry");
            // A set is used so that two paired invoice rows sharing a serial number are sent to
            // the viewer once.
            Set<String> serialNos = Sets.newHashSet();
            for (DynamicObject invoice
                    : invoiceentry
            ) {
                if (invoiceIds.contains(invoice.getLong("id"))) {
                    serialNos.add(invoice.getString("yrpg_entry_serialno"));
                }
            }
            List<String> attachmentIds = getRelAttachNoBySerialNo(serialNos);

            DynamicObject costCompany = (DynamicObject) model.getValue("yrpg_costcompany");
            Long costCompanypkValue = costCompany.getLong("id");
            viewInvoiceLst_pc(plugin, model, serialNos, attachmentIds, costCompanypkValue, "0");
        }
    }

    /**
     * Looks up the invoice-cloud configuration for the organisation. When none exists, it only
     * logs a warning and nothing opens. Otherwise optMode is put into the parameter map when it is
     * not blank; both callers pass "0".
     */
    public void viewInvoiceLst_pc(AbstractFormPlugin formPlugin, IDataModel model, Collection<String> serialNos, Collection<String> attachmentIds, Long invoiceOrgId, String optMode) {
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(invoiceOrgId);

        if (config == null) {
            logger.warn(invoiceOrgId + "组织的发票云配置为空");
        } else {
            Map<String, Object> param = Maps.newHashMapWithExpectedSize(1);

            if (StringUtils.isNotBlank(optMode)) {
                param.put("optMode", optMode);

            }
            InvoiceService.getInstanceService().showInvoiceListInPC(formPlugin, model, serialNos, attachmentIds, config, param);
        }
    }

    /**
     * For every old authentication row, appends a copy to mergeAuth. Inside the same loop it
     * appends one row to mergeRelation for every row of oldRelation, mapping yrpg_exryid and
     * yrpg_invoid to the fields ending in "1". With 2 authentication rows and 3 relation rows, 2
     * copies and 6 relation rows are appended.
     */
    private void mergerAll(DynamicObjectCollection oldAuth, DynamicObjectCollection oldRelation, DynamicObjectCollection mergeAuth, DynamicObjectCollection mergeRelation) {

        for (DynamicObject auth : oldAuth) {
            //将对象放入合并后的有效认定中
            DynamicObject auth1new = mergeAuth.addNew();
            this.mergeNoRelationAuthenticityToAuthenticity1(auth1new, auth);
            for (DynamicObject yrpgRealaffiliation : oldRelation) {
                DynamicObject relationMerge = mergeRelation.addNew();
                relationMerge.set("yrpg_exryid1", yrpgRealaffiliation.get("yrpg_exryid"));
                relationMerge.set("yrpg_invoid1", yrpgRealaffiliation.get("yrpg_invoid"));
            }

        }
    }

    /**
     * Copies authentication rows only, adding no relation rows, for rows that have no linked
     * invoices.
     */
    private void mergerNorelationAll(DynamicObjectCollection oldAuth, DynamicObjectCollection mergeAuth) {

        for (DynamicObject auth : oldAuth) {
            //将对象放入合并后的有效认定中
            DynamicObject auth1new = mergeAuth.addNew();
            this.mergeNoRelationAuthenticityToAuthenticity1(auth1new, auth);


        }
    }

    /*
     * 生成比对列
     * */
    private String getCompareString(DynamicObject invoiceentryEntity) {
        String compareString = "";
        QFilter qFilter = new QFilter("status", "=", "C");
        DynamicObject yrpgEbgtCombinepar = CommonUtils.getDynamicObjectByMultiCondition("yrpg_ebgt_combinepar", qFilter);
        if (yrpgEbgtCombinepar == null) {
            return compareString;
        }
        String yrpgDimension = yrpgEbgtCombinepar.getString("yrpg_dimension");//发票分录相确定合并的字段
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(yrpgDimension)) {
            return compareString;
        }
        String[] split = yrpgDimension.split(",");

        for (String s : split) {
            DataEntityPropertyCollection properties = invoiceentryEntity.getDataEntityType().getProperties();
            for (IDataEntityProperty property : properties
            ) {
                String proname = property.getName();
                if (s.equals(proname)) {
                    Class<?> propertyType = property.getPropertyType();
                    if (propertyType == String.class) {
                        //货物或应税劳务、服务名称用发票明细的*xxx*xx截取字段进行比对
                        if (s.equals("invoicegoodsname")) {
                            String invoicegoodsname = invoiceentryEntity.getString("invoicegoodsname");
                            int firstIndex = invoicegoodsname.indexOf('*');
                            int secondIndex = invoicegoodsname.indexOf('*', firstIndex + 1);
                            // 检查是否找到了两个 '*' 并且它们之间有字符
                            if (firstIndex != -1 && secondIndex != -1 && secondIndex > firstIndex) {
                                invoicegoodsname = invoicegoodsname.substring(firstIndex + 1, secondIndex);
                            }
                            compareString = compareString + invoicegoodsname + ",";
                        } else {
                            compareString = compareString + invoiceentryEntity.getString(proname) + ",";
                        }

                    } else if (propertyType == DynamicObject.class) {
                        // A null reference adds nothing, not even the comma, so later values move
                        // up one position in the key.
                        if (invoiceentryEntity.getDynamicObject(proname) != null) {
                            compareString = compareString + invoiceentryEntity.getDynamicObject(proname).getString("number") + ",";
                        }
                    }
                }
            }
        }

        return compareString;

    }


    /*
     * 将无认定单据信息的有效认定信息映射到赋值合并到单据中
     * */

    private void mergeNoRelationAuthenticityToAuthenticity1(DynamicObject mergeDynamicObject, DynamicObject dynamicObject) {
        mergeDynamicObject.set("id", dynamicObject.get("id"));
        mergeDynamicObject.set("yrpg_ebgt_person2", dynamicObject.get("yrpg_ebgt_person"));
        mergeDynamicObject.set("yrpg_ebgt_upoffice2", dynamicObject.get("yrpg_ebgt_upoffice"));
        mergeDynamicObject.set("yrpg_ebgt_realcostelem2", dynamicObject.get("yrpg_ebgt_realcostelem1"));
        mergeDynamicObject.set("yrpg_ebgt_reentrycostdep2", dynamicObject.get("yrpg_ebgt_reentrycostdep"));
        mergeDynamicObject.set("yrpg_costcenter2", dynamicObject.get("yrpg_costcenter"));
        mergeDynamicObject.set("yrpg_commerce_course2", dynamicObject.get("yrpg_commerce_course"));
        mergeDynamicObject.set("yrpg_ebgt_realhappendate2", dynamicObject.get("yrpg_ebgt_realhappendate"));
        mergeDynamicObject.set("yrpg_ebgt_busiperiod2", dynamicObject.get("yrpg_ebgt_busiperiod"));
        mergeDynamicObject.set("yrpg_ebgt_realclient2", dynamicObject.get("yrpg_ebgt_realclient"));
        mergeDynamicObject.set("yrpg_clientdw2", dynamicObject.get("yrpg_clientdw"));
        mergeDynamicObject.set("yrpg_clientdzw2", dynamicObject.get("yrpg_clientdzw"));
        mergeDynamicObject.set("yrpg_ebgt_realproducts2", dynamicObject.get("yrpg_ebgt_realproducts"));
        //认定金额
        mergeDynamicObject.set("yrpg_ebgt_realexattot2", dynamicObject.get("yrpg_ebgt_realexattot"));
        //一次性冲销发票金额
        BigDecimal yrpgEbgtRealexpamount = dynamicObject.getBigDecimal("yrpg_ebgt_realexpamount");
        // compareTo ignores scale, so 0.00 also counts as zero, and it is written back as a plain
        // 0. Other amounts are copied as they are.
        if (yrpgEbgtRealexpamount.compareTo(BigDecimal.ZERO) == 0) {
            mergeDynamicObject.set("yrpg_ebgt_realexpamount2", new BigDecimal("0"));
            BigDecimal yrpgEbgtRealexpamount2 = mergeDynamicObject.getBigDecimal("yrpg_ebgt_realexpamount2");
            System.out.println(yrpgEbgtRealexpamount2);
        } else {

            mergeDynamicObject.set("yrpg_ebgt_realexpamount2", yrpgEbgtRealexpamount);

        }

        //一次性冲销发票财务金额
        mergeDynamicObject.set("yrpg_ebgt_realfinamount2", dynamicObject.get("yrpg_ebgt_realfinamount"));

        mergeDynamicObject.set("yrpg_lineremark2", dynamicObject.get("yrpg_lineremark"));
        mergeDynamicObject.set("yrpg_ebgt_nowscbillno2", dynamicObject.get("yrpg_ebgt_nowscbillno"));
        mergeDynamicObject.set("yrpg_ebgt_nowrittenof2", dynamicObject.get("yrpg_ebgt_nowrittenof"));
        //发票号码截断到254位
        String yrpgEbgtInvoiceno = dynamicObject.getString("yrpg_ebgt_invoiceno");
        // The invoice number list is passed to CommonUtils.truncateString with a limit of 254
        // before it is stored.
        yrpgEbgtInvoiceno = CommonUtils.truncateString(yrpgEbgtInvoiceno, 254);
        mergeDynamicObject.set("yrpg_ebgt_invoiceno2", yrpgEbgtInvoiceno);
        mergeDynamicObject.set("yrpg_mxsfgljh2", dynamicObject.get("yrpg_mxsfgljh"));
        mergeDynamicObject.set("yrpg_sfglwb2", dynamicObject.get("yrpg_sfglwb"));
        mergeDynamicObject.set("yrpg_ebgt_planline2", dynamicObject.get("yrpg_ebgt_planline"));
        mergeDynamicObject.set("yrpg_centermatch2", dynamicObject.get("yrpg_centermatch"));
        mergeDynamicObject.set("yrpg_ebgt_expprj2", dynamicObject.get("yrpg_ebgt_expprj"));

    }

    /*
     * 有认定单据信息，合并发票与发票号码
     * */
    private void mergeAuthenticityToAuthenticity1(DynamicObject mergeAuth, List<DynamicObject> authList, List<DynamicObject> invoiceNos, DynamicObjectCollection mergeRelation) {
        mergeAuth.set("id", ID.genLongId());
        mergeAuth.set("yrpg_ebgt_person2", authList.get(0).get("yrpg_ebgt_person"));
        mergeAuth.set("yrpg_ebgt_upoffice2", authList.get(0).get("yrpg_ebgt_upoffice"));
        mergeAuth.set("yrpg_ebgt_realcostelem2", authList.get(0).get("yrpg_ebgt_realcostelem1"));
        mergeAuth.set("yrpg_ebgt_reentrycostdep2", authList.get(0).get("yrpg_ebgt_reentrycostdep"));
        mergeAuth.set("yrpg_costcenter2", authList.get(0).get("yrpg_costcenter"));
        mergeAuth.set("yrpg_commerce_course2", authList.get(0).get("yrpg_commerce_course"));
        mergeAuth.set("yrpg_ebgt_realhappendate2", authList.get(0).get("yrpg_ebgt_realhappendate"));
        mergeAuth.set("yrpg_ebgt_busiperiod2", authList.get(0).get("yrpg_ebgt_busiperiod"));
        mergeAuth.set("yrpg_ebgt_realclient2", authList.get(0).get("yrpg_ebgt_realclient"));
        mergeAuth.set("yrpg_clientdw2", authList.get(0).get("yrpg_clientdw"));
        mergeAuth.set("yrpg_clientdzw2", authList.get(0).get("yrpg_clientdzw"));
        mergeAuth.set("yrpg_ebgt_realproducts2", authList.get(0).get("yrpg_ebgt_realproducts"));

        mergeAuth.set("yrpg_lineremark2", authList.get(0).get("yrpg_lineremark"));
        mergeAuth.set("yrpg_ebgt_nowscbillno2", authList.get(0).get("yrpg_ebgt_nowscbillno"));
        mergeAuth.set("yrpg_mxsfgljh2", authList.get(0).get("yrpg_mxsfgljh"));
        mergeAuth.set("yrpg_sfglwb2", authList.get(0).get("yrpg_sfglwb"));
        mergeAuth.set("yrpg_ebgt_planline2", authList.get(0).get("yrpg_ebgt_planline"));
        mergeAuth.set("yrpg_centermatch2", authList.get(0).get("yrpg_centermatch"));
        mergeAuth.set("yrpg_ebgt_expprj2", authList.get(0).get("yrpg_ebgt_expprj"));

        BigDecimal realfinamountSum = BigDecimal.ZERO;    //一次性冲销发票财务金额
        BigDecimal nowrittenofSum = BigDecimal.ZERO;      //冲销金额

        // Both totals run over every row of the group. A null amount in any row would fail in add.
        for (DynamicObject old : authList) {
            //一次性冲销发票财务金额求和
            BigDecimal realfinamount = old.getBigDecimal("yrpg_ebgt_realfinamount");
            realfinamountSum = realfinamountSum.add(realfinamount);
            //冲销金额  //取已认定字段
            BigDecimal nowrittenof = old.getBigDecimal("yrpg_ebgt_nowrittenof");
            nowrittenofSum = nowrittenofSum.add(nowrittenof);
        }
        //合并认定
        String invoiceNoSum = "";
        BigDecimal realexattotSum = BigDecimal.ZERO;     //认定金额
        BigDecimal realexpamountSum = BigDecimal.ZERO;     //一次性冲销发票金额

        // Each invoice adds yrpg_totalamount1 to the total and one relation row. Its number is
        // appended once for every group row whose yrpg_ebgt_invoiceno contains it, so repeats are
        // expected here.
        for (DynamicObject invoiceNo : invoiceNos) {
            realexattotSum = realexattotSum.add(invoiceNo.getBigDecimal("yrpg_totalamount1"));
            //生成关联的有效认定单
            DynamicObject relation1 = mergeRelation.addNew();
            relation1.set("yrpg_exryid1", mergeAuth.get("id"));
            relation1.set("yrpg_invoid1", invoiceNo.getLong("id"));
            //合并发票号码
            for (DynamicObject auth : authList) {
                if (auth.getString("yrpg_ebgt_invoiceno").contains(invoiceNo.getString("invoiceno"))) {
                    invoiceNoSum = invoiceNoSum + invoiceNo.getString("invoiceno") + ",";
                }
            }
        }
        //防止发票号码重复拼接
        String[] split = invoiceNoSum.split(",");
        Set<String> strings = new HashSet<>();
        for (String s : split) {
            strings.add(s);
        }
        String newInvoceno = "";
        for (String s : strings
        ) {
            newInvoceno = newInvoceno + s + ",";

        }

        //给发票号码赋值
        newInvoceno = CommonUtils.truncateString(newInvoceno, 254);
        mergeAuth.set("yrpg_ebgt_invoiceno2", newInvoceno);
        //认定金额赋值
        mergeAuth.set("yrpg_ebgt_realexattot2", realexattotSum);
        //一次性冲销发票金额赋值
        mergeAuth.set("yrpg_ebgt_realexpamount2", realexattotSum);

    }

    /**
     * Runs the statement with its bound parameters on the given database route.
     */
    private void execute(DBRoute dbRoute, String sql, Object[] params) {

        DB.execute(dbRoute, sql, params);

    }

    /**
     * Builds the select list from every field that the entity's metadata declares, so the loaded
     * record carries all of its fields. It returns whatever loadSingle returns for the filters.
     */
    private DynamicObject getDynamicObjectByMultiCondition(String entityName, QFilter... filters) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(entityName, String.join(",", MetadataServiceHelper.getDataEntityType(entityName).getAllFields().keySet()), filters);
        return dynamicObject;
    }

    /**
     * Resolves serial numbers to attachment numbers in two queries. rim_attach_relation maps
     * relation_id to attach_id, then rim_attach maps those ids to attach_no. An empty input
     * returns an empty list without querying.
     */
    private List<String> getRelAttachNoBySerialNo(Set<String> serialNos) {
        List<String> attachmentIds = new ArrayList<>();

        if (!serialNos.isEmpty()) {
            DynamicObject[] attachments = BusinessDataServiceHelper.load("rim_attach_relation", "attach_id", new QFilter[]{new QFilter("relation_id", "in", serialNos)});

            if (attachments != null) {
                List<Long> attachIds = new ArrayList<>();
                for (DynamicObject attachment : attachments) {
                    String attachId = attachment.getString("attach_id");

                    if (!StringUtils.isEmpty(attachId)) {
                        // attach_id is stored as text and parsed to a long for the id filter.
                        // Empty values are skipped, and non-numeric text would throw
                        // NumberFormatException.
                        attachIds.add(Long.parseLong(attachId));
                    }
                }

                if (!attachIds.isEmpty()) {
                    DynamicObject[] attachs = BusinessDataServiceHelper.load("rim_attach", "attach_no", new QFilter[]{new QFilter("id", "in", attachIds)});

                    if (attachs != null) {
                        for (DynamicObject attach : attachs) {
                            attachmentIds.add(attach.getString("attach_no"));
                        }
                    }
                }
            }
        }

        return attachmentIds;
    }
}
