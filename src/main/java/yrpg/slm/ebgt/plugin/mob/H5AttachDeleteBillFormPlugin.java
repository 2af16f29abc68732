/*
 * Lists a bill's attachments on a mobile card grid and lets the user mark some for deletion,
 * deleting them for real only when the user confirms. The bill id and entity id come from the
 * form's custom parameters and are read again at load and at confirm. Removing rows only takes
 * them off the grid and appends their ids to a JSON array in the page cache. The confirm button
 * hands that array to AttachQueryService, deletes the bill's matching attachment-panel records,
 * and closes the form. A page-cache flag tracks the select-all toggle, and the delete button's
 * caption shows the selected count.
 */
package yrpg.slm.ebgt.plugin.mob;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

import org.apache.commons.lang3.ObjectUtils;

import yrpg.slm.ebgt.common.utils.CommonUtils;
import yrpg.slm.ebgt.plugin.mob.h5attachedelete.AttachQueryService;
import yrpg.slm.ebgt.plugin.mob.h5attachedelete.FpzsAttachService;

/**
 * 手机附件删除界面
 */
public class H5AttachDeleteBillFormPlugin extends AbstractFormPlugin implements ClickListener,
        RowClickEventListener, EntryGridBindDataListener {

    /**
     * Shared static logger, used only to log the incoming custom parameters.
     */
    private static Log LOGGER = LogFactory.getLog(H5AttachDeleteBillFormPlugin.class);
    /**
     * 表格
     */
    public static final String ENTRYENTITY = "entryentity";

    //  按钮
    private final String[] buttons = { "del_btn", "cardentryflexpanelap6", "confirm_del",
            "attach_all_check_btn"};
    //  待删除的附件缓存
    public static final String DELETED_ATTACH_CACHE_KEY = "deleted_attach_cache_key";
    //  全选状态的缓存key
    private static final String SELECT_STATUS_KEY = "select_key";

    /**
     * Registers clicks only for the four keys in buttons, plus row-click and data-bind listeners
     * on the card grid.
     */
    @Override
    public void registerListener(EventObject event) {
        //  绑定按钮
        this.addClickListeners(buttons);
        //  表格的行点击
        CardEntry cardEntry = this.getView().getControl(ENTRYENTITY);
        cardEntry.addRowClickListener(this);
        //  表格数据绑定事件
        cardEntry.addDataBindListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {

        // Logged only; fillAttachEntryEntity reads the same parameters again itself.
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();

        LOGGER.info("入参数据，[{}]", customParams);

        this.fillAttachEntryEntity();
    }

    /**
     * Rebuilds the grid from scratch: it clears the entry, queries the attachments, and writes one
     * row per returned JSON object.
     */
    private void fillAttachEntryEntity() {
        //  回填附件前，先清空表格
        this.clearListData(ENTRYENTITY);

        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // 单据id及类型
        String expenseId = (String)customParams.get("billId");
        String entityId = (String)customParams.get("entityId");


        // Returns only when both ids are blank, so one present id is enough to run the query.
        if (StringUtils.isBlank(expenseId) && StringUtils.isBlank(entityId)) {
            return;
        }

        //  查询附件列表
        AttachQueryService attachQueryService = new AttachQueryService();
        JSONArray jSONArray = attachQueryService.queryFpzsAttach(expenseId, entityId, null, true);

        //  回填附件列表
        List<Map<String, Object>> resultList = jSONArray.stream().map(invoiceObj -> {

            // Each element is cast to JSONObject, and its attachId becomes the row's id, which
            // later identifies what to delete.
            JSONObject attach = (JSONObject)invoiceObj;

            // A linked map keeps the field order in which setValue is applied to each row.
            Map<String, Object> temMap = Maps.newLinkedHashMap();
            //  开始回填数据
            temMap.put("id", attach.getLong("attachId"));
            temMap.put("attach_name", attach.getString("attachName"));
            temMap.put("remark", attach.getString("remark"));
            temMap.put("attach_url", FpzsAttachService.getPreviewIconFullUrl(attach));
            temMap.put("create_time", attach.getString("createTime"));

            return temMap;
        }).collect(Collectors.toList());
        //  表格赋值
        getModel().beginInit();
        // Each row is created and filled between beginInit and endInit, and the view is refreshed
        // only afterwards by updateView.
        resultList.stream().forEach(map -> {
            int row = getModel().createNewEntryRow(ENTRYENTITY);
            map.entrySet().stream()
                    .forEach(modelEntry -> getModel().setValue(modelEntry.getKey(), modelEntry.getValue(), row));
        });
        getModel().endInit();
        //  更新表格
        getView().updateView(ENTRYENTITY);
        //  启用全选标签
        getView().setEnable(Boolean.TRUE, new String[]{"attach_all_check_btn"});
    }

    /**
     * Removes every row of the given entry from the model.
     */
    private void clearListData(String entryKey) {
        getModel().deleteEntryData(entryKey);
    }

    @Override
    public void click(EventObject evt) {

        Control control = (Control) evt.getSource();
        String key = control.getKey();

        CardEntry cardEntry = this.getView().getControl(ENTRYENTITY);
        // The result of this call is not kept.
        RequestContext.get().getUserId();
        switch (key) {
            case "del_btn":
                // Selected row indices; with none selected a tip shows for 2000 ms and nothing is
                // staged.
                int[] rows = cardEntry.getSelectRows();
                if (rows.length < 1) {
                    getView().showTipNotification(ResManager.loadKDString("请先选择附件", "H5AttachDeletePlugin_0", "imc-rim-formplugin", new Object[0]), 2000);
                    return;
                }
                //  删除附件
                deleteAttach(rows);
                break;

            case "cardentryflexpanelap6":
                // Tapping the card panel only refreshes the delete button's caption with the
                // current selection count.
                countAttach(cardEntry.getSelectRows());
                break;

            case "confirm_del":
                //  确认删除
                confirmDelete();
                break;

            case "attach_all_check_btn":
                //  全选
                selectAll();
                break;
            // Any other clicked key closes the form.
            default:
                //  关闭窗口
                getView().close();
        }
    }

    /**
     * Applies the staged deletions. If the cache key is missing, empty, or holds an empty array,
     * the form just closes. Example: cache ["12","13"] is sent to the service as strings, then
     * turned into Longs 12 and 13 to load the rim_attach records.
     */
    private void confirmDelete() {

        String deletedAttachesStr = this.getPageCache().get(DELETED_ATTACH_CACHE_KEY);

        if (StringUtils.isEmpty(deletedAttachesStr)) {
            //  如果无删除附件，那么，直接关闭窗口退出
            getView().close();
        } else {
            //  执行附件的删除逻辑
            JSONArray deletedAttachArray = JSON.parseArray(deletedAttachesStr);

            if (deletedAttachArray == null || deletedAttachArray.size() == 0) {
                getView().close();
            } else {
                // 单据id及类型
                Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
                String expenseId = (String)customParams.get("billId");
                String entityId = (String)customParams.get("entityId");
                //  进行删除逻辑
                AttachQueryService attachQueryService = new AttachQueryService();
                attachQueryService.deleteFpzsAttach(expenseId, entityId, null, deletedAttachArray.toJavaList(String.class));

                //待删除的附件记录
                List<Long> longs = deletedAttachArray.toJavaList(Long.class);
                QFilter idFilter = new QFilter("id", "in", longs);
                DynamicObject[] rimAttaches = CommonUtils.getDynamicObjectArrayByMultiCondition("rim_attach", idFilter);

                String attachUrl = "";
                String attachNo = "";
                //单据附件面板中的附件
                List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(entityId, expenseId, "attachmentpanel");

                List<Long> longids = new ArrayList<>();

                //删除单据面板附件
                for(DynamicObject rimAttach : rimAttaches){
                    attachUrl = rimAttach.getString("attach_url");
                    attachNo = rimAttach.getString("attach_no");
                    for(Map<String, Object> att : attachments){
                        String uid = (String) att.get("uid");
                        Object attpkID = att.get("attPkId");

                        String convertUid = "";

                        //从uid中解析出附件编号
                        if (uid.contains("_")) {
                            String[] parts = uid.split("_", 2);
                            convertUid = parts[1];
                        } else if (uid.contains("-")) {
                            String[] parts = uid.split("-");
                            convertUid = parts[3];
                        }

                        // Entries without an attPkId are skipped; the key is turned into a Long
                        // through its string form.
                        if (attachNo.equals(convertUid) && ObjectUtils.isNotEmpty(attpkID)) {
                            longids.add(Long.valueOf(String.valueOf(attpkID)));
                        }

                    }
                }

                // bos_attachment is deleted only when at least one panel attachment matched.
                if(longids.size() > 0){
                    QFilter qFilter = new QFilter("id", "in", longids);
                    DeleteServiceHelper.delete("bos_attachment", new QFilter[] {qFilter});
                }

                // The success notice is shown before the form closes.
                getView().showSuccessNotification(ResManager.loadKDString("删除成功", "H5AttachDeletePlugin_1", "imc-rim-formplugin", new Object[0]));

                getView().close();
            }

        }

    }

    /**
     * Runs the given SQL and parameters on the given route through DB.execute.
     */
    private void execute(DBRoute sys, String deleteSql, Object[] deleteParams) {
        DB.execute(sys, deleteSql, deleteParams);
    }

    /**
     * Stages a deletion. Row ids are read before deleteEntryRows, because deleting shifts the
     * later indices. Example: cache ["11"], rows 0 and 2 with ids 12 and 13 give ["11","12","13"].
     */
    private void deleteAttach(int[] delRows) {

        List<String> attachIds = new ArrayList<>(delRows.length);

        Arrays.stream(delRows).forEach(c -> {

            DynamicObject dynamicObject = getModel().getEntryRowEntity(ENTRYENTITY, c);
            attachIds.add(dynamicObject.getString("id"));
        });

        //  删除行
        getModel().deleteEntryRows(ENTRYENTITY, delRows);

        //  统计删除的文件
        countAttach(null);

        // 待删除的文件id列表
        String deletedAttachIdsStr = this.getPageCache().get(DELETED_ATTACH_CACHE_KEY);
        JSONArray deletedAttachArray = new JSONArray();

        if (!StringUtils.isEmpty(deletedAttachIdsStr)) {
            deletedAttachArray = JSON.parseArray(deletedAttachIdsStr);
        }

        deletedAttachArray.addAll(attachIds);

        this.getPageCache().put(DELETED_ATTACH_CACHE_KEY, deletedAttachArray.toJSONString());
        // Clearing the flag makes the next select-all tap select every row again.
        this.getPageCache().remove(SELECT_STATUS_KEY);
    }

    /**
     * Sets the del_btn caption from the selection size: three selected rows give "删除（3）", while
     * null or none gives "删除".
     */
    private void countAttach(int[] selectRows) {

        Map<String, Object> ctrl = new HashMap<>();

        if (selectRows != null && selectRows.length > 0) {
            ctrl.put("text", new LocaleString(String.format(ResManager.loadKDString("删除（%s）", "H5AttachDeletePlugin_2", "imc-rim-formplugin", new Object[0]), selectRows.length)));
        } else {
            ctrl.put("text", new LocaleString(ResManager.loadKDString("删除", "H5AttachDeletePlugin_3", "imc-rim-formplugin", new Object[0])));
        }

        getView().updateControlMetadata("del_btn", ctrl);
    }

    /**
     * Toggles select-all. A missing or "0" flag selects every row and stores "1"; "1" clears the
     * selection and removes the flag. Either branch also swaps the button icon.
     */
    private void selectAll() {

        String selectAll = getView().getPageCache().get(SELECT_STATUS_KEY);
        boolean selectAllFlag = false;
        if (StringUtils.isEmpty(selectAll) || "0".equals(selectAll)) {
            selectAllFlag = true;
        }
        // 全选
        CardEntry cardEntry = getView().getControl(ENTRYENTITY);
        // Entry state is cleared before either branch applies its own selection.
        cardEntry.clearEntryState();
        if (selectAllFlag) {
            // update state
            List<Integer> arr = Lists.newLinkedList();
            // Every index from 0 to endIndex minus one is selected, so endIndex is treated as the
            // row count.
            int endIndex = cardEntry.getEntryData().getEndIndex();
            for (int i = 0; i < endIndex; i++) {
                arr.add(i);
            }
            int[] arr1 = arr.stream().mapToInt(Integer::valueOf).toArray();
            cardEntry.selectRows(arr1, 1);

            getView().getPageCache().put(SELECT_STATUS_KEY, "1");
            // 修改全选图标
            Map<String, Object> map = new HashMap<>(1);
            map.put("imageKey", "/icons/mobile/other/icon_checkbox1_selected_40_40.png");
            getView().updateControlMetadata("attach_all_check_btn", map);
        } else {
            //  执行清空行为
            ((FormView)getView()).getClientProxy().invokeControlMethod(ENTRYENTITY, "clearSelRows");
            // update state
            getView().getPageCache().remove(SELECT_STATUS_KEY);
            // 修改全选图标
            Map<String, Object> map = new HashMap<>(1);
            map.put("imageKey", "/icons/mobile/other/icon_radio_checkbox_default_40_40.png");
            getView().updateControlMetadata("attach_all_check_btn", map);
        }
        // Re-reads the selection after the change so the delete caption matches what is now
        // selected.
        cardEntry = this.getView().getControl(ENTRYENTITY);
        int[] selectRows = cardEntry.getSelectRows();
        countAttach(selectRows);
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        CardEntry clickCardEntry = (CardEntry) evt.getSource();
        int currentRow = evt.getRow();

        Map<String, Object> value = new HashMap<>(4);

        value.put("row", currentRow);
        boolean allowEdit = false;
        value.put("allowEdit", allowEdit);
        value.put("allowDel", allowEdit);


        // Only clicks from the attachment grid open the detail form; the parameters are built
        // either way.
        if (StringUtils.equals(ENTRYENTITY , clickCardEntry.getEntryKey())) {
            //  行点击事件
            DynamicObject dynamicObject = getModel().getEntryRowEntity(ENTRYENTITY, currentRow);
            value.put("id", dynamicObject.getLong("id"));
            MobileFormShowParameter showParameter = new MobileFormShowParameter();
            showParameter.setFormId("rim_h5_attach_detail");
            showParameter.setCloseCallBack(new CloseCallBack(this, "abcd"));
            showParameter.getOpenStyle().setShowType(ShowType.Floating);
            showParameter.setCustomParams(value);
            getView().showForm(showParameter);
        }
    }

}
