// Stand-in for the Kingdee Cosmic platform: the files in a bill's attachment panel, kept as bos_attachment records in the store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

import host.Store;

public class AttachmentServiceHelper {
    /** The attachments of the panel attachKey on the bill pkId of formId, each as uid, url, name, type, description, createdate
     * and attPkId (the record's id). */
    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey) {
        List<Map<String, Object>> list = new ArrayList<>();
        QFilter[] filters = {new QFilter("fbilltype", "=", formId), new QFilter("finterid", "=", String.valueOf(pkId)),
                new QFilter("fattachmentpanel", "=", attachKey)};
        for (DynamicObject a : Store.load("bos_attachment", filters, null)) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (String k : new String[]{"uid", "url", "name", "type", "description", "createdate"}) {
                m.put(k, a.get(k));
            }
            m.put("attPkId", a.getPkValue());
            list.add(m);
        }
        return list;
    }

    /** Saves the attachments given by panel key as the bill's attachments (bos_attachment records); returns the records. */
    public static DynamicObjectCollection saveTempAttachments(String formId, Object pkId, String appId, Map<String, Object> attachments) {
        DynamicObjectCollection saved = new DynamicObjectCollection(Store.type("bos_attachment"), null);
        for (Map.Entry<String, Object> panel : attachments.entrySet()) {
            for (Object o : (List<?>) panel.getValue()) {
                Map<?, ?> a = (Map<?, ?>) o;
                DynamicObject rec = new DynamicObject(Store.type("bos_attachment"));
                rec.set("fbilltype", formId);
                rec.set("finterid", String.valueOf(pkId));
                rec.set("fattachmentpanel", panel.getKey());
                for (String k : new String[]{"uid", "url", "name", "type", "description"}) {
                    rec.set(k, a.get(k));
                }
                rec.set("createdate", a.get("lastModified"));
                saved.add(rec);
            }
        }
        Store.save(saved.toArray(new DynamicObject[0]));
        return saved;
    }
}
