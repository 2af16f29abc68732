// Stand-in for the Kingdee Cosmic platform: builds a QFilter from a FilterCondition.
package kd.bos.entity.filter;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {
    private final FilterCondition condition;
    private QFilter filter;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.condition = condition;
    }

    public void buildFilter(boolean ignoreCompareType) {
        filter = null;
        for (FilterCondition.SimpleFilterRow row : condition.getFilterRow()) {
            String cp = row.getCompareType().trim().toLowerCase();
            Object value = cp.endsWith("in") ? row.getValue() : row.getValue().isEmpty() ? null : row.getValue().get(0);
            QFilter one = new QFilter(row.getFieldName(), cp, value);
            if (filter == null) {
                filter = one;
            } else if ("or".equalsIgnoreCase(row.getLogic())) {
                filter.or(one);
            } else {
                filter.and(one);
            }
        }
    }

    public QFilter getQFilter() {
        return filter;
    }
}
