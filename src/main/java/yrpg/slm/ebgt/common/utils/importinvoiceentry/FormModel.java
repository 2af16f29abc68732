/*
 * Describes a page to open and builds the platform FormShowParameter for it. The shorter
 * constructors chain to the five-argument one, which defaults callback to false and custom params
 * to an empty map.
 */
package yrpg.slm.ebgt.common.utils.importinvoiceentry;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

/**
 * 要打开的页面：表单标识、标题、打开方式、是否回调和自定义参数
 */
public class FormModel {

    private final String formId;

    private final String caption;

    private final String showType;

    private final boolean callBack;

    private final Map<String, Object> customParam;

    /**
     * The only mutable field. Set it before getFormShowParameter, which reads it at call time.
     */
    private boolean showTitle = true;

    public FormModel(String formId, String caption, String showType) {
        this(formId, caption, showType, false, null);
    }

    public FormModel(String formId, String caption, String showType, boolean callBack) {
        this(formId, caption, showType, callBack, null);
    }

    public FormModel(String formId, String caption, String showType, boolean callBack, Map<String, Object> customParam) {
        this.formId = formId;
        this.caption = caption;
        this.showType = showType;
        this.callBack = callBack;
        // A null map is replaced by a new HashMap, so getFormShowParameter never passes null
        // custom params. A map that is given is kept by reference, so later changes by the caller
        // show through.
        this.customParam = customParam == null ? new HashMap<>() : customParam;
    }

    public String getFormId() {
        return formId;
    }

    public boolean getCallBack() {
        return callBack;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    /**
     * 打开页面的参数；打开方式 "14" 为弹出，其余为新标签页
     */
    public FormShowParameter getFormShowParameter() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setCaption(caption);
        parameter.setShowTitle(showTitle);
        parameter.setCustomParams(customParam);
        // Only the exact string "14" opens the page as modal; null or any other value opens it in
        // a new tab.
        parameter.getOpenStyle().setShowType("14".equals(showType) ? ShowType.Modal : ShowType.NewTabPage);
        return parameter;
    }
}
