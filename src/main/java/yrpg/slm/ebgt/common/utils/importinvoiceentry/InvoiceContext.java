/*
 * Gathers in one mutable object everything an invoice import run shares. That covers the raw
 * string and the service that parses it, the parsed invoice VOs, and the expense, invoice and item
 * entry BOs. It also holds the selected rows, the serials already on the page, the config and the
 * views. Validators such as InvoiceCurrencyValidator read from it and write their outcomes into
 * the result map, keyed by the validator's class name. The lists, set, map and config start
 * non-null and empty, but setters may replace them, including with null.
 */
package yrpg.slm.ebgt.common.utils.importinvoiceentry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;

public class InvoiceContext {
    /**
     * 待反序列化的字符串
     */
    private String rowString;
    /**
     * 反序列化服务
     */
    private IWebJsonParseService deserializeService;
    /**
     * 发票实体VO
     */
    private List<InvoiceVO> invoiceVOs = new ArrayList<>();
    /**
     * 费用明细BO
     */
    private List<ExpenseEntryBO> expenseEntryBOs = new ArrayList<>();
    /**
     * 发票行
     */
    private List<InvoiceEntryBO> invoiceEntryBOs = new ArrayList<InvoiceEntryBO>();

    /**
     * 发票明细行
     */
    private List<InvoiceItemEntryBO> invoiceItemEntryBOs = new ArrayList<InvoiceItemEntryBO>();

    /**
     * Rows selected on the form. Unlike the other collections it starts null, and
     * InvoiceCurrencyValidator reads its first element.
     */
    private List<DynamicObject> selectItems;

    /**
     * The getter and setter use the singular name selectItem but read and replace the whole
     * selectItems list.
     */
    public List<DynamicObject> getSelectItem() {
        return this.selectItems;
    }

    public void setSelectItem(List<DynamicObject> selectItem) {
        this.selectItems = selectItem;
    }

    /**
     * 当前单据分录已有发票行序列号集合
     */
    private Set<String> currentPageInvoiceSerialNos = new HashSet<>();
    /**
     * 处理结果
     */
    private Map<String, InvoiceProcessResult> invoiceResult = new HashMap<>();

    /**
     * 导入配置
     */
    private InvoiceConfig invoiceConfig = new InvoiceConfig();

    /**
     * 导入发票的插件类
     */
    private Class importInvoiceClass;

    /**
     * Main form view. InvoiceContextProxy uses it for the entity id, refreshes and notifications,
     * so it must be set before the proxy is used.
     */
    private IFormView view;

    /**
     * 扩展视图
     */
    private IFormView extView;

    /**
     * The import plug-in class, which InvoiceCurrencyValidator tests with isAssignableFrom to
     * choose its checking rules.
     */
    public Class getImportInvoiceClass() {
        return importInvoiceClass;
    }

    public void setImportInvoiceClass(Class importInvoiceClass) {
        this.importInvoiceClass = importInvoiceClass;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public String getRowString() {
        return rowString;
    }

    public void setRowString(String rowString) {
        this.rowString = rowString;
    }

    public IWebJsonParseService getDeserializeService() {
        return deserializeService;
    }

    public void setDeserializeService(IWebJsonParseService deserializeService) {
        this.deserializeService = deserializeService;
    }

    public List<InvoiceVO> getInvoiceVOs() {
        return invoiceVOs;
    }

    public void setInvoiceVOs(List<InvoiceVO> invoiceVOs) {
        this.invoiceVOs = invoiceVOs;
    }

    public List<ExpenseEntryBO> getExpenseEntryBOs() {
        return expenseEntryBOs;
    }

    public void setExpenseEntryBOs(List<ExpenseEntryBO> expenseEntryBOs) {
        this.expenseEntryBOs = expenseEntryBOs;
    }

    public List<InvoiceEntryBO> getInvoiceEntryBOs() {
        return invoiceEntryBOs;
    }

    public void setInvoiceEntryBOs(List<InvoiceEntryBO> invoiceEntryBOs) {
        this.invoiceEntryBOs = invoiceEntryBOs;
    }

    public List<InvoiceItemEntryBO> getInvoiceItemEntryBOs() {
        return invoiceItemEntryBOs;
    }

    public void setInvoiceItemEntryBOs(List<InvoiceItemEntryBO> invoiceItemEntryBOs) {
        this.invoiceItemEntryBOs = invoiceItemEntryBOs;
    }

    public InvoiceConfig getInvoiceConfig() {
        return invoiceConfig;
    }

    public void setInvoiceConfig(InvoiceConfig invoiceConfig) {
        this.invoiceConfig = invoiceConfig;
    }

    /**
     * There is no setter, so callers add entries to this same map. A later put under an existing
     * key replaces the earlier result.
     */
    public Map<String, InvoiceProcessResult> getInvoiceResult() {
        return invoiceResult;
    }

    public Set<String> getCurrentPageInvoiceSerialNos() {
        return currentPageInvoiceSerialNos;
    }

    public void setCurrentPageInvoiceSerialNos(Set<String> currentPageInvoiceSerialNos) {
        this.currentPageInvoiceSerialNos = currentPageInvoiceSerialNos;
    }

    public IFormView getExtView() {
        return extView;
    }

    public void setExtView(IFormView extView) {
        this.extView = extView;
    }
}
