/*
 * Describes one page reachable from the mobile navigation: formId and formType are fixed at
 * construction, while formName and the callBack flag can change afterwards.
 */
package yrpg.slm.ebgt.common.utils.importinvoiceentry;

/**
 * 移动端导航栏对应的页面：表单标识、页面名称、页面类型、是否回调
 */
public class MainPageModel {

    private final String formId;

    private String formName;

    private final String formType;

    /**
     * Defaults to false until setCallBack is called; its getter is getCallBack, not an is-prefixed
     * name.
     */
    private boolean callBack;

    public MainPageModel(String formId, String formName, String formType) {
        this.formId = formId;
        this.formName = formName;
        this.formType = formType;
    }

    public String getFormId() {
        return formId;
    }

    public String getFormName() {
        return formName;
    }

    public void setFormName(String formName) {
        this.formName = formName;
    }

    public String getFormType() {
        return formType;
    }

    public boolean getCallBack() {
        return callBack;
    }

    public void setCallBack(boolean callBack) {
        this.callBack = callBack;
    }
}
