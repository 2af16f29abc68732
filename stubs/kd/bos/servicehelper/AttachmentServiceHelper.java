// Stand-in for the Kingdee Cosmic platform: the attachments of a bill's attachment panel, held in the store as
// bos_attachment records (formid, interid, attachkey, uid, url, name, type).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

import host.Store;

public class AttachmentServiceHelper {
    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey) {
        QFilter filter = new QFilter("formid", "=", formId).and(new QFilter("interid", "=", String.valueOf(pkId)))
                .and(new QFilter("attachkey", "=", attachKey));
        List<Map<String, Object>> list = new ArrayList<>();
        for (DynamicObject a : Store.load("bos_attachment", new QFilter[]{filter}, null)) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (String k : new String[]{"uid", "url", "name", "type"}) {
                m.put(k, a.get(k));
            }
            list.add(m);
        }
        return list;
    }
}
