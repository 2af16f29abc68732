/*
 * Drives the bottom navigation bar of a mobile page. The static map lists the clickable menu-item
 * keys, and registerListener subscribes to exactly those keys. After data binding, the report item
 * is relabelled for users who manage at least one org. A click turns the item into a FormModel and
 * opens it through ShowPageUtils, or shows a placeholder message when the form id is empty. The
 * leader check queries UserServiceHelper each time it is called.
 */
package yrpg.slm.ebgt.plugin.form.mob;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.control.MenuItem;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.lang.Lang;
import kd.bos.servicehelper.user.UserServiceHelper;

import org.apache.commons.lang.StringUtils;

import yrpg.slm.ebgt.common.utils.importinvoiceentry.FormModel;
import yrpg.slm.ebgt.common.utils.importinvoiceentry.MainPageModel;
import yrpg.slm.ebgt.common.utils.importinvoiceentry.ShowPageUtils;

/**
 * 移动单据的表单插件
 *
 */

public class EbgtMobileMobBillPlugin extends AbstractMobBillPlugIn implements ClickListener, RowClickEventListener {
    /**
     * Shared by every instance; each key is a control key and also the click subscription list, so
     * adding an entry makes another control clickable. Each value carries a form id, a localized
     * name and a form type string.
     */
    protected static final Map<String, MainPageModel> controlMap = new HashMap();

    static {
        controlMap.put("mbaritemap_homepage",
                new MainPageModel("er_mainpage", ResManager.loadKDString("首页", "TripNaviBarPlugin_0", "fi-er-formplugin", new Object[0]), "11"));
        controlMap.put("mbaritemap_report",
                new MainPageModel("er_timeline", ResManager.loadKDString("个人足迹", "TripNaviBarPlugin_1", "fi-er-formplugin", new Object[0]), "5"));
        controlMap.put("mbaritemap_trip",
                new MainPageModel("er_trip", ResManager.loadKDString("商旅", "TripNaviBarPlugin_2", "fi-er-formplugin", new Object[0]), "5"));
    }

    public EbgtMobileMobBillPlugin() {
    }

    @Override
    public void registerListener(EventObject e) {
        Set<String> controlIdSet = controlMap.keySet();
        // addClickListeners takes an array of keys, so the map's key set is copied into one sized
        // to match.
        String[] controlIds = controlIdSet.toArray(new String[controlIdSet.size()]);
        this.addClickListeners(controlIds);
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // getControl can return null when this bar has no report item, so the relabel is skipped
        // in that case.
        MenuItem munuItem = (MenuItem) this.getControl("mbaritemap_report");
        if (munuItem != null && this.isLeader()) {
            Map<String, Object> textMap = Maps.newHashMapWithExpectedSize(1);
            // The text map is keyed by the current language tag with hyphens turned to
            // underscores, so "zh-CN" becomes "zh_CN".
            textMap.put(Lang.get().getLangTag().replace("-", "_"), ResManager.loadKDString("分析", "TripNaviBarPlugin_6", "fi-er-formplugin", new Object[0]));
            Map<String, Object> map = Maps.newHashMapWithExpectedSize(2);
            map.put("text", textMap);
            this.getView().updateControlMetadata("mbaritemap_report", map);
        }
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        FormModel formModel = null;
        // Looked up for every key, including the report key, whose form is then chosen by the
        // leader flag instead of by this model.
        MainPageModel mainPageModel = this.getMultilingualModel(controlMap, key);
        boolean leader = this.isLeader();
        // For the report item, a user who manages orgs gets the department report form and anyone
        // else gets the timeline form.
        if ("mbaritemap_report".equals(key)) {
            if (leader) {
                formModel = new FormModel("er_m_dept_rpt", ResManager.loadKDString("部门费用分析", "TripNaviBarPlugin_7", "fi-er-formplugin", new Object[0]), "5");
            } else {
                formModel = new FormModel("er_timeline", ResManager.loadKDString("个人足迹", "TripNaviBarPlugin_1", "fi-er-formplugin", new Object[0]), "5");
            }
        } else if (mainPageModel != null) {
            // The callback is carried over from the map entry, which the report branch's models
            // never set.
            formModel = new FormModel(mainPageModel.getFormId(), mainPageModel.getFormName(), mainPageModel.getFormType(), mainPageModel.getCallBack());
        }

        if (formModel != null) {
            String formId = formModel.getFormId();
            // An empty form id shows a "coming soon" style message instead of opening a page.
            if (StringUtils.isEmpty(formId)) {
                this.getView().showMessage(ResManager.loadKDString("敬请期待", "TripNaviBarPlugin_5", "fi-er-formplugin", new Object[0]));
            } else {
                ShowPageUtils.showPage(formModel, this);
            }
        }
    }

    private boolean isLeader() {
        return this.isCurrentUserLeader(RequestContext.get().getCurrUserId());
    }

    /**
     * Returns null for keys missing from the map. Otherwise it re-reads the localized name at call
     * time and writes it onto the shared static instance, so every plugin instance sees the
     * updated name. Each of the three keys put in the static block has a matching case.
     */
    private MainPageModel getMultilingualModel(Map<String, MainPageModel> controlMap, String key) {
        MainPageModel model = controlMap.get(key);
        if (model == null) {
            return null;
        } else {
            String fromName = null;
            switch (key) {
                case "mbaritemap_homepage":
                    fromName = ResManager.loadKDString("首页", "TripNaviBarPlugin_0", "fi-er-formplugin", new Object[0]);
                    break;
                case "mbaritemap_report":
                    fromName = ResManager.loadKDString("个人足迹", "TripNaviBarPlugin_1", "fi-er-formplugin", new Object[0]);
                    break;
                case "mbaritemap_trip":
                    fromName = ResManager.loadKDString("商旅", "TripNaviBarPlugin_2", "fi-er-formplugin", new Object[0]);
                    break;
                default:
                    break;
            }

            if (fromName != null) {
                model.setFormName(fromName);
            }

            return model;
        }
    }

    /**
     * True when the user manages at least one org; an empty list gives false.
     */
    public boolean isCurrentUserLeader(Long userID) {
        boolean result = false;
        List<Long> orgList = UserServiceHelper.getMangedOrgsOfUser(userID);
        if (orgList.size() > 0) {
            result = true;
        }
        return result;
    }
}
