package yrpg.slm.ebgt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Runner.Outcome;
import host.Store;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * Convert, event, write-back, balance, workflow, report plug-ins and scheduled tasks, each run from its
 * scenario through the host stand-in's runner.
 */
class ServiceAndTaskJobsTest {

    static Outcome run(String scenario) throws Exception {
        // Scenario paths are relative to the working directory, so these tests must run from the
        // project root.
        return Runner.run(Path.of("src/test/resources/scenarios", scenario));
    }

    static String text(String entity, long id, String field) {
        return Store.find(entity, id).getString(field);
    }

    // ---- workflow plug-ins ----

    @Test
    void initPluginsWriteNoNextAuditorOnEveryBill() throws Exception {
        String[][] cases = {{"application", "yrpg_ebgt_application"}, {"expenseadjust", "yrpg_ebgt_expenseajust"},
                {"expenseplan", "yrpg_ebgt_expenseplan"}, {"reimbursement", "yrpg_ebgt_reimbursement"}};
        for (String[] c : cases) {
            run("wf-" + c[0] + "-init.json");
            assertEquals("无", text(c[1], 801, "yrpg_nextauditor"), c[0]);
            assertEquals("无", text(c[1], 802, "yrpg_nextauditor"), c[0]);
            // The count is checked against 2 on every pass, so this holds only if each run starts
            // with an empty save list rather than adding to the previous case's.
            assertEquals(2, Store.SAVED.size(), c[0]);
        }
    }

    @Test
    void workflowPluginsWriteTheApproversNamesOnlyWhenThereAreSome() throws Exception {
        String[][] cases = {{"expenseadjust", "yrpg_ebgt_expenseajust"}, {"expenseplan", "yrpg_ebgt_expenseplan"},
                {"reimbursement", "yrpg_ebgt_reimbursement"}};
        for (String[] c : cases) {
            run("wf-" + c[0] + ".json");
            assertEquals("王五,李四", text(c[1], 801, "yrpg_nextauditor"), c[0]);
            assertEquals("赵六", text(c[1], 802, "yrpg_nextauditor"), c[0]);
            // The save list must equal exactly bill 801, so any save of 802 fails here even if 802
            // ends up with the same text.
            assertEquals(List.of(c[1] + " 801"), Store.SAVED, c[0]);
        }
    }

    @Test
    void nextAuditorPluginClearsTheBillOfTheExecutionsOwnEntity() throws Exception {
        run("wf-nextauditor.json");
        assertEquals("李四", text("yrpg_ebgt_reimbursement", 801, "yrpg_nextauditor"));
        assertEquals("无", text("yrpg_ebgt_reimbursement", 802, "yrpg_nextauditor"));
    }

    // ---- event service plug-ins ----

    @Test
    void paymentEventWritesAmountsAndStateToTheReimbursementOfThePaidBill() throws Exception {
        run("event-paybill.json");
        DynamicObject publicOne = Store.find("yrpg_ebgt_reimbursement", 501);
        // BigDecimal.equals also compares scale, so 300 and 300.00 would differ; compareTo checks
        // only the value.
        assertEquals(0, new BigDecimal("300").compareTo(publicOne.getBigDecimal("yrpg_payedamount")));
        assertEquals("已付款", publicOne.getString("yrpg_xystate"));
        DynamicObject dailyOne = Store.find("yrpg_ebgt_reimbursement", 502);
        assertEquals(0, new BigDecimal("120").compareTo(dailyOne.getBigDecimal("yrpg_notpayamount")));
        assertEquals("等待付款", dailyOne.getString("yrpg_xystate"));
        assertEquals("已提交", text("yrpg_ebgt_reimbursement", 503, "yrpg_xystate"), "no payment names it");
        assertEquals(2, Store.SAVED.size());
    }

    @Test
    void auditEventsMarkTheLinkedApplicationsReimbursed() throws Exception {
        for (String name : new String[]{"public-audit", "reim-audit"}) {
            run("event-" + name + ".json");
            assertTrue(Store.find("yrpg_ebgt_application", 301).getBoolean("yrpg_ifreimclose"), name);
            assertTrue(Store.find("yrpg_ebgt_application", 302).getBoolean("yrpg_ifreimclose"), name);
            assertFalse(Store.find("yrpg_ebgt_application", 303).getBoolean("yrpg_ifreimclose"), name + ": its bill was not audited");
        }
    }

    @Test
    void unauditEventsRejectTheReimbursementAndRemoveItsDownstreamBills() throws Exception {
        String[][] cases = {{"public-unaudit", "er_publicreimbursebill"}, {"reim-unaudit", "er_dailyreimbursebill"}};
        for (String[] c : cases) {
            run("event-" + c[0] + ".json");
            DynamicObject reim = Store.find("yrpg_ebgt_reimbursement", 501);
            assertEquals("已驳回", reim.getString("yrpg_xystate"), c[0]);
            assertEquals("发票不全金额不符", reim.getString("yrpg_rejectreason"), c[0]);
            assertEquals("A", reim.getString("billstatus"), c[0]);
            // List equality also checks order: the source bill is deleted first, then the two
            // records.
            assertEquals(List.of(c[1] + " 401", "yrpg_ebgt_records 601", "yrpg_ebgt_records 602"), Store.DELETED, c[0]);
            assertEquals("C", text("yrpg_ebgt_reimbursement", 502, "billstatus"), c[0] + ": no bill of its own was unaudited");
            assertEquals("D", text(c[1], 402, "billstatus"), c[0]);
        }
    }

    // ---- write-back, balance update, closed callback, custom aggregate ----

    static List<String> planStates(long loanId) {
        return Store.find("yrpg_ebgt_loanbill", loanId).getDynamicObjectCollection("yrpg_entryentity1").stream()
                .map(r -> r.getString("yrpg_entry_status")).toList();
    }

    @Test
    void repaymentAuditClosesThePlanRowOfTheRefundDateAndTheLoanOnceAllAreClosed() throws Exception {
        run("writeback-repay.json");
        assertEquals(List.of("B", "B"), planStates(101));
        assertEquals("D", text("yrpg_ebgt_loanbill", 101, "billstatus"));
        assertEquals(List.of("B", "A"), planStates(102));
        assertEquals("C", text("yrpg_ebgt_loanbill", 102, "billstatus"));

        // Loan 102 has two plan rows after the first run but one after this run, so this scenario
        // loads its own store rather than continuing from the repayment run.
        run("writeback-repay-unaudit.json");
        assertEquals(List.of("A", "B"), planStates(101));
        assertEquals("C", text("yrpg_ebgt_loanbill", 101, "billstatus"));
        assertEquals(List.of("B"), planStates(102), "no plan row of its refund date");
        // With no plan row of its refund date, the only row stays closed, so the loan keeps status
        // D.
        assertEquals("D", text("yrpg_ebgt_loanbill", 102, "billstatus"));
    }

    @Test
    void balanceUpdateRefusesANegativeLatestBalanceOnlyWhereAnAuditedRuleForbidsIt() throws Exception {
        Outcome out = run("balance-negative.json");
        // Both messages are checked in order: the successful update comes before the refused one.
        assertEquals(List.of("balance update: success", "balance update refused: 不允许有负数余额"), out.messages);
    }

    @Test
    void selectedInvoicesAddTheirSerialNumbersOnlyFromTheInvoiceSelection() throws Exception {
        Outcome out = run("bgreduce-serialnos.json");
        assertEquals("FP001,FP002,FP003", out.bills.get(0).getString("yrpg_serialno"));
    }

    @Test
    void groupConcatJoinsTheValuesOfEachGroupAcrossPartitions() throws Exception {
        Outcome out = run("group-concat.json");
        assertEquals(2, out.rows.size());
        assertEquals("LS-1,LS-3,LS-4", out.rows.get(0).get("billnos"));
        assertEquals("LS-2", out.rows.get(1).get("billnos"));
    }

    // ---- report ----

    @Test
    void reportShowsWebAndMobileVisitsPerPersonJoinedWithTheLatestTime() throws Exception {
        List<java.util.Map<String, Object>> rows = run("report-saledaily.json").rows;
        assertEquals(3, rows.size());
        assertEquals(List.of("U21", 5, 3), List.of(rows.get(0).get("yrpg_personnumber"), rows.get(0).get("yrpg_querytimepc"), rows.get(0).get("yrpg_querytimeapp")));
        // Only the prefix up to the minute is compared, so the seconds and formatting of the later
        // visit time do not matter.
        assertTrue(rows.get(0).get("yrpg_date").toString().startsWith("2026-12-05 18:00"), "the later of the two");
        assertEquals("U23", rows.get(2).get("yrpg_personnumber"));
        // On opening, a person without web visits gets null here, while the person-filtered runs
        // below show 0 for a missing kind.
        assertNull(rows.get(2).get("yrpg_querytimepc"));
        assertEquals("二部", rows.get(2).get("yrpg_orgname"));

        rows = run("report-saledaily-persons.json").rows;
        assertEquals(List.of("U22", "U23"), rows.stream().map(r -> r.get("yrpg_personnumber")).toList(), "only the chosen persons");

        // visits of one kind only: a person with mobile visits only, and on opening, web visits only
        JSONObject s = MobileFormJobsTest.scenario("report-saledaily-persons.json");
        // This replaces the persons chosen in the first step with person 23 only, the one with
        // mobile visits alone.
        s.getJSONArray("steps").getJSONObject(0).put("value", List.of(23));
        rows = Runner.run(s).rows;
        assertEquals(List.of("U23", 0, 7), List.of(rows.get(0).get("yrpg_personnumber"), rows.get(0).get("yrpg_querytimepc"), rows.get(0).get("yrpg_querytimeapp")));
        s = MobileFormJobsTest.scenario("report-saledaily.json");
        // Dropping every mobile row leaves U21 with web visits only, so its mobile count must come
        // out as 0, not null.
        s.getJSONObject("store").getJSONArray("yrpg_exp_saledaily_count").removeIf(r -> "mob".equals(((JSONObject) r).getString("yrpg_type")));
        rows = Runner.run(s).rows;
        assertEquals(List.of("U21", 5, 0), List.of(rows.get(0).get("yrpg_personnumber"), rows.get(0).get("yrpg_querytimepc"), rows.get(0).get("yrpg_querytimeapp")));

        // then persons without visits: the table empties
        s = MobileFormJobsTest.scenario("report-saledaily-persons.json");
        // Person 24 has no visit rows at all. Choosing only that person must give an empty table,
        // so rows from the earlier query must not be left behind.
        s.getJSONObject("store").getJSONArray("bos_user").add(new JSONObject().fluentPut("id", 24).fluentPut("number", "U24"));
        s.getJSONArray("steps").add(new JSONObject().fluentPut("setValue", "yrpg_mulperson").fluentPut("value", List.of(24)));
        s.getJSONArray("steps").add(new JSONObject().fluentPut("click", "yrpg_buttonap"));
        assertTrue(Runner.run(s).rows.isEmpty(), "not the rows of the persons chosen before");
    }

    // ---- scheduled tasks and the job dispatchers ----

    static List<String> billnos(String entity) {
        return Store.all(entity).stream().map(o -> o.getString("billno")).toList();
    }

    @Test
    void closeTaskClosesTheOpenCurrentPeriodRowsOfAuditedPlans() throws Exception {
        run("task-expplan-close.json");
        List<String> states = Store.find("yrpg_ebgt_expenseplan", 801).getDynamicObjectCollection("entryentity").stream()
                .map(r -> r.getString("yrpg_billstatusfield")).toList();
        assertEquals(List.of("B", "A", "B"), states, "the row of an earlier period stays open");
        assertEquals("A", Store.find("yrpg_ebgt_expenseplan", 802).getDynamicObjectCollection("entryentity").get(0).getString("yrpg_billstatusfield"), "not audited");
    }

    @Test
    void loanTaskKeepsOnlyTheRepaymentsOfOpenAutoRowsOfThePeriodWithinTheBalance() throws Exception {
        run("task-loan-repay.json");
        List<DynamicObject> kept = Store.all("yrpg_ebgt_repaybill");
        assertEquals(List.of("JK-1", "JK-2"), billnos("yrpg_ebgt_repaybill"));
        assertEquals(0, new BigDecimal("1000").compareTo(kept.get(0).getBigDecimal("yrpg_repay_amount")));
        // The second kept repayment is 200; the 800 one is dropped because it exceeds the balance
        // of 500.
        assertEquals(0, new BigDecimal("200").compareTo(kept.get(1).getBigDecimal("yrpg_repay_amount")), "800 is over the balance of 500");
        // Four bills are removed: one of another period, one of a closed row, one over the balance
        // and one not automatic.
        assertEquals(4, Store.DELETED.size(), "other period, closed row, over the balance, not automatic");
    }

    @Test
    void loanTaskFindsThePeriodOnItsFirstDay() throws Exception {
        // Setting the second period's begin date to today checks that the period lookup includes
        // its first day; the kept bills must match the ordinary run.
        ReimbursementOperationJobsTest.runWith("task-loan-repay.json", s -> s.getJSONObject("store").getJSONArray("bd_period").getJSONObject(1)
                .put("begindate", LocalDate.now().toString()));
        assertEquals(List.of("JK-1", "JK-2"), billnos("yrpg_ebgt_repaybill"));
    }

    @Test
    void budgetAccountTaskPushesTheOrgsNotYetPushedSettlementsOfThePeriodAndTeam() throws Exception {
        run("task-budget-account.json");
        List<DynamicObject> accounts = Store.all("yrpg_ebgt_budget_account");
        assertEquals(List.of("JS-701", "JS-707"), billnos("yrpg_ebgt_budget_account"), "one account per matching settlement bill");
        assertEquals(2, accounts.get(0).getDynamicObjectCollection("entryentity").size());
        assertEquals(1, accounts.get(1).getDynamicObjectCollection("entryentity").size());
        // The expected key is a Long literal because assertEquals on objects would treat an
        // Integer 12 as different from a Long 12.
        assertEquals(12L, accounts.get(0).getDynamicObject("yrpg_ebgt_period").getPkValue());
    }

    @Test
    void saleAccountPushRunsTheBudgetTaskPerOrgAndTeamWithTheMatchRule() throws Exception {
        Outcome out = run("sale-account-push.json");
        assertEquals(4, out.rows.size(), "orgs O1 and O2 of the structure, teams 31 and 32");
        assertTrue(out.rows.stream().allMatch(r -> "done".equals(r.get("outcome"))));
        // JS-705 is missing from the list because the match rule leaves it out.
        assertEquals(List.of("JS-701", "JS-706", "JS-703"), billnos("yrpg_ebgt_budget_account"), "JS-705 is left out by the rule");
    }

    @Test
    void accountPushDispatchesAJobPerOrgWithThePeriodAndRule() throws Exception {
        Outcome out = run("account-push.json");
        // Jobs are listed in dispatch order. O2 is dispatched twice and X3 once, so the list is
        // neither deduplicated nor sorted.
        assertEquals(List.of("费用核算单推送费用结算单_O2", "费用核算单推送费用结算单_X3", "费用核算单推送费用结算单_O1", "费用核算单推送费用结算单_O2"),
                out.rows.stream().map(r -> r.get("job")).toList());
        // Map.equals ignores entry order. The period travels as the string "11", not as a number.
        assertEquals(java.util.Map.of("org", "O1", "period", "11", "matchruleJson", ""), out.rows.get(2).get("params"));
        assertTrue(out.rows.get(0).get("outcome").toString().startsWith("failed"), "its task class is not in this project");
    }

    // ---- convert plug-ins ----

    static List<String> numbers(DynamicObjectCollection rows, String field) {
        // The ".number" suffix reads the number of the referenced base data object rather than the
        // reference itself.
        return rows.stream().map(r -> r.getString(field + ".number")).toList();
    }

    static List<Integer> amounts(DynamicObjectCollection rows, String field) {
        // intValue drops any fraction, so an amount of 299.99 would be reported as 299; the
        // expected lists hold whole amounts only.
        return rows.stream().map(r -> r.getBigDecimal(field).intValue()).toList();
    }

    @Test
    void decomposeConvertSplitsTheBudgetByTheAuditedAllocationOfTheTeam() throws Exception {
        Outcome out = run("convert-budget-decompose.json");
        DynamicObjectCollection hospital = out.targets.get(0).getDynamicObjectCollection("entryentity");
        assertEquals(List.of("F11", "F12"), numbers(hospital, "yrpg_ebgt_feeele2_num"), "only the rows of the bill's org");
        assertEquals(List.of(300, 700), amounts(hospital, "yrpg_ebgt_budgetamount"));
        DynamicObjectCollection publicTeam = out.targets.get(1).getDynamicObjectCollection("entryentity");
        assertEquals(List.of("F31", "F32", "F34", "F33", "F35"), numbers(publicTeam, "yrpg_ebgt_feeele2_num"));
        // The expected order is F31, F32, F34, F33, F35, not sorted by number, so the split must
        // keep the allocation's row order.
        assertEquals(List.of(400, 100, 400, 200, 400), amounts(publicTeam, "yrpg_ebgt_budgetamount"));
        assertTrue(out.targets.get(2).getDynamicObjectCollection("entryentity").isEmpty(), "its allocation is not audited");
    }

    @Test
    void summaryConvertFillsDonationAndDistributionAndTheRestOfTheActivityRow() throws Exception {
        Outcome out = run("convert-budget-summary.json");
        DynamicObjectCollection military = out.targets.get(0).getDynamicObjectCollection("yrpg_busummary");
        assertEquals(100, military.get(0).getBigDecimal("yrpg_donateamount").intValue());
        assertEquals(50, military.get(1).getBigDecimal("yrpg_dispamount").intValue());
        // The activity row gets what is left after donation and distribution: 1000 - 100 - 50 =
        // 850.
        assertEquals(850, military.get(2).getBigDecimal("yrpg_academicactivity1").intValue(), "1000 - 100 - 50");
        DynamicObjectCollection civil = out.targets.get(1).getDynamicObjectCollection("yrpg_busummary");
        assertEquals(20, civil.get(0).getBigDecimal("yrpg_dispamount").intValue());
        assertEquals(780, civil.get(1).getBigDecimal("yrpg_scientificamount1").intValue());
        assertEquals(0, civil.get(2).getBigDecimal("yrpg_academicactivity1").intValue(), "not a row of non-military bills");
        DynamicObjectCollection team03 = out.targets.get(2).getDynamicObjectCollection("yrpg_busummary");
        assertEquals(40, team03.get(0).getBigDecimal("yrpg_donateamount").intValue(), "the accounts of the bill's own team");
        // Worked case for team 03: its own accounts give donation 40, and the activity row is left
        // with 560.
        assertEquals(560, team03.get(2).getBigDecimal("yrpg_academicactivity1").intValue());
    }

    @Test
    void planConvertsGiveOneAuthenticityRowPerPlanRowWithTheAmountLeft() throws Exception {
        for (String name : new String[]{"plan-to-application", "otherexp-to-reimbursement"}) {
            Outcome out = run("convert-" + name + ".json");
            DynamicObjectCollection rows = out.targets.get(0).getDynamicObjectCollection("yrpg_ebgt_authenticity");
            // The first plan row keeps 1000 - 200 - 100 - 50 = 650. The second row uses nothing
            // and keeps its 500.
            assertEquals(List.of(650, 500), amounts(rows, "yrpg_ebgt_realexpamount"), name + ": 1000 - 200 - 100 - 50");
            assertEquals(List.of("U21", "U22"), numbers(rows, "yrpg_ebgt_person"), name);
            assertEquals(List.of("202612", "202611"), numbers(rows, "yrpg_ebgt_busiperiod"), name);
            assertTrue(rows.get(0).getBoolean("yrpg_mxsfgljh"), name);
            assertEquals(List.of(0), amounts(out.targets.get(1).getDynamicObjectCollection("yrpg_ebgt_authenticity"), "yrpg_ebgt_realexpamount"), name);
        }
    }

    @Test
    void applicationConvertCarriesTheReviewedAmountLeftAndTheMovedFields() throws Exception {
        Outcome out = run("convert-otherbill-to-reimbursement.json");
        DynamicObjectCollection rows = out.targets.get(0).getDynamicObjectCollection("yrpg_ebgt_authenticity");
        assertEquals(List.of(400, 200), amounts(rows, "yrpg_ebgt_realexattot"));
        assertEquals("某诊所组", rows.get(1).getString("yrpg_clientdzw"));
        assertEquals("出差", rows.get(1).getString("yrpg_lineremark"));
        assertTrue(rows.get(0).getBoolean("yrpg_sfglwb"));
    }

    @Test
    void travelReimbursementConvertsLinkInvoicesToExpensesAndRecordAttachments() throws Exception {
        for (String target : new String[]{"daily", "public"}) {
            Outcome out = run("convert-ebgtreim-to-" + target + ".json");
            DynamicObject first = out.targets.get(0);
            DynamicObjectCollection links = first.getDynamicObjectCollection("invoiceandexpense");
            DynamicObjectCollection expenses = first.getDynamicObjectCollection("expenseentryentity");
            DynamicObjectCollection invoices = first.getDynamicObjectCollection("invoiceentry");
            assertEquals(2, links.size(), target + ": the relation to an unknown invoice row is left out");
            // Expenses come out in the order INV-2, INV-1, so the first link points at the second
            // expense row and the first invoice row. Matching on entry ids catches a link that
            // keeps the source row positions.
            assertEquals(expenses.get(1).getLong("id"), links.get(0).getLong("expenseentryid"), target);
            assertEquals(invoices.get(0).getLong("id"), links.get(0).getLong("invoiceentryid"), target);
            assertEquals(List.of("INV-2", "INV-1"), expenses.stream().map(r -> r.getString("invoiceno_entry")).toList(), target);
            assertTrue(out.targets.get(1).getDynamicObjectCollection("invoiceandexpense").isEmpty(), target);
            assertEquals(List.of("rim_expense_relation 31"), Store.DELETED, target);
            // This takes the first table in the map. It is only meaningful while the scenario
            // records SQL rows for a single table.
            assertEquals(2, out.sqlRows.values().iterator().next().size(), target + ": an attachment unknown to the image system has no relation");
            // fexpense_id is read back as a string, so the target's primary key is turned into a
            // string before comparing.
            assertEquals(String.valueOf(first.getPkValue()), kd.bos.db.DB.rows("select fexpense_id from t_rim_attach_relation", null).get(0).get("fexpense_id"), target);
        }
        assertEquals(List.of("error: 未选择审核数据，无法审核"), run("convert-ebgtreim-none.json").messages, "nothing selected");
    }

    @Test
    void planToExpenseReimbursementPaysTheApprovedAmountToTheUsersDefaultAccount() throws Exception {
        Outcome out = run("convert-expplan-to-reimbursement.json");
        for (int i = 0; i < 2; i++) {
            DynamicObjectCollection accounts = out.targets.get(i).getDynamicObjectCollection("yrpg_accountentry");
            assertEquals(1, accounts.size());
            assertEquals(66L, accounts.get(0).getDynamicObject("payer").getPkValue(), "the default one");
            assertEquals("6222-0002", accounts.get(0).getString("payeraccount"));
            // The expected amount is picked by target index: 650 for the first bill, 120 for the
            // second.
            assertEquals(new int[]{650, 120}[i], accounts.get(0).getBigDecimal("accnotpayamount").intValue());
        }
        out = run("convert-expplan-no-default-account.json");
        assertTrue(out.targets.get(0).getDynamicObjectCollection("yrpg_accountentry").isEmpty(), "the user has no default account");
    }
}
