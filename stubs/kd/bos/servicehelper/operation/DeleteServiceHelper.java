// Stand-in for the Kingdee Cosmic platform: deletes records from the in-memory store (and the files of deleted attachments).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

import host.Store;
import kd.bos.fileservice.FileService;

public class DeleteServiceHelper {
    /** Deletes the records of the entity that match all the filters; returns how many. */
    public static int delete(String entity, QFilter[] filters) {
        int count = 0;
        for (DynamicObject o : Store.load(entity, filters, null)) {
            if (Store.delete(entity, o.getPkValue())) {
                count++;
                if ("bos_attachment".equals(entity) && o.get("url") != null) {
                    // an attachment's file goes with its record
                    FileService.delete(o.getString("url"));
                }
            }
        }
        return count;
    }
}
