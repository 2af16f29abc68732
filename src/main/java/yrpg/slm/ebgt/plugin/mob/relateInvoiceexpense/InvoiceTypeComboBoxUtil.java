/*
 * Builds drop-down entries from invoice type records loaded with two filters. Each record becomes
 * either a form ComboItem or a ValueMapItem, with the type number as value and its name as
 * caption, always visible.
 */
package yrpg.slm.ebgt.plugin.mob.relateInvoiceexpense;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.ValueMapItem;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;

import yrpg.slm.ebgt.common.utils.importinvoiceentry.InvoiceTypeUtils;

public class InvoiceTypeComboBoxUtil {

    private static String ER_INVOICE_TYPE = "er_invoicetype";

    private InvoiceTypeComboBoxUtil() {
    }

    /**
     * returnType 1 yields ComboItem objects and 2 yields ValueMapItem objects. Any other value
     * still walks the records but returns an empty list. The list is raw, so callers must cast
     * elements to the kind they asked for.
     */
    public static List loadInvoiceTypesComboItems(int returnType) {
        QFilter qFilter = new QFilter("enable", "=", "1");
        // Together with the enable filter, this keeps only enabled types and leaves out any record
        // numbered "0" from both kinds of list.
        QFilter nullFilter = new QFilter("number", "!=", "0");
        DynamicObjectCollection values = InvoiceTypeUtils.loadInvoiceTypes(new QFilter[]{qFilter, nullFilter});
        List comboItems = new ArrayList(values.size());
        Iterator iterator = values.iterator();

        while (iterator.hasNext()) {
            DynamicObject type = (DynamicObject) iterator.next();
            ComboItem item;
            LocaleString cn;
            if (returnType == 1) {
                item = new ComboItem();
                item.setValue(type.getString("number"));
                cn = new LocaleString();
                // String.valueOf turns a missing name into the text "null" rather than failing.
                cn.setLocaleValue(String.valueOf(type.get("name")));
                item.setCaption(cn);
                item.setItemVisible(true);
                comboItems.add(item);
            } else if (returnType == 2) {
                ValueMapItem item1 = new ValueMapItem();
                item1.setValue(type.getString("number"));
                cn = new LocaleString();
                cn.setLocaleValue(String.valueOf(type.get("name")));
                item1.setName(cn);
                item1.setItemVisible(true);
                comboItems.add(item1);
            }
        }

        return comboItems;
    }
}
