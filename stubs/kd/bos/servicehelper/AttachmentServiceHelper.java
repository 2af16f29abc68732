// Stand-in for the Kingdee Cosmic platform: the files in a bill's attachment panel, kept as bos_attachment records in the store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

import host.Store;

public class AttachmentServiceHelper {
    /** The attachments of the panel attachKey on the bill pkId of formId, each as uid, url, name, type, description, createdate. */
    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey) {
        List<Map<String, Object>> list = new ArrayList<>();
        QFilter[] filters = {new QFilter("fbilltype", "=", formId), new QFilter("finterid", "=", String.valueOf(pkId)),
                new QFilter("fattachmentpanel", "=", attachKey)};
        for (DynamicObject a : Store.load("bos_attachment", filters, null)) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (String k : new String[]{"uid", "url", "name", "type", "description", "createdate"}) {
                m.put(k, a.get(k));
            }
            list.add(m);
        }
        return list;
    }
}
