// Stand-in for the Kingdee Cosmic platform: an attachment panel; it holds its attachments, and an upload is recorded on the view.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.UploadListener;

public class AttachmentPanel extends Control {
    public final List<UploadListener> uploadListeners = new ArrayList<>();
    private final List<Map<String, Object>> attachments = new ArrayList<>();

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    public List<Map<String, Object>> getAttachmentData() {
        return attachments;
    }

    /**
     * Only on a FormView is each upload also recorded as a request, with the attachment's name and
     * size.
     */
    public void upload(List<Map<String, Object>> attachmentData) {
        attachments.addAll(attachmentData);
        if (getView() instanceof kd.bos.mvc.form.FormView) {
            for (Map<String, Object> a : attachmentData) {
                ((kd.bos.mvc.form.FormView) getView()).requests.add("upload " + getKey() + ": " + a.get("name") + " (" + a.get("size") + " bytes)");
            }
        }
    }

    public void remove(Map<String, Object> attachment) {
        attachments.remove(attachment);
    }
}
