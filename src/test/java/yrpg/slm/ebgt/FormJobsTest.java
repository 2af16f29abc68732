package yrpg.slm.ebgt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import host.Runner;
import host.Runner.Outcome;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.JobClient;

/**
 * The PC form, bill and list plug-ins of plugin/form, each run from its scenario through the host stand-in's runner.
 */
class FormJobsTest {

    /**
     * Appends ".json", so scenarios are named here without the extension.
     */
    static Outcome run(String scenario) throws Exception {
        return Runner.run(Path.of("src/test/resources/scenarios", scenario + ".json"));
    }

    /**
     * Returns the entry rows of the first bill in the outcome.
     */
    static DynamicObjectCollection rows(Outcome out, String entry) {
        return out.bills.get(0).getDynamicObjectCollection(entry);
    }

    static long id(DynamicObject row, String field) {
        // Assumes the reference is set, since a null one throws a NullPointerException. Any Number
        // key is read as a long.
        return ((Number) row.getDynamicObject(field).getPkValue()).longValue();
    }

    /**
     * Amounts are checked with compareTo against these, because BigDecimal.equals would fail on
     * "100" against "100.00".
     */
    static BigDecimal dec(String v) {
        return new BigDecimal(v);
    }

    @Test
    void applicationPlanSumsFollowDeletedRowsAndChangedAmounts() throws Exception {
        DynamicObjectCollection mx = rows(run("application-connect"), "yrpg_plan_mxassociation");
        assertEquals(0, dec("100").compareTo(mx.get(0).getBigDecimal("yrpg_apport_amount")), "P1 without the deleted row");
        assertEquals(0, dec("90").compareTo(mx.get(0).getBigDecimal("yrpg_apport_samount")));
        assertEquals(0, dec("25").compareTo(mx.get(1).getBigDecimal("yrpg_apport_samount")), "P2 after its amount changed");
    }

    @Test
    void businessDirectionFillsTheMrOfficeOfTheFullTimeDepartment() throws Exception {
        assertEquals(31L, id(run("application-office").bills.get(0), "yrpg_ebgt_dtoffice"));
    }

    @Test
    void closingApplicationRowsPushesOneFlowPerSelectedRow() throws Exception {
        run("application-push");
        Set<Long> src = Store.all("yrpg_ebgt_flow").stream().map(f -> f.getLong("yrpg_srcentryid")).collect(Collectors.toSet());
        // Only rows 11 and 13 were selected, so the flows trace back to exactly those two source
        // rows.
        assertEquals(Set.of(11L, 13L), src);
    }

    @Test
    void applicationPeriodListStartsAtTheOpenPeriodAndNeedsADepartment() throws Exception {
        Outcome out = run("application-period");
        assertEquals(903L, id(out.bills.get(0), "yrpg_ebgt_saleteam"), "the applier's sales department 0201 gives team 03");
        assertTrue(out.messages.contains("F7 yrpg_ebgt_busiperiod: cancelled"));
        // Period 11 is refused as outside the list, and the row ends on period 13.
        assertTrue(out.messages.contains("F7 yrpg_ebgt_busiperiod: 11 is not in the list"));
        assertEquals(13L, id(rows(out, "yrpg_ebgt_authenticity").get(0), "yrpg_ebgt_busiperiod"));
        // Without a sales team the tip comes first, then the list is cancelled.
        assertEquals(List.of("showTipNotification: 请先填写销售组织", "F7 yrpg_ebgt_busiperiod: cancelled"),
                run("application-period-noteam").messages, "department 0301 maps to no sales team");
    }

    @Test
    void applicationTrackdownListsTheReimbursementsOfTheSelectedApplications() throws Exception {
        // The second message carries the ids of the listed reimbursements.
        assertTrue(run("application-trackdown").messages.get(1).endsWith("rows [501, 502]"));
    }

    @Test
    void closingPlanRowsPushesOneFlowPerSelectedRow() throws Exception {
        run("plan-push");
        Map<Long, BigDecimal> amounts = Store.all("yrpg_ebgt_flow").stream()
                .collect(Collectors.toMap(f -> f.getLong("yrpg_srcentryid"), f -> f.getBigDecimal("yrpg_amount")));
        // One flow per closed plan row, keyed by source row: 600 from row 22 and 400 from row 23.
        assertEquals(Map.of(22L, dec("600"), 23L, dec("400")), amounts);
    }

    @Test
    void planPeriodGivesTheValidPeriodAfterTheGapOnlyWithCompanyAndTeam() throws Exception {
        Outcome out = run("plan-period");
        assertNull(out.bills.get(0).getDynamicObject("yrpg_invalid_period"), "no company and team yet");
        assertEquals(21L, id(rows(out, "entryentity").get(1), "yrpg_ebgt_sxeriod"), "2024-11 + 2 + 1, of type YXQJ, not adjusting");
        assertTrue(out.messages.contains("F7 yrpg_ebgt_hperiod: cancelled"));
    }

    @Test
    void newPlanTakesTeamAndOfficeAndHidesTheTeamsExcludedExpenses() throws Exception {
        Outcome out = run("plan-new");
        assertEquals(904L, id(out.bills.get(0), "yrpg_ebgt_saleteam"));
        assertEquals(31L, id(out.bills.get(0), "yrpg_ebgt_dtoffice"));
        assertTrue(out.messages.contains("F7 yrpg_ebgt_expense tree [number not in [FY01]]"));
    }

    @Test
    void planTrackdownListsTheReimbursementsOfTheSelectedPlans() throws Exception {
        List<String> messages = run("plan-trackdown").messages;
        assertEquals(2, messages.size(), "another item shows nothing");
        assertTrue(messages.get(1).endsWith("rows [501, 503]"));
    }

    @Test
    void feeElementTakesTheRateOfTheAuditedBudgetLocationOnceThereIsAnOrg() throws Exception {
        Outcome out = run("budget-decompose");
        // The first message is the missing-org error; rates are filled only once an org is set.
        assertEquals("showErrorNotification: 请先填写创建组织！", out.messages.get(0));
        DynamicObjectCollection rows = rows(out, "entryentity");
        // Row 1 takes 0.3 and row 2 takes 0.5, each from its audited budget location.
        assertEquals(0, dec("0.3").compareTo(rows.get(0).getBigDecimal("yrpg_ebgt_fee_radio")));
        assertEquals(0, dec("0.5").compareTo(rows.get(1).getBigDecimal("yrpg_ebgt_fee_radio")));
        assertEquals(801L, id(rows.get(0), "yrpg_ebgt_feeele2_num"), "without a sales team only the edited row 1 is cleared");
        assertNull(rows.get(1).getDynamicObject("yrpg_ebgt_feeele2_num"));
    }

    @Test
    void feeElementListShowsOnlyTheTeamsElements() throws Exception {
        Outcome out = run("budgetlocation-f7");
        assertTrue(out.messages.contains("F7 yrpg_ebgt_feeele2_num: cancelled"));
        // The team's list holds only FY01 and FY03, so row 1's FY02 ends up cleared.
        assertTrue(out.messages.contains("F7 yrpg_ebgt_feeele2_num lists [FY01, FY03]"));
        assertNull(rows(out, "yrpg_entry").get(0).getDynamicObject("yrpg_ebgt_feeele2_num"), "FY02 is another team's");
        assertEquals(803L, id(rows(out, "yrpg_entry").get(1), "yrpg_ebgt_feeele2_num"));
    }

    @Test
    void matchRuleNeedsASourceBillAndTakesTheReturnedCondition() throws Exception {
        Outcome out = run("control-config");
        assertEquals("showTipNotification: 请先确定源单单据！", out.messages.get(0));
        // The condition form opens modally with callback yrpg_match_rule and the source entity
        // number as a parameter.
        assertTrue(out.messages.get(1).startsWith("showForm: yrpg_botp_condition_cal Modal callback yrpg_match_rule"));
        assertTrue(out.messages.get(1).contains("entitynumber=yrpg_ebgt_printusers"));
        DynamicObjectCollection rows = rows(out, "yrpg_caculateconfentry");
        assertEquals(1, rows.size(), "a new source bill starts the rules again");
        // Both the displayed rule and its stored expression come from what the condition form
        // returned.
        assertEquals("单据状态 等于 已审核", rows.get(0).getString("yrpg_match_rule"));
        assertTrue(rows.get(0).getString("yrpg_matchrule_json_tag").contains("billstatus = 'C'"));
    }

    @Test
    void controlFieldIsTheChosenFieldPathOfTheSourceBill() throws Exception {
        Outcome out = run("plan-control");
        assertEquals("showTipNotification: 请先选择源单！", out.messages.get(0));
        DynamicObjectCollection rows = rows(out, "entryentity");
        assertEquals(1, rows.size());
        // The stored path omits the entity key, while the display name prefixes it with
        // yrpg_ebgt_printusers.
        assertEquals("entryentity.yrpg_user.number", rows.get(0).getString("yrpg_filed"));
        assertEquals("yrpg_ebgt_printusers.entryentity.yrpg_user.number", rows.get(0).getString("yrpg_filedname"));
    }

    @Test
    void reimbursementDoesNotOpenFromTheLinkTracker() throws Exception {
        Outcome out = run("reim-lookup");
        assertEquals(List.of("error: form not opened: 没有上游单据"), out.messages);
        assertEquals("", out.bills.get(0).getString("yrpg_xystate"), "nothing happens on a form that did not open");
    }

    @Test
    void reimbursementListDoesNotOpenFromTheLinkTracker() throws Exception {
        assertEquals(List.of("error: form not opened: 未找到上、下游单据"), run("reim-lookup-list").messages);
    }

    @Test
    void printingAnUnpaidBillIsRefusedToOtherThanPrintUsers() throws Exception {
        List<String> messages = run("reim-print").messages;
        assertEquals(List.of("showErrorNotification: 下游报销单状态不为已审核或者已付款，不允许打印。",
                "operation printpreview: cancelled 下游报销单状态不为已审核或者已付款，不允许打印。"), messages.subList(0, 2));
        assertTrue(messages.get(2).startsWith("invokeOperation printpreview: success"), "printed once paid");
    }

    @Test
    void printUsersPrintUnpaidListBillsOnlyWithTheReservedFeeElements() throws Exception {
        List<String> messages = run("reim-print-list").messages;
        assertTrue(messages.get(0).startsWith("invokeOperation printpreview: success"), "501 (FY020120) and 503 (team 03, no process) print");
        // Bills 501 and 503 go out together in one preview call.
        assertTrue(messages.get(0).endsWith("ids [501, 503]"));
        assertEquals(3, messages.size(), "502 does not print");
        // The third message cancels bill 502, which lacks the reserved fee element.
        assertEquals("operation printpreview: cancelled 业务分录的费用要素不包含运营费1，不允许打印未审核和未付款的单据。", messages.get(2));
    }

    @Test
    void serialNumbersOfInvoiceRowsAreJoinedOnTheBill() throws Exception {
        // Each serial number is followed by a comma, the last one included.
        assertEquals("LC-01,LC-03,", run("reim-serialno").bills.get(0).getString("yrpg_serialno"));
        assertEquals("LC-09,", run("reim-serialno-change").bills.get(0).getString("yrpg_serialno"), "LC-01 changed to LC-09, LC-02 cleared");
    }

    @Test
    void teamOneHidesClientFieldsOnEveryCard() throws Exception {
        List<String> messages = run("reim-mob-hide").messages;
        // Three messages per card: two cards give 6 and three cards give 9.
        assertEquals(6 + 9, messages.size(), "two cards when created, three after a card is added");
        // Message 14, the last of the 15, hides the client field on the added third card at
        // entryentity[2].
        assertEquals("setChildVisible entryentity[2] false: [yrpg_clientdw]", messages.get(14));
    }

    @Test
    void teamThreeCannotSaveACardWithoutClient() throws Exception {
        assertEquals(List.of("error: 请维护终端客户或者其他客户"), run("reim-mob-save").messages);
    }

    @Test
    void costDepartmentsAreThoseUnderTheCostCompany() throws Exception {
        Outcome out = run("reim-costdep");
        // Only the three listed numbers are offered; 201 is refused, and row 2 ends on department
        // 102.
        assertTrue(out.messages.contains("F7 yrpg_ebgt_reentrycostdep lists [C100, D101, D102]"));
        assertTrue(out.messages.contains("F7 yrpg_ebgt_reentrycostdep: 201 is not in the list"));
        assertEquals(102L, id(rows(out, "yrpg_ebgt_authenticity").get(1), "yrpg_ebgt_reentrycostdep"));
    }

    @Test
    void repaymentFormOpensWithTheTextAndReturnsTheUser() throws Exception {
        Outcome out = run("open-repay");
        // The bill text goes in as parameter "text", and the callback yrpg_actionid brings back
        // user 9.
        assertEquals(List.of("showForm: yrpg_ebgt_repaybill Modal callback yrpg_actionid {text=JK-001 还款}"), out.messages);
        assertEquals(9L, id(out.bills.get(0), "kdec_userfield"));
    }

    @Test
    void budgetSumButtonOpensThePushForm() throws Exception {
        assertEquals(List.of("showForm: yrpg_ebgt_salepush Modal {}"), run("settle-push").messages);
    }

    @Test
    void pushSumDispatchesOneJobPerOrgAndTeamOnceAllIsChosen() throws Exception {
        // DISPATCHED is static and outlives other tests, so it is emptied before this run.
        JobClient.DISPATCHED.clear();
        Outcome out = run("salepush");
        // Two tips, for the missing period and the missing list type, come before the form closes.
        assertEquals(List.of("showTipNotification: 请选择期间", "showTipNotification: 请选择业务清单类型", "close"), out.messages);
        Set<String> jobs = JobClient.DISPATCHED.stream().map(j -> ((JobInfo) j[0]).getParams())
                .map(p -> p.get("org") + "/" + p.get("saleteamid") + "/" + p.get("period")).collect(Collectors.toSet());
        // Two orgs times two teams for period 11 gives four jobs, one for each pair.
        assertEquals(Set.of("MR001/3/11", "MR001/4/11", "MR002/3/11", "MR002/4/11"), jobs);
    }

    @Test
    void flowRowsFollowTheInvoicesAndTheSelectedRows() throws Exception {
        Outcome out = run("swk-flow");
        assertEquals("selectRows yrpg_bfinfoentity11: [1, 2]", out.messages.get(0), "invoice 602's flows");
        assertEquals("selectRows yrpg_bfinfoentity11: [1, 2]", out.messages.get(1), "row 12 is tied to invoice 602");
        // Only one invoice row is left, and the flow rows follow it.
        assertEquals(1, rows(out, "invoiceentry").size());
        Set<Long> flows = rows(out, "yrpg_bfinfoentity11").stream().map(r -> id(r, "yrpg_flowid")).collect(Collectors.toSet());
        assertEquals(Set.of(91L, 94L), flows, "the flows of the invoice left");
    }

    @Test
    void applicationSumsFollowChangedAndDeletedRows() throws Exception {
        DynamicObjectCollection mx = rows(run("expense-connect"), "yrpg_mxnoasso_report");
        assertEquals(0, dec("120").compareTo(mx.get(0).getBigDecimal("yrpg_wbapport_wbamoun")));
        assertEquals(0, dec("90").compareTo(mx.get(0).getBigDecimal("yrpg_wbapport_amoun")));
        assertEquals(0, dec("30").compareTo(mx.get(1).getBigDecimal("yrpg_wbapport_wbamoun")));
        assertEquals(0, dec("25").compareTo(mx.get(1).getBigDecimal("yrpg_wbapport_amoun")));
    }

    @Test
    void invoicesLinkOnlyToRowsOfOneCourseAndUnbindOrDeletionDropsTheLinks() throws Exception {
        Outcome out = run("expense-link-invoice");
        // The third message refuses linking one invoice to rows of two different courses.
        assertEquals("showTipNotification: 同一张发票不可关联不同业务科目", out.messages.get(2));
        // row 11 linked to INV-1 and INV-2; row 13 unbound; both linked to INV-2 and INV-3; row 11 unbound and deleted; INV-2 deleted
        DynamicObjectCollection rows = rows(out, "yrpg_ebgt_authenticity");
        // Row 11 was deleted, leaving rows 12 and 13 in that order.
        assertEquals(List.of(12L, 13L), rows.stream().map(r -> r.getLong("id")).collect(Collectors.toList()));
        assertEquals("", rows.get(0).getString("yrpg_ebgt_invoiceno"), "refused: two courses");
        assertEquals("INV-3", rows.get(1).getString("yrpg_ebgt_invoiceno"), "neither row 11's INV-1 nor the deleted INV-2");
        Set<String> links = rows(out, "yrpg_realaffiliations").stream()
                .map(r -> r.getLong("yrpg_exryid") + "-" + r.getLong("yrpg_invoid")).collect(Collectors.toSet());
        // Links read as row-invoice; only row 13 linked to invoice 603 remains.
        assertEquals(Set.of("13-603"), links);
    }

    @Test
    void reimbursementRowSelectsItsInvoicesAndKeepsBoundInvoicesFromDeletion() throws Exception {
        // The same scenario feeds the next two tests, which read its later messages.
        List<String> messages = run("reim-invoices").messages;
        assertEquals("setComboItems payertype: [er_payeer]", messages.get(0), "an expense reimbursement pays persons only");
        assertEquals("selectRows invoiceentry: [1]", messages.get(1), "row 11 is tied to invoice 602");
        assertEquals("showTipNotification: 请先解绑后再删除发票", messages.get(2));
    }

    @Test
    void invoiceListTakesTheBillAsItsTypeWithoutAnExtensionService() throws Exception {
        String shown = run("reim-invoices").messages.get(3);
        // With no extension service, the bill's own entity is sent as billType.
        assertTrue(shown.startsWith("showForm: rim_view_invoice NewWindow"));
        assertTrue(shown.contains("billType=yrpg_ebgt_reimbursement"), shown);
        assertTrue(shown.contains("serialNos=[S-1]"));
    }

    @Test
    void invoiceNumberLinkShowsTheEditedInvoicesAndAClearedBillTypeOffersAllPayees() throws Exception {
        List<String> messages = run("reim-invoices").messages;
        assertTrue(messages.get(4).endsWith("serialNos=[S-3]}"), "invoice 602's serial number as edited, not as saved");
        // Clearing the bill type offers all four payee kinds.
        assertEquals("setComboItems payertype: [bd_customer, bd_supplier, bos_org, er_payeer]", messages.get(5));
    }

    @Test
    void payeeRowsTakeThePersonsDefaultAccountUntilAnotherNameIsTyped() throws Exception {
        DynamicObjectCollection rows = rows(run("expense-payee"), "yrpg_accountentry");
        assertEquals(301L, id(rows.get(0), "payer"), "the current user's default account");
        assertEquals("62229999", rows.get(0).getString("payeraccount"), "typed account without blanks");
        assertEquals(0, dec("880").compareTo(rows.get(1).getBigDecimal("accnotpayamount")));
        assertEquals("other", rows.get(1).getString("payertype"), "王五 is not the payee 李四");
        assertEquals("", rows.get(1).getString("payeraccount"), "李四's account no longer applies");
        assertNull(rows.get(1).getDynamicObject("payer"));
        assertNull(rows.get(1).getDynamicObject("payerbank"));
    }
}
