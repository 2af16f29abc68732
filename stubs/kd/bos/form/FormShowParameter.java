// Stand-in for the Kingdee Cosmic platform: what a plug-in asks to open: the form, its parameters and the callback.
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

public class FormShowParameter {
    private String formId;
    private String caption;
    private String parentFormId;
    private String appId;
    /**
     * Here the page id comes from the object's identity hash, so it is fixed at construction and
     * is not guaranteed unique.
     */
    private String pageId = "page-" + System.identityHashCode(this);
    private Object status;
    private boolean hasRight;
    private boolean showTitle = true;
    private CloseCallBack closeCallBack;
    private final OpenStyle openStyle = new OpenStyle();
    private final Map<String, Object> customParams = new LinkedHashMap<>();

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getFormId() {
        return formId;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getCaption() {
        return caption;
    }

    public void setParentFormId(String parentFormId) {
        this.parentFormId = parentFormId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getPageId() {
        return pageId;
    }

    public void setStatus(Object status) {
        this.status = status;
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public void setCustomParams(Map<String, ?> params) {
        customParams.putAll(params);
    }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    @Override
    public String toString() {
        // Text for the host's log: the form id, the caption in quotes if set, the show type, the
        // callback action id and the custom parameters.
        return formId + (caption == null ? "" : " \"" + caption + "\"") + " " + openStyle.getShowType()
                + (closeCallBack == null ? "" : " callback " + closeCallBack.getActionId()) + " " + customParams;
    }

    private String parentPageId;

    public String getParentFormId() {
        return parentFormId;
    }

    public String getAppId() {
        return appId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    public String getParentPageId() {
        return parentPageId;
    }

    private boolean sendToClient;

    public void setSendToClient(boolean sendToClient) {
        this.sendToClient = sendToClient;
    }
}
