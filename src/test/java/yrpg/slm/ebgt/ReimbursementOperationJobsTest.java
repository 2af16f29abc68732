package yrpg.slm.ebgt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import host.Runner;
import host.Runner.Outcome;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * The reimbursement operation plug-ins, each run from its scenario through the host stand-in's runner.
 */
class ReimbursementOperationJobsTest {

    static Outcome run(String scenario) throws Exception {
        return runWith(scenario, s -> { });
    }

    /** The scenario with one change made to its input first. */
    static Outcome runWith(String scenario, Consumer<JSONObject> change) throws Exception {
        // OrderedField keeps the JSON key order, so bills, entries and store rows reach the runner
        // in file order, and the index-based lookups in these tests depend on it. The change is
        // applied to the parsed tree before the run, so one scenario file serves several cases.
        JSONObject s = JSON.parseObject(Files.readString(Path.of("src/test/resources/scenarios", scenario), StandardCharsets.UTF_8), Feature.OrderedField);
        change.accept(s);
        return Runner.run(s);
    }

    static JSONObject bill(JSONObject s, int i) {
        return s.getJSONArray("bills").getJSONObject(i);
    }

    static String status(long id) {
        return Store.find("yrpg_ebgt_reimbursement", id).getString("billstatus");
    }

    @Test
    void submitRefusesUnlinkedInvoicesAndUnequalSums() throws Exception {
        Outcome out = run("reim-submit-invoices.json");
        assertEquals("B", status(101));
        assertEquals("A", status(102));
        assertEquals(List.of("validation: 第1行合并分录的核定后金额大于关联发票的核定金额,不允许提交",
                "validation: 发票号为:INV-3的发票未关联业务分录,不允许提交",
                "validation: 已关联发票的业务明细核定后金额合计为：100,发票信息核定后金额合计为：110,两者不相等,不允许提交！"),
                out.messages.subList(0, 3));
        runWith("reim-submit-invoices.json", s -> bill(s, 0).remove("yrpg_ebgt_saleteam"));
        assertEquals("B", status(101), "no sales team");
    }

    @Test
    void submitRefusesACostDepartmentOutsideTheCostCompany() throws Exception {
        Outcome out = run("reim-submit-org.json");
        assertEquals("B", status(201));
        assertEquals("A", status(202));
        assertEquals("validation: 业务明细分录第2行的费用承担部门不是单头费用承担公司的下级,不允许提交！", out.messages.get(0));
        // Only the bill that passes is saved.
        assertEquals(1, Store.SAVED.size());
        runWith("reim-submit-org.json", s -> bill(s, 1).remove("yrpg_ebgt_saleteam"));
        assertEquals("B", status(202), "no sales team: no check");
    }

    @Test
    void ywfySaveSubmitRefusesACostDepartmentOutsideTheCostCompany() throws Exception {
        Outcome out = run("ywfy-reim-submit-org.json");
        assertEquals("B", status(201));
        assertEquals("A", status(202));
        assertEquals("validation: 业务明细分录第2行的费用承担部门不是单头费用承担公司的下级,不允许提交！", out.messages.get(0));
        runWith("ywfy-reim-submit-org.json", s -> bill(s, 1).remove("yrpg_ebgt_saleteam"));
        assertEquals("B", status(202), "no sales team: no check");
    }

    @Test
    void submitRefusesHospitalOperatingCostsWithoutPlan() throws Exception {
        Outcome out = run("reim-submit-plan.json");
        assertEquals("B", status(301));
        assertEquals("A", status(302));
        assertEquals("B", status(303), "not a hospital team");
        assertEquals("validation: 医院队伍，运营费必须关联计划!", out.messages.get(0));
        runWith("reim-submit-plan.json", s -> bill(s, 1).remove("yrpg_ebgt_saleteam"));
        assertEquals("B", status(302), "no sales team: no check");
    }

    @Test
    void ywfySaveSubmitRefusesHospitalOperatingCostsWithoutPlan() throws Exception {
        Outcome out = run("ywfy-reim-submit-plan.json");
        assertEquals("B", status(301));
        assertEquals("A", status(302));
        assertEquals("B", status(303));
        assertEquals("validation: 医院队伍，运营费必须关联计划!", out.messages.get(0));
        runWith("ywfy-reim-submit-plan.json", s -> bill(s, 1).remove("yrpg_ebgt_saleteam"));
        assertEquals("B", status(302), "no sales team: no check");
    }

    @Test
    void saveRefusesAmountsOverThePlanAndUnreportedBalances() throws Exception {
        Outcome out = run("reim-submit-planamount.json");
        assertEquals(List.of("yrpg_ebgt_reimbursement 401"), Store.SAVED);
        // Each refused amount is compared with the remaining sum of the plan or unreported rows it
        // draws on, for example 120 against 100.
        assertEquals(List.of("validation: 业务分录申请报销金额：120，大于计划分录剩余金额合计:100,无法提交！",
                "validation: 业务分录申请报销金额：45，大于未报分录剩余金额合计:40,无法提交！"), out.messages.subList(0, 2));
    }

    @Test
    void ywfySaveSubmitRefusesAmountsOverThePlanAndUnreportedBalances() throws Exception {
        Outcome out = run("ywfy-reim-submit-planamount.json");
        assertEquals("B", status(401));
        assertEquals("A", status(402));
        assertEquals(3, out.messages.size());
    }

    static void checkMerged(DynamicObjectCollection merged) {
        assertEquals(2, merged.size());
        assertEquals("900", merged.get(0).getString("yrpg_applicationid1"));
        assertEquals("9001", merged.get(0).getString("yrpg_applicationentryid1"));
        assertEquals(31L, merged.get(0).getDynamicObject("yrpg_wbexpense_factor1").getPkValue());
        assertEquals(new BigDecimal("300"), merged.get(0).getBigDecimal("yrpg_wbapport_amoun1"));
        assertEquals("JH-900", merged.get(0).getString("yrpg_wbdh1"));
        assertEquals("8001", merged.get(1).getString("yrpg_applicationentryid1"));
        assertEquals(new BigDecimal("200"), merged.get(1).getBigDecimal("yrpg_wbebgt_noamount1"));
    }

    static void checkRefreshed(DynamicObjectCollection merged) {
        assertEquals(3, merged.size());
        assertEquals(new BigDecimal("250"), merged.get(0).getBigDecimal("yrpg_wbapport_amoun1"));
        assertEquals("JH-901", merged.get(0).getString("yrpg_wbdh1"));
        assertEquals(new BigDecimal("90"), merged.get(1).getBigDecimal("yrpg_wbapport_amoun1"));
        assertEquals(32L, merged.get(1).getDynamicObject("yrpg_wbexpense_factor1").getPkValue());
        assertEquals("9021", merged.get(2).getString("yrpg_applicationentryid1"), "the row of no plan or unreported row goes, the new plan row comes");
        assertEquals(new BigDecimal("70"), merged.get(2).getBigDecimal("yrpg_wbapport_amoun1"));
    }

    @Test
    void saveBuildsOrRefreshesTheMergedEntry() throws Exception {
        run("reim-merge.json");
        checkMerged(Store.find("yrpg_ebgt_reimbursement", 501).getDynamicObjectCollection("yrpg_mxnoasso_report1"));
        checkRefreshed(Store.find("yrpg_ebgt_reimbursement", 502).getDynamicObjectCollection("yrpg_mxnoasso_report1"));
    }

    @Test
    void ywfySaveSubmitBuildsOrRefreshesTheMergedEntry() throws Exception {
        run("ywfy-reim-merge.json");
        checkMerged(Store.find("yrpg_ebgt_reimbursement", 501).getDynamicObjectCollection("yrpg_mxnoasso_report1"));
        checkRefreshed(Store.find("yrpg_ebgt_reimbursement", 502).getDynamicObjectCollection("yrpg_mxnoasso_report1"));
        assertEquals("B", status(501));
    }

    static void checkCostCenters() {
        DynamicObjectCollection first = Store.find("yrpg_ebgt_reimbursement", 601).getDynamicObjectCollection("yrpg_ebgt_authenticity");
        assertEquals(71L, first.get(0).getDynamicObject("yrpg_costcenter").getPkValue());
        assertEquals(71L, first.get(1).getDynamicObject("yrpg_costcenter").getPkValue());
        assertEquals(72L, Store.find("yrpg_ebgt_reimbursement", 602).getDynamicObjectCollection("yrpg_ebgt_authenticity").get(0)
                .getDynamicObject("yrpg_costcenter").getPkValue());
    }

    static void unequalPlanSum(JSONObject s) {
        // Setting 90 on the first plan association row makes the plan sum for that cost element
        // and period differ from the business rows' sum.
        bill(s, 0).getJSONArray("yrpg_plan_mxassociation").getJSONObject(0).put("yrpg_apport_amount", 90);
    }

    @Test
    void saveGivesTheRowsTheCostCenterOfTheirTeamAndRefusesUnequalPlanSums() throws Exception {
        run("reim-save-costcenter.json");
        checkCostCenters();
        Outcome refused = runWith("reim-save-costcenter.json", ReimbursementOperationJobsTest::unequalPlanSum);
        assertEquals(List.of("error: 业务分录与计划关联相同费用要素、期间的汇总金额不相同，请检查"), refused.messages);
        assertTrue(Store.SAVED.isEmpty());
        Outcome noPeriod = runWith("reim-save-costcenter.json",
                s -> bill(s, 0).getJSONArray("yrpg_plan_mxassociation").getJSONObject(0).remove("yrpg_ebgt_hperiod"));
        assertEquals(List.of("error: 计划关联分录存在业务分录不存在的费用要素+业务科目+期间"), noPeriod.messages);
        Outcome noFactor = runWith("reim-save-costcenter.json",
                s -> bill(s, 0).getJSONArray("yrpg_mxnoasso_report").getJSONObject(0).remove("yrpg_wbexpense_factor"));
        assertEquals(List.of("error: 未报关联分录存在业务分录不存在的费用要素+业务科目+期间"), noFactor.messages);
    }

    @Test
    void ywfySaveGivesTheRowsTheCostCenterOfTheirTeamAndRefusesAMissingPlanRow() throws Exception {
        run("ywfy-reim-save-costcenter.json");
        checkCostCenters();
        Outcome refused = runWith("ywfy-reim-save-costcenter.json",
                s -> bill(s, 0).getJSONArray("yrpg_plan_mxassociation").getJSONObject(0).put("yrpg_ebgt_hperiod", 42));
        assertEquals(List.of("error: 计划关联分录存在业务分录不存在的费用要素+业务科目+期间"), refused.messages);
        Outcome noPeriod = runWith("ywfy-reim-save-costcenter.json",
                s -> bill(s, 0).getJSONArray("yrpg_plan_mxassociation").getJSONObject(0).remove("yrpg_ebgt_hperiod"));
        assertEquals(refused.messages, noPeriod.messages);
    }

    @Test
    void hjChecksPlanAndUnreportedSums() throws Exception {
        Outcome out = run("reim-hj-check.json");
        assertEquals(List.of("operation hj: success  [] ids [601, 602]"), out.messages);
        Outcome refused = runWith("reim-hj-check.json",
                s -> bill(s, 0).getJSONArray("yrpg_mxnoasso_report").getJSONObject(0).put("yrpg_wbapport_amoun", 40));
        assertEquals(List.of("error: 业务分录与未报关联相同费用要素、期间的汇总金额不相同，请检查"), refused.messages);
        Outcome noFactor = runWith("reim-hj-check.json",
                s -> bill(s, 0).getJSONArray("yrpg_mxnoasso_report").getJSONObject(0).remove("yrpg_wbexpense_factor"));
        assertEquals(List.of("error: 未报关联分录存在业务分录不存在的费用要素+业务科目+期间"), noFactor.messages);
    }

    @Test
    void submitRefusesRowsBeforeTheClosedMonthUnlessFromTheFeeSystem() throws Exception {
        run("reim-submit-closing.json");
        // The store holds only the state left by the latest run, so status checks after a runWith
        // read that run and not an earlier one.
        assertEquals("B", status(701));
        assertEquals("B", status(702), "yrpg_sffkxt: not checked");
        Outcome refused = runWith("reim-submit-closing.json", s -> bill(s, 1).put("yrpg_sffkxt", false));
        assertEquals(List.of("error: 只有费用发生期间大于等于月末关账期间的才能提交"), refused.messages);
        // Once the second bill is checked again and refused, bill 701 goes back to A as well. The
        // error takes back the whole batch.
        assertEquals("A", status(701));
        Outcome noPeriod = runWith("reim-submit-closing.json",
                s -> bill(s, 0).getJSONArray("yrpg_ebgt_authenticity").getJSONObject(1).remove("yrpg_ebgt_busiperiod"));
        assertEquals(List.of("error: 请先维护入账业务分录的业务期间"), noPeriod.messages);
    }

    static void checkRecords(Outcome out) {
        List<java.util.Map<String, Object>> lines = out.sqlRows.values().iterator().next();
        // Lines are in query order. Spent lines close and the rest stay open with their new
        // amounts.
        assertEquals(List.of("close", "open", "close", "open", "open"), lines.stream().map(r -> r.get("fk_yrpg_lineclosestatus")).toList());
        assertEquals(0, new BigDecimal("520").compareTo((BigDecimal) lines.get(3).get("fk_yrpg_amount")));
        assertEquals(0, new BigDecimal("60").compareTo((BigDecimal) lines.get(4).get("fk_yrpg_amount")));
        assertEquals("C", Store.find("yrpg_ebgt_records", 3).getString("billstatus"));
        assertEquals("C", Store.find("yrpg_ebgt_records", 4).getString("billstatus"));
        // Records of a source type other than this bill's are left at A.
        assertEquals("A", Store.find("yrpg_ebgt_records", 5).getString("billstatus"), "not this bill's source type");
    }

    static List<Object> shares(Outcome out) {
        // Reads the second query's rows. intValue drops any fraction, so the expected shares must
        // be whole numbers.
        return out.sqlRows.values().stream().skip(1).findFirst().get().stream().map(r -> (Object) ((BigDecimal) r.get("fk_yrpg_amountfield")).intValue()).toList();
    }

    @Test
    void auditClosesSpentPlanLinesAndWritesAmountsToTheRecords() throws Exception {
        Outcome out = run("reim-audit-records.json");
        checkRecords(out);
        assertEquals(List.of(300, 100, 120, 60), shares(out));
    }

    @Test
    void audit1WritesTheMergedEntrysSharesToTheRecords() throws Exception {
        Outcome out = run("reim-audit1-records.json");
        checkRecords(out);
        assertEquals(List.of(400, 120, 60), shares(out));
    }

    @Test
    void negativeBalanceOnSubmitTakesTheSubmittedBillsBack() throws Exception {
        Outcome out = run("reim-submit-negative-balance.json");
        // A negative balance takes back every bill submitted in the batch. Any other refused
        // reason, as in the second run, leaves the rest submitted.
        assertEquals(List.of("A", "A", "A"), List.of(status(901), status(902), status(903)));
        assertEquals("error: 不允许有负数余额", out.messages.get(1));
        Outcome other = runWith("reim-submit-negative-balance.json",
                s -> s.getJSONArray("steps").getJSONObject(0).getJSONObject("refused").put("1", "预算科目未设置"));
        assertEquals("B", status(901), "another error: the others stay submitted");
        assertEquals("B", status(903));
        assertEquals(2, other.messages.size());
    }

    /** The expense (or public) reimbursement bills pushed from the audited bills, in the store, by source bill. */
    static List<DynamicObject> pushed() {
        return pushed("er_dailyreimbursebill");
    }

    /**
     * Exactly two targets are expected, the first pushed from bill 1001. Each invoice-and-expense
     * link pairs an expense row and an invoice row by primary key, and the bill's old expense
     * relations 21 and 22 are deleted.
     */
    static List<DynamicObject> pushed(String target) {
        List<DynamicObject> targets = Store.load(target, null, "yrpg_ebgt_id");
        assertEquals(2, targets.size());
        DynamicObject first = targets.get(0);
        assertEquals(1001L, first.getLong("yrpg_ebgt_id"));
        assertEquals("BX-1001", first.getString("billno"));
        assertEquals("B", first.getString("billstatus"));
        assertEquals(7L, first.getDynamicObject("creator").getPkValue());
        DynamicObjectCollection expenses = first.getDynamicObjectCollection("expenseentryentity");
        DynamicObjectCollection invoices = first.getDynamicObjectCollection("invoiceentry");
        DynamicObjectCollection links = first.getDynamicObjectCollection("invoiceandexpense");
        assertEquals(2, links.size());
        assertEquals(expenses.get(1).getPkValue(), links.get(1).getLong("expenseentryid"));
        assertEquals(invoices.get(1).getPkValue(), links.get(1).getLong("invoiceentryid"));
        assertEquals("INV-12", expenses.get(1).getString("invoiceno_entry"));
        assertEquals(1, targets.get(1).getDynamicObjectCollection("invoiceandexpense").size());
        assertEquals("提交成功", Store.find("yrpg_ebgt_reimbursement", 1001).getString("yrpg_xystate"));
        assertEquals("提交成功", Store.find("yrpg_ebgt_reimbursement", 1002).getString("yrpg_xystate"));
        assertEquals(List.of("rim_expense_relation 21", "rim_expense_relation 22"), Store.DELETED);
        return targets;
    }

    static void attachmentsUsed(Outcome out, DynamicObject target) {
        List<java.util.Map<String, Object>> rows = out.sqlRows.values().iterator().next();
        // Every attachment row, 31 and 32, is pointed at the pushed target's primary key.
        assertEquals(List.of(31L, 32L), rows.stream().map(r -> ((Number) r.get("fattach_id")).longValue()).toList());
        assertTrue(rows.stream().allMatch(r -> target.getPkValue().equals(((Number) r.get("fexpense_id")).longValue())));
    }

    @Test
    void auditPushesEachBillToAnExpenseReimbursementAndLinksInvoicesToExpenses() throws Exception {
        Outcome out = run("reim-audit-push.json");
        attachmentsUsed(out, pushed().get(0));
        // public bills go by the public merge rule, which runs no convert plug-in: each pair and attachment row is written once
        out = runWith("reim-audit-push.json", s -> s.getJSONArray("bills").forEach(b -> ((JSONObject) b).put("yrpg_billtypefield", 2)));
        attachmentsUsed(out, pushed("er_publicreimbursebill").get(0));
    }

    @Test
    void auditPushesABatchOfBothTypesToBothTargets() throws Exception {
        runWith("reim-audit-push.json", s -> bill(s, 1).put("yrpg_billtypefield", 2));
        assertEquals(1001L, Store.load("er_dailyreimbursebill", null, null).get(0).getLong("yrpg_ebgt_id"));
        assertEquals(1002L, Store.load("er_publicreimbursebill", null, null).get(0).getLong("yrpg_ebgt_id"));
        assertEquals("提交成功", Store.find("yrpg_ebgt_reimbursement", 1002).getString("yrpg_xystate"));
    }

    @Test
    void audit2AlsoCopiesTheAttachmentsIntoTheTargetsAttachmentEntry() throws Exception {
        Outcome out = run("reim-audit-push2.json");
        DynamicObject target = pushed().get(0);
        attachmentsUsed(out, target);
        DynamicObjectCollection attachments = target.getDynamicObjectCollection("invoiceattachinfo");
        assertEquals(List.of("A1", "A2"), attachments.stream().map(a -> a.getString("attachno")).toList());
        assertEquals("住宿发票", attachments.get(0).getString("attachremark"));
        assertEquals(1796083200000L, attachments.get(0).getDate("gathertime").getTime());
    }

    static DynamicObjectCollection rows(long bill, String entry) {
        return Store.find("yrpg_ebgt_reimbursement", bill).getDynamicObjectCollection(entry);
    }

    static String number(DynamicObject row, String field) {
        return row.getDynamicObject(field).getString("number");
    }

    /** Expense items from the mapping by the invoice's goods name (else the row's team, course and cost element). */
    static void expenseItemsFilled() {
        assertEquals("EXP-ZD", number(rows(1101, "yrpg_ebgt_authenticity").get(0), "yrpg_ebgt_expprj"));
        assertEquals("EXP-HY", number(rows(1101, "yrpg_ebgt_authenticity").get(1), "yrpg_ebgt_expprj"));
        DynamicObject invoice = rows(1101, "invoiceentry").get(0);
        assertEquals("*餐饮服务*餐费，", invoice.getString("invoicegoodsname"));
        // The tax code is the text between the first two asterisks of the goods name: "*餐饮服务*餐费，"
        // gives "餐饮服务".
        assertEquals("餐饮服务", invoice.getString("invoicealltaxcode"));
        // The compare string is the expense item number, then the tax code, each followed by a
        // comma.
        assertEquals("EXP-ZD,餐饮服务,", invoice.getString("yrpg_comparestring"));
        assertEquals("EXP-HY", number(rows(1102, "invoiceentry").get(0), "yrpg_ebgt_expprj1"));
    }

    /** The merged entry: the row without invoice as it is, one row per group of invoices with their amount and link. */
    static void merged() {
        // The row without an invoice keeps its own primary key and amount. Each invoice group
        // becomes a new row whose amount is the invoices' sum.
        DynamicObjectCollection merged = rows(1101, "yrpg_ebgt_authenticity1");
        assertEquals(2, merged.size());
        assertEquals(11012L, merged.get(0).getPkValue());
        assertEquals(new BigDecimal("30"), merged.get(0).getBigDecimal("yrpg_ebgt_realexpamount2"));
        // Invoice numbers of a group are joined with a trailing comma, so even one invoice reads
        // "INV-A,".
        assertEquals("INV-A,", merged.get(1).getString("yrpg_ebgt_invoiceno2"));
        assertEquals(new BigDecimal("100"), merged.get(1).getBigDecimal("yrpg_ebgt_realexpamount2"));
        assertEquals("EXP-ZD", number(merged.get(1), "yrpg_ebgt_expprj2"));
        DynamicObject link = rows(1101, "yrpg_realaffiliations1").get(0);
        assertEquals(merged.get(1).getPkValue(), link.getLong("yrpg_exryid1"));
        assertEquals(11021L, link.getLong("yrpg_invoid1"));
    }

    @Test
    void reimbursement2SubmitFillsExpenseItemsMergesAndRefusesAnUnlinkedInvoice() throws Exception {
        Outcome out = run("reim2-submit-merge.json");
        expenseItemsFilled();
        merged();
        assertEquals("B", status(1101));
        assertEquals("B", status(1102));
        assertEquals("1101", Store.load("rim_attach_relation", null, null).get(0).getString("expense_id"));
        assertEquals(List.of(8L), out.sqlRows.values().iterator().next().stream().map(r -> ((Number) r.get("fid")).longValue()).toList(),
                "the bill's old attachment links deleted");
        Outcome refused = runWith("reim2-submit-merge.json", s -> bill(s, 1).getJSONArray("invoiceentry")
                .add(JSON.parseObject("{\"id\": 11122, \"invoiceno\": \"INV-C\", \"yrpg_totalamount1\": 20}")));
        // Adding a 20 invoice to bill 1102 raises its invoice sum from 50 to 70. The cancelled
        // operation then returns bill 1101 to A as well.
        assertEquals("cancelled: 已关联发票的业务明细核定后金额合计为：50,发票信息核定后金额合计为：70,两者不相等,不允许提交！", refused.messages.get(0));
        assertEquals("A", status(1101));
        runWith("reim2-submit-merge.json", s -> bill(s, 0).getJSONArray("invoiceentry")
                .add(JSON.parseObject("{\"id\": 11022, \"invoiceno\": \"INV-C\", \"yrpg_totalamount1\": 20}")));
        // The expense item comes from the invoice linked to the row. An invoice added without a
        // link never supplies it.
        assertEquals("EXP-ZD", number(rows(1101, "yrpg_ebgt_authenticity").get(0), "yrpg_ebgt_expprj"), "from its own invoice, not the unlinked one");
        runWith("reim2-submit-merge.json", s -> s.getJSONObject("store").getJSONArray("bos_attachment").add(JSON.parseObject(
                "{\"id\": 44, \"fbilltype\": \"yrpg_ebgt_reimbursement\", \"finterid\": \"1101\", \"fattachmentpanel\": \"attachmentpanel\", \"uid\": \"rc_A8\"}")));
        // An attachment without an image record is skipped and does not block the submit.
        assertEquals("B", status(1101), "an attachment without image record is left out");
        runWith("reim2-submit-merge.json", s -> bill(s, 0).remove("yrpg_ebgt_saleteam"));
        assertEquals("B", status(1101), "no sales team");
    }

    @Test
    void reimbursement2HjRefreshesTheMergedAmountsOrMergesAgain() throws Exception {
        run("reim2-hj.json");
        DynamicObjectCollection merged = rows(1201, "yrpg_ebgt_authenticity1");
        assertEquals(new BigDecimal("25"), merged.get(0).getBigDecimal("yrpg_ebgt_realexpamount2"), "row without invoice: its new amount");
        assertEquals(new BigDecimal("100"), merged.get(1).getBigDecimal("yrpg_ebgt_realexpamount2"), "invoice group: the invoices' amount");
        assertEquals("客户晚餐", merged.get(1).getString("yrpg_lineremark2"));
        assertEquals(5L, merged.get(1).getLong("yrpg_ybigintfield1"));
        assertEquals(501L, merged.get(1).getLong("yrpg_originrecordid1"));
        // Refreshing the merge also removes a link that appeared twice, leaving one.
        assertEquals(1, rows(1201, "yrpg_realaffiliations1").size(), "the doubled link removed");
        DynamicObjectCollection again = rows(1202, "yrpg_ebgt_authenticity1");
        // For team 03 each business row is merged on its own, keeping its primary key.
        assertEquals(List.of(12111L, 12112L), again.stream().map(DynamicObject::getPkValue).toList(), "team 03: each row merged on its own");
        assertEquals(1, rows(1202, "yrpg_realaffiliations1").size());
        runWith("reim2-hj.json", s -> bill(s, 0).getJSONArray("invoiceentry").getJSONObject(0).remove("yrpg_ebgt_expprj1"));
        // An invoice without an expense item leaves the row without invoice at its refreshed
        // amount.
        assertEquals(new BigDecimal("25"), rows(1201, "yrpg_ebgt_authenticity1").get(0).getBigDecimal("yrpg_ebgt_realexpamount2"), "an invoice without expense item");
    }

    @Test
    void ywfyReimbursement2SaveFillsGoodsNamesAndExpenseItems() throws Exception {
        run("ywfy-reim2-save-items.json");
        expenseItemsFilled();
        // An invoice whose code has no tax class gets an empty tax code rather than null.
        assertEquals("", rows(1102, "invoiceentry").get(0).getString("invoicealltaxcode"), "no tax class of its code");
        assertTrue(rows(1101, "yrpg_ebgt_authenticity1").isEmpty(), "save does not merge");
        runWith("ywfy-reim2-save-items.json", s -> bill(s, 0).getJSONArray("invoiceentry")
                .add(JSON.parseObject("{\"id\": 11022, \"invoiceno\": \"INV-C\", \"yrpg_totalamount1\": 20}")));
        assertEquals("EXP-ZD", number(rows(1101, "yrpg_ebgt_authenticity").get(0), "yrpg_ebgt_expprj"), "from its own invoice, not the unlinked one");
    }

    @Test
    void refixFillsAttachmentsSerialNumbersAndMergesAgain() throws Exception {
        run("reim-refix.json");
        expenseItemsFilled();
        merged();
        assertEquals("S-A,", Store.find("yrpg_ebgt_reimbursement", 1101).getString("yrpg_serialno"));
        DynamicObjectCollection attachments = rows(1101, "yrpg_invoiceattachinfo");
        assertEquals(1, attachments.size());
        assertEquals("餐费发票.pdf", attachments.get(0).getString("attachname"));
        assertEquals("INV-B,", rows(1102, "yrpg_ebgt_authenticity1").get(0).getString("yrpg_ebgt_invoiceno2"));
        runWith("reim-refix.json", s -> bill(s, 1).remove("yrpg_ebgt_saleteam"));
        assertEquals("INV-B,", rows(1102, "yrpg_ebgt_authenticity1").get(0).getString("yrpg_ebgt_invoiceno2"), "no sales team");
    }

    @Test
    void refixKeepsTheLinkedInvoicesExpenseItemAndMergesNoUnlinkedInvoiceNorLinkTwice() throws Exception {
        runWith("reim-refix.json", s -> bill(s, 0).getJSONArray("invoiceentry")
                .add(JSON.parseObject("{\"id\": 11022, \"invoiceno\": \"INV-Z\", \"yrpg_totalamount1\": 10}")));
        assertEquals("EXP-ZD", number(rows(1101, "yrpg_ebgt_authenticity").get(0), "yrpg_ebgt_expprj"), "not the mapping of the unlinked invoice");
        assertEquals(2, rows(1101, "yrpg_ebgt_authenticity1").size(), "no empty row for the unlinked invoice");
        runWith("reim-refix.json", s -> {
            s.getJSONObject("store").getJSONArray("bos_costcenter").add(JSON.parseObject("{\"id\": 72, \"number\": \"CC72\", \"name\": \"成本中心72\"}"));
            bill(s, 0).getJSONArray("yrpg_ebgt_authenticity").getJSONObject(1).put("yrpg_costcenter", 72);
        });
        assertEquals(2, rows(1101, "yrpg_ebgt_authenticity1").size());
        // Rows of different cost centers still link each invoice only once.
        assertEquals(1, rows(1101, "yrpg_realaffiliations1").size(), "rows of other cost centers: each link once");
    }

    @Test
    void workflowAuditRefreshesTheMergeAndTriesThePushThenTakesItBack() throws Exception {
        Outcome out = run("reim-workflowaudit-trialpush.json");
        assertEquals(List.of(13011L), rows(1301, "yrpg_ebgt_authenticity1").stream().map(DynamicObject::getPkValue).toList());
        assertEquals(13021L, rows(1301, "yrpg_realaffiliations1").get(0).getLong("yrpg_invoid1"));
        assertEquals(new BigDecimal("60"), rows(1302, "yrpg_ebgt_authenticity1").get(0).getBigDecimal("yrpg_ebgt_realexpamount2"));
        // distinct because a pushed target is saved more than once before being taken back.
        List<String> pushed = Store.SAVED.stream().filter(k -> k.startsWith("er_dailyreimbursebill")).distinct().toList();
        assertEquals(2, pushed.size());
        // The trial push submits each target only to check it, then takes it back and deletes it
        // along with the old expense relations.
        assertTrue(Store.DELETED.containsAll(pushed), "submitted for the check, then taken back and deleted");
        assertTrue(Store.DELETED.containsAll(List.of("rim_expense_relation 21", "rim_expense_relation 22")));
        assertEquals(1, Store.load("rim_expense_relation", null, null).size());
        assertEquals(1, out.sqlRows.values().iterator().next().size());
    }

    /**
     * Both submit paths must refuse with the same three messages in this order.
     */
    static final List<String> BUYER_ERRORS = List.of("validation: 第1行发票，收票方税号:91440000Y，与费用承担公司税号：91310000X,不一致,无法提交！",
            "validation: 第1行发票，发票抬头公司:华南公司，与费用承担公司：华东公司,的名称不一致,无法提交！",
            "validation: 当前费用承担公司：华南公司未启用发票云配置，无法提交。");

    @Test
    void submitRefusesInvoicesOfAnotherBuyerOrACompanyWithoutInvoiceCloud() throws Exception {
        Outcome out = run("reim-submit-buyer.json");
        assertEquals(List.of("B", "A", "A"), List.of(status(1401), status(1402), status(1403)));
        assertEquals(BUYER_ERRORS, out.messages.subList(0, 3));
    }

    @Test
    void ywfySaveSubmitRefusesInvoicesOfAnotherBuyerOrACompanyWithoutInvoiceCloud() throws Exception {
        Outcome out = run("ywfy-reim-submit-buyer.json");
        assertEquals(List.of("B", "A", "A"), List.of(status(1401), status(1402), status(1403)));
        assertEquals(BUYER_ERRORS, out.messages.subList(0, 3));
    }
}
