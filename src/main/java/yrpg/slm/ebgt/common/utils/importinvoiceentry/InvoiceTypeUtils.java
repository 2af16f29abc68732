/*
 * Reads invoice type records from the "er_invoicetype" entity through QueryServiceHelper. The set
 * loaders query only enabled rows with one flag set to '1' and collect the number column into a
 * Set. loadInvoiceModels reads full rows and passes them to buildInvoiceTypeModel, which copies
 * each row into an InvoiceTypeModel. Each call runs its own query, and nothing is cached between
 * calls.
 */
package yrpg.slm.ebgt.common.utils.importinvoiceentry;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang.StringUtils;

public class InvoiceTypeUtils {

    /**
     * Entity name shared by every query in this class.
     */
    private static String ER_INVOICE_TYPE = "er_invoicetype";

    /**
     * 加载电子发票类型
     *
     * @return 电子发票类型集
     */
    public static Set<String> loadEInvoiceTypes() {
        QFilter filter = QFilter.of("enable='1' and iseinvoice='1'");
        DynamicObjectCollection data = QueryServiceHelper.query(ER_INVOICE_TYPE, "number", filter.toArray());
        // Collecting into a Set drops duplicate numbers and keeps no row order.
        Set<String> set = data.stream().map(e -> e.getString("number")).collect(Collectors.toSet());
        return set;
    }

    /**
     * Runs the caller's filters as given and returns the raw rows, with only the number and name
     * columns.
     */
    public static DynamicObjectCollection loadInvoiceTypes(QFilter[] filters) {
        DynamicObjectCollection load = QueryServiceHelper.query(ER_INVOICE_TYPE, "number,name", filters);
        return load;
    }

    /**
     * 加载票据类别为专票的发票类型
     *
     * @return 专票类型集
     */
    public static Set<String> loadSpecialInvoiceTypes() {
        // Same query shape as loadInvoiceTypes(String), written out here with the isspecialinvoice
        // field.
        QFilter filter = QFilter.of("enable='1' and isspecialinvoice='1'");
        DynamicObjectCollection data = QueryServiceHelper.query(ER_INVOICE_TYPE, "number", filter.toArray());
        Set<String> set = data.stream().map(e -> e.getString("number")).collect(Collectors.toSet());
        return set;
    }

    /**
     * 加载票据类别为运输类的发票类型
     *
     * @return 运输类发票类型集
     */
    public static Set<String> loadVehicleInvoiceTypes() {
        // Selects by the istransportinvoice flag.
        return loadInvoiceTypes("istransportinvoice");
    }

    /**
     * 加载票据类别为增值税的发票类型
     *
     * @return 增值税类型集
     */
    public static Set<String> loadVatInvoiceTypes() {
        return loadInvoiceTypes("isvatinvoice");
    }

    /**
     * The field is formatted directly into the filter text, so it must be a column name of
     * er_invoicetype. For example, "isvatinvoice" gives "enable='1' and isvatinvoice='1'".
     */
    private static Set<String> loadInvoiceTypes(String field) {
        QFilter filter = QFilter.of(String.format("enable='1' and %s='1'", field));
        DynamicObjectCollection data = QueryServiceHelper.query(ER_INVOICE_TYPE, "number", filter.toArray());
        Set<String> set = data.stream().map(e -> e.getString("number")).collect(Collectors.toSet());
        return set;
    }


    /**
     * 加载所有的发票类型
     *
     * @return 发票类型实体模型列表
     */
    public static List<InvoiceTypeModel> loadInvoiceModels() {
        // An empty number makes the overload skip every condition. It returns all rows, disabled
        // types included, because enable='1' is only added together with a number.
        return loadInvoiceModels("");
    }

    /**
     * 加载指定的发票类型
     *
     * @param invoiceTypeNumber 发票类型
     * @return 发票类型实体模型列表
     */
    public static List<InvoiceTypeModel> loadInvoiceModels(String invoiceTypeNumber) {
        // An empty filter array means the query has no conditions.
        QFilter[] qFilters = new QFilter[0];
        if (StringUtils.isNotEmpty(invoiceTypeNumber)) {
            // The number is bound to the ? placeholder. Because enable='1' is also required, a
            // disabled type yields an empty list.
            QFilter filter = QFilter.of("enable='1' and number= ?", invoiceTypeNumber);
            qFilters = new QFilter[]{filter};
        }
        DynamicObjectCollection invoices = QueryServiceHelper.query(ER_INVOICE_TYPE,
                "id,number,name,isvatinvoice,isspecialinvoice,iseinvoice,istransportinvoice,isproforma", qFilters);
        List<InvoiceTypeModel> invoiceTypeModels = buildInvoiceTypeModel(invoices);
        return invoiceTypeModels;
    }

    private static List<InvoiceTypeModel> buildInvoiceTypeModel(DynamicObjectCollection invoiceDOCollection) {
        // Sized to the row count, since exactly one model is added per row.
        List<InvoiceTypeModel> invoiceTypeModels = new ArrayList<>(invoiceDOCollection.size());
        for (DynamicObject dynamicObject : invoiceDOCollection) {
            InvoiceTypeModel model = new InvoiceTypeModel();
            model.setId(dynamicObject.getLong("id"));
            model.setNumber(dynamicObject.getString("number"));
            model.setName(dynamicObject.getString("name"));
            model.setVatInvoice(dynamicObject.getBoolean("isvatinvoice"));
            model.setSpecialInvoice(dynamicObject.getBoolean("isspecialinvoice"));
            model.setEInvoice(dynamicObject.getBoolean("iseinvoice"));
            model.setTransportInvoice(dynamicObject.getBoolean("istransportinvoice"));
            model.setProforma(dynamicObject.getBoolean("isproforma"));
            invoiceTypeModels.add(model);
        }
        return invoiceTypeModels;
    }

}
