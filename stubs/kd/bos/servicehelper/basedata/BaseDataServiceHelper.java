// Stand-in for the Kingdee Cosmic platform: basedata visible to an organisation; the stand-in shares all basedata with every organisation.
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        return new QFilter("id", "is not null", null);
    }

    public static QFilter getBaseDataIdInFilter(String entity, Long orgId) {
        return new QFilter("id", "is not null", null);
    }
}
