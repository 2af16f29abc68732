/*
 * Runs the plan, application, loan, repayment and flow operation jobs from JSON scenarios through
 * Runner.run. Each test then checks what the run left behind: bills in Store, the row maps in
 * Outcome.sqlRows keyed by query text, the bills in Outcome.bills, the ordered messages, and the
 * Store.SAVED and Store.DELETED lists. State is read only after the run. The exact-list checks on
 * SAVED and DELETED hold only if every run starts with both lists empty. Bills created during a
 * run get ids from 1000001 upward, and the plan, push and repayment tests look them up by those
 * ids. Amount checks go through assertAmount, which compares by value.
 */
package yrpg.slm.ebgt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.Runner;
import host.Runner.Outcome;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * The operation plug-ins of expense plans, applications, loans, repayments and SWK flows, run from their scenarios.
 */
class PlanLoanOperationJobsTest {

    /**
     * Uses the Path overload of Runner.run, so the scenario runs exactly as stored, with no way to
     * edit it first.
     */
    static Outcome run(String scenario) throws Exception {
        return Runner.run(Path.of("src/test/resources/scenarios", scenario));
    }

    /**
     * Parses the actual value's toString as a BigDecimal, so BigDecimal fields and the numbers in
     * SQL row maps compare the same way, and compareTo makes 80 equal to 80.00. A null actual
     * throws NullPointerException instead of failing the assertion, and non-numeric text throws
     * NumberFormatException.
     */
    static void assertAmount(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(new BigDecimal(actual.toString())), "expected " + expected + " but was " + actual);
    }

    /**
     * Looks up one entry collection of a stored bill by entity name and id.
     */
    static DynamicObjectCollection rows(String entity, long id, String entry) {
        return Store.find(entity, id).getDynamicObjectCollection(entry);
    }

    @Test
    void swkSubmitRefusesABillWhoseFlowIsAlreadyUsed() throws Exception {
        // Two bills are submitted: 501 moves on to B, while the used-flow check holds 502 at A.
        Outcome out = run("swk-submit-validate.json");
        assertEquals("B", Store.find("yrpg_ebgt_reimbursement", 501).getString("billstatus"));
        assertEquals("A", Store.find("yrpg_ebgt_reimbursement", 502).getString("billstatus"));
        // The validation text is compared in full, including the entry row number and the flow
        // number.
        assertEquals("validation: 入境单第2行关联的保关流水号LS-053已被使用，不允许提交！", out.messages.get(0));
    }

    @Test
    void swkSubmitMarksTheFlowsOfEveryInvoiceAsUsed() throws Exception {
        // Flows 51 to 53 are the ones the bill's invoices name.
        run("swk-flow-status.json");
        for (long flow : new long[]{51, 52, 53}) {
            assertTrue(Store.find("yrpg_bfinfo", flow).getBoolean("yrpg_isuse"), "flow " + flow);
        }
        assertFalse(Store.find("yrpg_bfinfo", 54).getBoolean("yrpg_isuse"), "no invoice names it");
        assertEquals("B", Store.find("yrpg_ebgt_reimbursement", 502).getString("billstatus"));
    }

    @Test
    void swkUnsubmitFreesTheFlowsOfItsInvoices() throws Exception {
        // This is the reverse of the submit test: only flows named by the bill's invoices go back
        // to unused, and the bill returns to A.
        run("swk-flow-unsubmit.json");
        assertFalse(Store.find("yrpg_bfinfo", 51).getBoolean("yrpg_isuse"));
        assertFalse(Store.find("yrpg_bfinfo", 52).getBoolean("yrpg_isuse"));
        assertTrue(Store.find("yrpg_bfinfo", 53).getBoolean("yrpg_isuse"), "no invoice names it");
        assertEquals("A", Store.find("yrpg_ebgt_reimbursement", 501).getString("billstatus"));
    }

    @Test
    void monthCloseMovesOnOnlyTheOrgWhoseBillsAllMeetTheRule() throws Exception {
        // out.bills keeps the bills in run order. The first org closes, the second is refused, and
        // the third is checked for its next period. Closing flags the closed org's account bills
        // 901 and 902, but not 905, which belongs to another team, and not 903, whose org was
        // refused.
        Outcome out = run("close-month.json");
        DynamicObject closed = out.bills.get(0);
        DynamicObject refused = out.bills.get(1);
        assertEquals(12L, closed.getDynamicObject("yrpg_nowperiod").getPkValue());
        assertEquals("1", closed.getString("yrpg_closereason"));
        DynamicObject record = closed.getDynamicObjectCollection("yrpg_closeentryentity").get(0);
        assertEquals("1", record.getString("yrpg_closeresult"));
        assertEquals("华东公司结账单类型单据关账成功!", record.getString("yrpg_tooltips"));
        assertEquals(1L, record.getDynamicObject("yrpg_closeuser").getPkValue());
        assertTrue(record.getString("yrpg_newperiod").endsWith("关账操作为202612期间"));
        assertTrue(Store.find("yrpg_exp_accountbill", 901).getBoolean("yrpg_isclose"));
        assertTrue(Store.find("yrpg_exp_accountbill", 902).getBoolean("yrpg_isclose"));
        assertFalse(Store.find("yrpg_exp_accountbill", 903).getBoolean("yrpg_isclose"), "its org did not close");
        assertFalse(Store.find("yrpg_exp_accountbill", 905).getBoolean("yrpg_isclose"), "another team of the org");
        assertEquals(13L, out.bills.get(2).getDynamicObject("yrpg_nowperiod").getPkValue(), "the period after its own");

        // A refused close changes no period. The org stays on 11 and its record gets result 0 and
        // a tip saying some bills do not meet the close rule.
        assertEquals(11L, refused.getDynamicObject("yrpg_nowperiod").getPkValue());
        assertEquals("0", refused.getString("yrpg_closereason"));
        DynamicObject failed = refused.getDynamicObjectCollection("yrpg_closeentryentity").get(0);
        assertEquals("0", failed.getString("yrpg_closeresult"));
        assertEquals("华南公司结账单类型单据存在不符合关账条件的单据，请处理后再关账!", failed.getString("yrpg_tooltips"));
    }

    @Test
    void submitPassesBillsNotBeforeTheirOrgsClosedPeriod() throws Exception {
        // All three account bills pass, because none is dated before its org's closed period.
        run("common-submit.json");
        for (long id : new long[]{901, 902, 903}) {
            assertEquals("B", Store.find("yrpg_exp_accountbill", id).getString("billstatus"));
        }
    }

    @Test
    void submitRefusesABillBeforeItsOrgsClosedPeriod() throws Exception {
        Outcome out = run("common-submit-closed.json");
        // The only message is the refusal, which says the bill's period is earlier than the
        // current month-end close period; Store.SAVED stays empty.
        assertEquals(List.of("error: 单据期间小于月末关账当前期间，不允许提交！"), out.messages);
        assertTrue(Store.SAVED.isEmpty());
    }

    @Test
    void applicationAuditClosesFullyOutOfBudgetPlanLinesAndUpdatesItsRecords() throws Exception {
        Outcome out = run("application-audit.json");
        // sqlRows maps query text to rows. The first value in iteration order is taken as the plan
        // record lines, so the test depends on that query coming first.
        List<Map<String, Object>> lines = out.sqlRows.values().iterator().next();
        assertAmount("150", lines.get(0).get("fk_yrpg_amount"));
        assertNull(lines.get(0).get("fk_yrpg_lineclosestatus"));
        assertEquals("close", lines.get(1).get("fk_yrpg_lineclosestatus"));
        assertNull(lines.get(2).get("fk_yrpg_lineclosestatus"), "not all of it out of budget");
        // The records rows are looked up by their exact select text, so any change to that query's
        // wording breaks this lookup.
        assertAmount("80", out.sqlRows.get("select fid, fk_yrpg_bigintfield1, fk_yrpg_amountfield from tk_yrpg_ebgt_records_r").get(0).get("fk_yrpg_amountfield"));
        assertEquals("C", Store.find("yrpg_ebgt_records", 601).getString("billstatus"));
        assertEquals("C", Store.find("yrpg_ebgt_application", 302).getString("billstatus"));
    }

    @Test
    void writeOffSharesTheComplianceAmountByDemand() throws Exception {
        run("application-writeoff.json");
        DynamicObjectCollection auth = rows("yrpg_ebgt_application", 301, "yrpg_ebgt_authenticity");
        // Each pair holds the expected yrpg_ebgt_nowrittenof and yrpg_ebgt_realfinamount of one
        // authenticity row of bill 301, in row order.
        String[][] expected = {{"30", "40"}, {"60", "60"}, {"10", "15"}};
        for (int i = 0; i < 3; i++) {
            assertAmount(expected[i][0], auth.get(i).getBigDecimal("yrpg_ebgt_nowrittenof"));
            assertAmount(expected[i][1], auth.get(i).getBigDecimal("yrpg_ebgt_realfinamount"));
        }
        // signum() == 0 tests for zero at any scale, so every compliance row of 301 must end with
        // yrpg_ebgt_nowritten at zero.
        assertTrue(rows("yrpg_ebgt_application", 301, "yrpg_ebgt_compliance").stream().allMatch(r -> r.getBigDecimal("yrpg_ebgt_nowritten").signum() == 0));
        assertAmount("20", rows("yrpg_ebgt_application", 302, "yrpg_ebgt_authenticity").get(0).getBigDecimal("yrpg_ebgt_realfinamount"));
        DynamicObjectCollection thirds = rows("yrpg_ebgt_application", 303, "yrpg_ebgt_authenticity");
        // The sum check, reduced from zero, catches a lost or extra cent when an amount is spread
        // over three rows; the third row carries 33.34 rather than 33.33.
        assertAmount("33.34", thirds.get(2).getBigDecimal("yrpg_ebgt_nowrittenof"));
        assertAmount("100", thirds.stream().map(r -> r.getBigDecimal("yrpg_ebgt_realfinamount")).reduce(BigDecimal.ZERO, BigDecimal::add));
    }

    @Test
    void collectAddsNewRowsToTheApplyBillsAndAddsAmountsToKnownRows() throws Exception {
        Outcome out = run("collect.json");
        assertEquals(2, rows("yrpg_ebgt_reimbursement", 401, "yrpg_ebgt_compliance").size(), "one new row for R2");
        // Bill 401 had one compliance row before the run, so the row added for R2 takes seq 2 and
        // carries element 71 with its amounts.
        DynamicObject added = rows("yrpg_ebgt_reimbursement", 401, "yrpg_ebgt_compliance").get(1);
        assertEquals("R2", added.getString("yrpg_ebgt_rowscbillno"));
        assertEquals(2, added.getInt("seq"));
        assertEquals(71L, added.getDynamicObject("yrpg_ebgt_compcostelem").getPkValue());
        assertAmount("8", added.getBigDecimal("yrpg_ebgt_compexpamount"));
        assertAmount("7", added.getBigDecimal("yrpg_ebgt_compfinamount"));
        assertAmount("7", added.getBigDecimal("yrpg_ebgt_nowritten"));
        // Bill 402's second row, from R4, has nothing left in yrpg_ebgt_nowritten.
        DynamicObject upstream = rows("yrpg_ebgt_reimbursement", 402, "yrpg_ebgt_compliance").get(1);
        assertEquals("R4", upstream.getString("yrpg_ebgt_rowscbillno"));
        assertAmount("0", upstream.getBigDecimal("yrpg_ebgt_nowritten"));
        // List.copyOf keeps the map's iteration order, so sql.get(0) and sql.get(1) are the first
        // and second recorded queries, each a list of row maps.
        List<List<Map<String, Object>>> sql = List.copyOf(out.sqlRows.values());
        assertAmount("15", sql.get(0).get(0).get("fk_yrpg_ebgt_compfina"));
        assertAmount("15", sql.get(0).get(0).get("fk_yrpg_ebgt_nowritten"));
        assertAmount("24", sql.get(0).get(1).get("fk_yrpg_ebgt_compfina"));
        assertAmount("104", sql.get(1).get(0).get("fk_yrpg_ebgt_realfina"));
        assertAmount("4", sql.get(1).get(0).get("fk_yrpg_ebgt_nowrittenof"));
        assertAmount("59", sql.get(1).get(1).get("fk_yrpg_ebgt_realfina"));
        assertAmount("9", sql.get(1).get(1).get("fk_yrpg_ebgt_nowrittenof"));
    }

    @Test
    void applicationSavePassesMatchingPlanSumsAndUnlinkedBills() throws Exception {
        Outcome out = run("expapp-save.json");
        // The message is compared whole, including the double space before the list and the ids in
        // order.
        assertEquals("operation save: success  [] ids [301, 302]", out.messages.get(0));
        // Store.SAVED must hold exactly these two entries, in this order.
        assertEquals(List.of("yrpg_ebgt_application 301", "yrpg_ebgt_application 302"), Store.SAVED);
    }

    @Test
    void applicationSaveRefusesPlanSumsThatDiffer() throws Exception {
        Outcome out = run("expapp-save-refused.json");
        // The refusal says that, for the same expense element and period, the authenticity rows'
        // sum and the plan link's sum differ. Nothing is saved.
        assertEquals(List.of("error: 真实性分录与计划关联相同费用要素、期间的汇总金额不相同，请检查"), out.messages);
        assertTrue(Store.SAVED.isEmpty());
    }

    @Test
    void fywbApplicationSavePassesRowsThatThePlanLinkCovers() throws Exception {
        Outcome out = run("fywb-save.json");
        assertEquals("operation save: success  [] ids [301, 302]", out.messages.get(0));
        assertEquals(2, Store.SAVED.size());
        // Reruns the same scenario after removing yrpg_ebgt_hperiod from the second
        // yrpg_plan_mxassociation row of the object bill(s, 0) returns. Without its period, that
        // plan row no longer matches any business row by element, subject and period.
        Outcome noPeriod = ReimbursementOperationJobsTest.runWith("fywb-save.json", s -> ReimbursementOperationJobsTest.bill(s, 0)
                .getJSONArray("yrpg_plan_mxassociation").getJSONObject(1).remove("yrpg_ebgt_hperiod"));
        assertEquals(List.of("error: 计划关联分录存在业务分录不存在的费用要素+业务科目+期间"), noPeriod.messages, "a plan row without period");
    }

    @Test
    void fywbApplicationSaveRefusesAHospitalRowWithoutPlan() throws Exception {
        Outcome out = run("fywb-save-refused.json");
        assertEquals(List.of("error: 销售队伍为医院必须关联计划"), out.messages);
        assertTrue(Store.SAVED.isEmpty());
    }

    @Test
    void planSaveTakesABillWhoseMonthIsNotYetFull() throws Exception {
        Outcome out = run("plan-save.json");
        // The existing plan 201 is saved first, then the new plan that received id 1000001.
        assertEquals(List.of("yrpg_ebgt_expenseplan 201", "yrpg_ebgt_expenseplan 1000001"), Store.SAVED);
        DynamicObject created = Store.find("yrpg_ebgt_expenseplan", 1000001);
        assertEquals("JH-NEW", created.getString("billno"));
        assertEquals("A", created.getString("billstatus"));
        assertEquals(2, created.getDynamicObjectCollection("entryentity").size());
        // out.bills holds the new plan second, under the same id the store gave it.
        assertEquals(1000001L, out.bills.get(1).getPkValue());
    }

    @Test
    void planSaveRefusesANewBillInAFullMonth() throws Exception {
        Outcome out = run("plan-save-refused.json");
        // The refusal says one plan bill may be entered only twice a month, and nothing is saved.
        assertEquals(List.of("error: 一张计划单一个月只能录入2次"), out.messages);
        assertTrue(Store.SAVED.isEmpty());
    }

    @Test
    void planAuditWritesPlanAmountsToItsRecordLinesAndAuditsTheRecord() throws Exception {
        Outcome out = run("plan-audit.json");
        // Again takes the first query's rows from sqlRows; the expected amounts belong to the
        // record lines in row order.
        List<Map<String, Object>> lines = out.sqlRows.values().iterator().next();
        assertAmount("120", lines.get(0).get("fk_yrpg_amount"));
        assertAmount("80", lines.get(1).get("fk_yrpg_amount"));
        assertAmount("5", lines.get(2).get("fk_yrpg_amount"));
        assertEquals("C", Store.find("yrpg_ebgt_records", 602).getString("billstatus"));
        assertEquals("A", Store.find("yrpg_ebgt_records", 603).getString("billstatus"), "an application's record");
    }

    @Test
    void adjustAuditAppendsTheUnlinkedRowsToTheSourcePlan() throws Exception {
        run("plan-adjust.json");
        DynamicObjectCollection plan = rows("yrpg_ebgt_expenseplan", 201, "entryentity");
        // Plan 201 ends with four rows. The first appended row takes seq 3, after the plan's
        // existing rows, and carries expense 73, person 1, periods 11 and 12, and 40 in both plan
        // amount fields.
        assertEquals(4, plan.size());
        DynamicObject added = plan.get(2);
        assertEquals(3, added.getInt("seq"));
        assertEquals(73L, added.getDynamicObject("yrpg_ebgt_expense").getPkValue());
        assertEquals(1L, added.getDynamicObject("yrpg_ebgt_person").getPkValue());
        assertEquals(11L, added.getDynamicObject("yrpg_ebgt_hperiod").getPkValue());
        assertEquals(12L, added.getDynamicObject("yrpg_ebgt_sxeriod").getPkValue());
        assertAmount("40", added.getBigDecimal("yrpg_ebgt_planamount"));
        assertAmount("40", added.getBigDecimal("yrpg_ebgt_jhplanamount"));
        assertEquals("A", added.getString("yrpg_billstatusfield"));
        assertAmount("25", plan.get(3).getBigDecimal("yrpg_ebgt_planamount"));
        // Plan 202 gets its own appended row, so each unlinked row goes back to the plan it came
        // from.
        DynamicObjectCollection other = rows("yrpg_ebgt_expenseplan", 202, "entryentity");
        assertEquals(2, other.size());
        assertAmount("15", other.get(1).getBigDecimal("yrpg_ebgt_planamount"));
    }

    @Test
    void adjustAuditAddsTheAdjustedAmountsToThePlanRecordLines() throws Exception {
        Outcome out = run("plan-adjust-records.json");
        // The three amounts are the record lines after the adjusted amounts are added, in row
        // order.
        List<Map<String, Object>> lines = out.sqlRows.values().iterator().next();
        assertAmount("110", lines.get(0).get("fk_yrpg_amount"));
        assertAmount("60", lines.get(1).get("fk_yrpg_amount"));
        assertAmount("37", lines.get(2).get("fk_yrpg_amount"));
    }

    @Test
    void loanSubmitRefusesABillOverBudgetOrWithUnbalancedPlans() throws Exception {
        // Loan 101 passes; 102 and 103 stay at A.
        Outcome out = run("loan-submit.json");
        assertEquals("B", Store.find("yrpg_ebgt_loanbill", 101).getString("billstatus"));
        assertEquals("A", Store.find("yrpg_ebgt_loanbill", 102).getString("billstatus"));
        // In order, the messages report: a lent amount above the balance, a loan row whose
        // repayment plans total 600 against 700 borrowed, a missing balance row, a header amount
        // of 1000 against plans totalling 900, and a second expense element above its balance.
        // subList(0, 5) throws if fewer than five messages arrive.
        assertEquals(List.of(
                "validation: 借出方组织：华东公司,借出方费用要素：会议费,借出方销售队伍:基层公立,期间:202611,借出金额大于余额不允许提交！",
                "validation: 借款明细第1行还款计划：预计还款金额合计为：600,与借款明细的借入款金额：700,不相等，不允许提交！",
                "validation: 借出方组织：华南公司,借出方费用要素：会议费,借出方销售队伍:基层公立,期间:202611,未找到余额数据不允许提交！",
                "validation: 还款计划：预计还款金额合计为：900,与单据头借款金额：1000,不相等，不允许提交！",
                "validation: 借出方组织：华东公司,借出方费用要素：差旅费,借出方销售队伍:基层公立,期间:202611,借出金额大于余额不允许提交！"),
                out.messages.subList(0, 5), "no budget row of a positive balance; a row without a sales team is not checked");
        assertEquals("A", Store.find("yrpg_ebgt_loanbill", 103).getString("billstatus"));
    }

    @Test
    void repaySubmitRefusesBillsWithoutOrOverTheirBudgetBalance() throws Exception {
        Outcome out = run("repay-submit.json");
        assertEquals("B", Store.find("yrpg_ebgt_repaybill", 151).getString("billstatus"), "a row without a sales team is not checked");
        assertEquals("A", Store.find("yrpg_ebgt_repaybill", 152).getString("billstatus"));
        assertEquals("A", Store.find("yrpg_ebgt_repaybill", 153).getString("billstatus"));
        // The two refusals report a missing balance row for one org and a repayment above the
        // balance for another. Both texts are compared exactly.
        assertEquals(List.of(
                "validation: 还款组织：华南公司,还款费用要素：会议费,还款销售队伍:基层公立,期间:202611,未找到余额数据不允许提交！",
                "validation: 还款组织：华东公司,还款费用要素：会议费,还款销售队伍:基层公立期间：202611,还款金额大于余额不允许提交！"), out.messages.subList(0, 2));
    }

    /** The adjustment bill pushed from a bill: the source rows, then their negated copies, with the current-account entity of a D pushset. */
    static void assertMirroredAdjustment(long adjId, String srcField, long srcId, long[] rowIds, String[] amounts, boolean[] withEntity) {
        // Finds the adjustment bill by id and checks that it points back at the source bill
        // through srcField.
        DynamicObject adj = Store.find("bgm_adjpstbill", adjId);
        assertEquals(srcId, adj.getLong(srcField));
        DynamicObjectCollection detail = adj.getDynamicObjectCollection("adjdetailentity");
        int n = rowIds.length;
        // There are exactly two rows per source row: first the n copies, then the n negated
        // mirrors. For example, with rowIds {1011, 1012} and amounts 300 and 200, rows 0 and 1
        // carry 300 and 200, and rows 2 and 3 carry -300 and -200 with seq 3 and 4.
        assertEquals(2 * n, detail.size());
        for (int i = 0; i < n; i++) {
            DynamicObject row = detail.get(i);
            DynamicObject mirror = detail.get(n + i);
            assertEquals(rowIds[i], row.getLong("yrpg_srcentryid"));
            assertAmount(amounts[i], row.getBigDecimal("adjustdata"));
            // Source copies never carry the current-account entity; only a mirror may.
            assertNull(row.getDynamicObject("entity"));
            assertEquals(rowIds[i], mirror.getLong("yrpg_srcentryid"));
            assertEquals(n + i + 1, mirror.getInt("seq"));
            // The negated value is built by putting "-" in front of the string, so the amounts
            // passed in must be unsigned: "-150" would become "--150" and fail to parse.
            assertAmount("-" + amounts[i], mirror.getBigDecimal("adjustdata"));
            assertAmount("-" + amounts[i], mirror.getBigDecimal("finaldata"));
            // Compares Long 91 or null with the mirror's entity key, calling getPkValue only when
            // an entity is present. The key must be a Long to equal Long.valueOf(91L).
            assertEquals(withEntity[i] ? Long.valueOf(91L) : null, mirror.getDynamicObject("entity") == null ? null : mirror.getDynamicObject("entity").getPkValue());
        }
    }

    @Test
    void loanPushBuildsOneMirroredAdjustmentPerLoan() throws Exception {
        Outcome out = run("loan-push-adjust.json");
        // Loan 101's two rows give a mirror with entity 91 only for the first row, and loan 102's
        // single row gets entity 91. The adjustments take the first two new ids, in loan order.
        assertMirroredAdjustment(1000001, "yrpg_srcloanid", 101, new long[]{1011, 1012}, new String[]{"300", "200"}, new boolean[]{true, false});
        assertMirroredAdjustment(1000002, "yrpg_srcloanid", 102, new long[]{1021}, new String[]{"150"}, new boolean[]{true});
        // The success message reports a successful push for both loans.
        assertEquals("operation loanpushad: success 已成功推送 [] ids [101, 102]", out.messages.get(0));
    }

    @Test
    void loanAuditRunsTheLoansAdjustmentPush() throws Exception {
        // When the audit finishes, loan 101 is at C and both adjustments already exist, so the
        // push runs as part of the audit.
        Outcome out = run("loan-audit.json");
        assertEquals("C", Store.find("yrpg_ebgt_loanbill", 101).getString("billstatus"));
        assertEquals(101L, Store.find("bgm_adjpstbill", 1000001).getLong("yrpg_srcloanid"));
        assertEquals(102L, Store.find("bgm_adjpstbill", 1000002).getLong("yrpg_srcloanid"));
        // The message reports that the BOTP call succeeded after the audit.
        assertEquals("operation audit: success 审核后成功调用BOTP！ [] ids [101, 102]", out.messages.get(0));
    }

    @Test
    void repayPushBuildsOneMirroredAdjustmentPerRepayment() throws Exception {
        run("repay-push-adjust.json");
        // The push has the same shape as the loan push: repayment 151 has two rows, and only the
        // first gets an entity on its mirror.
        assertMirroredAdjustment(1000001, "yrpg_srcrepayid", 151, new long[]{1511, 1512}, new String[]{"120", "80"}, new boolean[]{true, false});
        assertMirroredAdjustment(1000002, "yrpg_srcrepayid", 152, new long[]{1521}, new String[]{"60"}, new boolean[]{true});
    }

    @Test
    void repayAuditRunsTheRepaymentsAdjustmentPush() throws Exception {
        Outcome out = run("repay-audit.json");
        assertEquals("C", Store.find("yrpg_ebgt_repaybill", 152).getString("billstatus"));
        assertEquals(151L, Store.find("bgm_adjpstbill", 1000001).getLong("yrpg_srcrepayid"));
        assertEquals(152L, Store.find("bgm_adjpstbill", 1000002).getLong("yrpg_srcrepayid"));
        assertEquals("operation audit: success 审核后成功调用BOTP！ [] ids [151, 152]", out.messages.get(0));
    }

    @Test
    void repayUnauditReopensTheRepaidPlanRowAndItsLoan() throws Exception {
        // After the unaudit, loans 101 and 102 are back at C, repayment 151 is at A, and loan 103,
        // which no repayment names, keeps D.
        run("repay-unaudit.json");
        DynamicObject loan = Store.find("yrpg_ebgt_loanbill", 101);
        assertEquals("C", loan.getString("billstatus"));
        DynamicObjectCollection loanRows = loan.getDynamicObjectCollection("yrpg_entryloan");
        assertEquals("B", loanRows.get(0).getDynamicObjectCollection("yrpg_subentryentity1").get(0).getString("yrpg_entry2_status"));
        assertEquals("A", loanRows.get(0).getDynamicObjectCollection("yrpg_subentryentity1").get(1).getString("yrpg_entry2_status"), "a second repayment of the loan in the batch");
        assertEquals("A", loanRows.get(1).getDynamicObjectCollection("yrpg_subentryentity1").get(0).getString("yrpg_entry2_status"));
        assertEquals("C", Store.find("yrpg_ebgt_loanbill", 102).getString("billstatus"));
        assertEquals("D", Store.find("yrpg_ebgt_loanbill", 103).getString("billstatus"), "no repayment of it");
        assertEquals("A", Store.find("yrpg_ebgt_repaybill", 151).getString("billstatus"));
    }

    @Test
    void loanPushKeepsOnlyOpenRepaymentsOfTheCurrentPeriod() throws Exception {
        // Of the four repayments created during the run, 1000002 and 1000003 are deleted in that
        // order, while 1000001 and 1000004 are kept.
        run("loan-push-repay.json");
        assertEquals(List.of("yrpg_ebgt_repaybill 1000002", "yrpg_ebgt_repaybill 1000003"), Store.DELETED);
        DynamicObject kept = Store.find("yrpg_ebgt_repaybill", 1000001);
        assertAmount("1000", kept.getBigDecimal("yrpg_repay_amount"));
        assertEquals(13L, kept.getDynamicObject("yrpg_period").getPkValue());
        assertAmount("300", Store.find("yrpg_ebgt_repaybill", 1000004).getBigDecimal("yrpg_repay_amount"));
    }
}
