/*
 * Base service for building expense-detail rows from imported invoices. genExpenseItemEntry runs a
 * fixed sequence: a pre-creation extension hook, the overridable row creation (empty here), then a
 * post-creation hook. The hooks decide the bill kind from the entity of the current view or its
 * parent page. The pre-hook passes proxies of the invoice context and the dataModel field, plus
 * the matching trip row, to an optional external service. Any exception in a hook is logged and
 * rethrown as a KDBizException, which stops the sequence.
 */
package yrpg.slm.ebgt.common.utils.importinvoiceentry;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

import yrpg.slm.ebgt.common.utils.invoice.InvoiceServiceFactory;

public class CreateEntryService  extends AbstractInvoiceService {
    private static final Log log = LogFactory.getLog(CreateEntryService.class);

    /**
     * The Data model.
     */
    protected IDataModel dataModel;
    /**
     * The Is org offset.
     */
    protected boolean isOrgOffset;
    /**
     * The Cur selected item.
     */
    protected DynamicObject curSelectedItem = null;

    /**
     * Instantiates a new Create entry service.
     *
     * @param invoiceContext the invoice context
     */
    public CreateEntryService(InvoiceContext invoiceContext) {
        super(invoiceContext);
    }

    /**
     * Empty, so this class itself creates no rows when process is called.
     */
    @Override
    public void process() {
    }

    /**
     * Gen expense item entry.
     *
     * @param expenseEntryBO the expense entry bo
     * @param rowIndex       the row index
     * @param parentIndex    the parent index
     */
    protected final void genExpenseItemEntry(InvoiceContext invoiceContext, ExpenseEntryBO expenseEntryBO, int rowIndex, int parentIndex) {
        // Final, so subclasses cannot reorder the three steps. If the pre-hook throws, row
        // creation and the post-hook never run. The pre-hook receives expenseEntryBO before
        // creation uses it. parentIndex selects the trip row, with -1 meaning the trip grid's
        // current row.
        this.executeBeforeCreateExpenseEntry(invoiceContext, expenseEntryBO, rowIndex, parentIndex);
        this.createExpenseItemEntry(expenseEntryBO, rowIndex, parentIndex);
        this.executeAfterCreateExpenseEntry(invoiceContext, expenseEntryBO, rowIndex, parentIndex);
    }

    /**
     * Create expense item entry.
     *
     * @param expenseEntryBO the expense entry bo
     * @param rowIndex       the row index
     * @param parentIndex    the parent index
     */
    protected void createExpenseItemEntry(ExpenseEntryBO expenseEntryBO, int rowIndex, int parentIndex) {

    }

    /**
     * Gets cur selected item.
     *
     * @return the cur selected item
     */
    public DynamicObject getCurSelectedItem() {
        return curSelectedItem;
    }

    /**
     * Sets cur selected item.
     *
     * @param curSelectedItem the cur selected item
     */
    public void setCurSelectedItem(DynamicObject curSelectedItem) {
        this.curSelectedItem = curSelectedItem;
    }

    /**
     * Execute before create expense entry.
     *
     * @param expenseEntryBO the expense entry bo
     * @param rowIndex       the row index
     * @param parentIndex    the parent index
     */
    private final void executeBeforeCreateExpenseEntry(InvoiceContext invoiceContext, ExpenseEntryBO expenseEntryBO, int rowIndex, int parentIndex) {
        try {
            // The service comes from a singleton lookup; when none is registered, the whole
            // pre-hook is skipped without logging.
            IBeforeCreateExpenseItemEntryService beforeCreateExpenseService = InvoiceServiceFactory.getSingletonService(IBeforeCreateExpenseItemEntryService.class);
            if (beforeCreateExpenseService != null) {
                IFormView view = invoiceContext.getView();
                // The service receives proxies wrapping the context and the dataModel field, not
                // those objects themselves.
                InvoiceContextProxy contextProxy = new InvoiceContextProxy(invoiceContext);
                DataModelProxy modelProxy = new DataModelProxy(dataModel);
                log.info("【发票导入】调用费用明细生成前置服务前ExpenseEntryBO:" + expenseEntryBO);
                // Checks run in this order, so a view that is both a trip bill and another kind
                // takes the trip branch. A view matching none still logs both lines but calls no
                // service method.
                if (this.isTripBill(view)) {
                    // The trip row is null when no model up to the grandparent page has a
                    // tripentry grid.
                    DynamicObject tripEntry = getTripEntryDynamicObject(parentIndex);
                    beforeCreateExpenseService.beforeCreateExpenseItemEntryForTrip(contextProxy, modelProxy, tripEntry, expenseEntryBO, rowIndex, parentIndex);
                } else if (this.isPublicBill(view) || this.isDailyBill(view)) {
                    beforeCreateExpenseService.beforeCreateExpenseItemEntry(contextProxy, modelProxy, expenseEntryBO, rowIndex);
                } else if (this.isPool(view)) {
                    beforeCreateExpenseService.beforeCreateExpenseItemEntryForExpensePool(contextProxy, modelProxy, expenseEntryBO);
                }
                log.info("【发票导入】调用费用明细生成前置服务后ExpenseEntryBO:" + expenseEntryBO);
            }
        } catch (Exception e) {
            String msg = "【发票导入】调用第三方明细生成前置服务异常:";
            log.error(msg, e);
            // Any failure, including one from the trip-row lookup, becomes a KDBizException with
            // code 0 and the original message, so the caller's import stops here.
            throw new KDBizException(e, new ErrorCode(String.valueOf(0), e.getMessage()));
        }
    }

    /**
     * Execute after create expense entry.
     *
     * @param expenseEntryBO the expense entry bo
     * @param rowIndex       the row index
     * @param parentIndex    the parent index
     */
    private final void executeAfterCreateExpenseEntry(InvoiceContext invoiceContext, ExpenseEntryBO expenseEntryBO, int rowIndex, int parentIndex) {
        try {
            // The post-hook builds its own service instance instead of using the singleton lookup,
            // and wraps the model in AfterDataModelProxy.
            IAfterCreateExpenseItemEntryService afterCreateExpenseEntry = new IAfterCreateExpenseItemEntryService();
            if (afterCreateExpenseEntry != null) {
                IFormView view = invoiceContext.getView();
                InvoiceContextProxy contextProxy = new InvoiceContextProxy(invoiceContext);
                AfterDataModelProxy modelProxy = new AfterDataModelProxy(dataModel);
                log.info("【发票导入】调用费用明细生成后置服务前ExpenseEntryBO:" + expenseEntryBO);
                if (this.isTripBill(view)) {
                    DynamicObject tripEntry = getTripEntryDynamicObject(parentIndex);
                } else if (this.isPublicBill(view) || this.isDailyBill(view)) {

                } else if (this.isPool(view)) {

                }
                log.info("【发票导入】调用费用明细生成后置服务后ExpenseEntryBO:" + expenseEntryBO);

            }
        } catch (Exception e) {
            String msg = "【发票导入】调用第三方明细生成后置服务异常:";
            log.error(msg, e);
            throw new KDBizException(e, new ErrorCode(String.valueOf(0), e.getMessage()));
        }
    }

    /**
     * Is trip bill boolean.
     *
     * @param view the view
     * @return the boolean
     */
    private boolean isTripBill(IFormView view) {
        // Both the view's own entity and its parent page's entity are checked, so a dialog opened
        // from a trip reimbursement bill also counts. With no parent page, an empty id is tested.
        String entityId = view.getEntityId();
        String parentEntityId = "";
        IFormView parentView = view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
        if (parentView != null) {
            parentEntityId = parentView.getEntityId();
        }
        return ErEntityTypeUtils.isTripReimburseBill(entityId) || ErEntityTypeUtils.isTripReimburseBill(parentEntityId);
    }

    /**
     * Is public bill boolean.
     *
     * @param view the view
     * @return the boolean
     */
    private boolean isPublicBill(IFormView view) {
        // Same own-or-parent entity test as isTripBill, applied to public reimbursement bills.
        String entityId = view.getEntityId();
        String parentEntityId = "";
        IFormView parentView = view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
        if (parentView != null) {
            parentEntityId = parentView.getEntityId();
        }
        return ErEntityTypeUtils.isPublicReimburseBill(entityId) || ErEntityTypeUtils.isPublicReimburseBill(parentEntityId);
    }

    /**
     * Is daily bill boolean.
     *
     * @param view the view
     * @return the boolean
     */
    private boolean isDailyBill(IFormView view) {
        // Same own-or-parent entity test as isTripBill, applied to daily reimbursement bills.
        String entityId = view.getEntityId();
        String parentEntityId = "";
        IFormView parentView = view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
        if (parentView != null) {
            parentEntityId = parentView.getEntityId();
        }
        return ErEntityTypeUtils.isDailyReimburseBill(entityId) || ErEntityTypeUtils.isDailyReimburseBill(parentEntityId);
    }

    /**
     * 判断是否为费用池，出差录单，费用录单
     */
    private boolean isPool(IFormView view) {
        // True for a trip-record or expense-record entity on either the view or its parent page.
        String entityId = view.getEntityId();
        String parentEntityId = "";
        IFormView parentView = view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
        if (parentView != null) {
            parentEntityId = parentView.getEntityId();
        }
        return ErEntityTypeUtils.isTripRecordBill(entityId) || ErEntityTypeUtils.isExpenseRecordBill(entityId)
                || ErEntityTypeUtils.isTripRecordBill(parentEntityId) || ErEntityTypeUtils.isExpenseRecordBill(parentEntityId);
    }

    /**
     * 获取当前行的行程信息
     */
    private DynamicObject getTripEntryDynamicObject(int tripIndex) {
        IFormView view = invoiceContext.getView();
        IDataModel dataModel = view.getModel();
        // The tripentry grid is searched on this view, then the parent page, then the grandparent.
        // For example, a form opened from a dialog that was itself opened from a trip bill finds
        // the grid two levels up.
        if (dataModel.getProperty("tripentry") == null) {
            dataModel = view.getViewNoPlugin(view.getFormShowParameter().getParentPageId()).getModel();
        }
        if (dataModel != null && dataModel.getProperty("tripentry") == null) {
            IFormView parentView = view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
            if (parentView != null) {
                dataModel = parentView.getViewNoPlugin(parentView.getFormShowParameter().getParentPageId()).getModel();
            }
        }
        if (dataModel != null && dataModel.getProperty("tripentry") != null) {
            // -1 means the trip grid's current focused row; any other value indexes the grid
            // directly and must be in range.
            if (tripIndex != -1) {
                return dataModel.getEntryEntity("tripentry").get(tripIndex);
            } else {
                int currentRowIndex = dataModel.getEntryCurrentRowIndex("tripentry");
                return dataModel.getEntryEntity("tripentry").get(currentRowIndex);
            }
        }
        // Reached when no level searched had a tripentry grid.
        return null;
    }

    /**
     * 获取费用类型和座位等级信息
     */
    Set getSeatGradle(ExpenseEntryBO expenseEntryBO, DynamicObject expenseItemDO, RefObject<String> attrRef) {
        // attribute stays empty when no expense item is given, which sends the lookup into the
        // mixed-transport branch below.
        String attribute = "";
        if (expenseItemDO != null) {
            attribute = expenseItemDO.getString("attribute");
        }
        Set<String> seatGrade = new HashSet<>(16);
        Map<String, Set<String>> seatGradeBO = expenseEntryBO.getSeatGrades();
        // With no seat-grade map, an empty set is returned and attrRef is left untouched.
        if (seatGradeBO == null) {
            return seatGrade;
        }
        // Attributes 2, 4 and 7 read that key's set directly, which is null when the key is
        // absent; attrRef then keeps the attribute.
        if (StringUtils.equals(attribute, "2")) {
            seatGrade = seatGradeBO.get("2");
        } else if (StringUtils.equals(attribute, "4")) {
            seatGrade = seatGradeBO.get("4");
        } else if (StringUtils.equals(attribute, "7")) {
            seatGrade = seatGradeBO.get("7");
        } else {
            //飞机、高铁、汽车混合，赋空
            List<Set> list = seatGradeBO.values().stream().filter(m -> m.size() > 0).collect(Collectors.toList());
            // Exactly one non-empty set is used, and its key becomes the attribute. For example,
            // {2: empty, 4: [second]} gives [second] with attribute 4. Two or more non-empty sets
            // leave the empty set and the attribute unchanged.
            if (list.size() > 1) {
                log.info("存在不同类型交通工具的座位等级，座位等级字段不赋值");
            } else if (list.size() == 1) {
                seatGrade = list.get(0);
                attribute = seatGradeBO.entrySet().stream().filter(m -> m.getValue().size() > 0).findFirst().get().getKey();
            }
        }
        attrRef.setValue(attribute);
        return seatGrade;
    }
}
