package yrpg.slm.ebgt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import host.Runner;
import host.Runner.Outcome;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * Issue 9: convert, event, write-back, balance, workflow, report plug-ins and scheduled tasks, each run from its
 * scenario through the host stand-in's runner.
 */
class Issue9JobsTest {

    static Outcome run(String scenario) throws Exception {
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
            run("i9-wf-" + c[0] + "-init.json");
            assertEquals("无", text(c[1], 801, "yrpg_nextauditor"), c[0]);
            assertEquals("无", text(c[1], 802, "yrpg_nextauditor"), c[0]);
            assertEquals(2, Store.SAVED.size(), c[0]);
        }
    }

    @Test
    void workflowPluginsWriteTheApproversNamesOnlyWhenThereAreSome() throws Exception {
        String[][] cases = {{"expenseadjust", "yrpg_ebgt_expenseajust"}, {"expenseplan", "yrpg_ebgt_expenseplan"},
                {"reimbursement", "yrpg_ebgt_reimbursement"}};
        for (String[] c : cases) {
            run("i9-wf-" + c[0] + ".json");
            assertEquals("王五,李四", text(c[1], 801, "yrpg_nextauditor"), c[0]);
            assertEquals("赵六", text(c[1], 802, "yrpg_nextauditor"), c[0]);
            assertEquals(List.of(c[1] + " 801"), Store.SAVED, c[0]);
        }
    }

    @Test
    void nextAuditorPluginClearsTheBillOfTheExecutionsOwnEntity() throws Exception {
        run("i9-wf-nextauditor.json");
        assertEquals("李四", text("yrpg_ebgt_reimbursement", 801, "yrpg_nextauditor"));
        assertEquals("无", text("yrpg_ebgt_reimbursement", 802, "yrpg_nextauditor"));
    }

    // ---- event service plug-ins ----

    @Test
    void paymentEventWritesAmountsAndStateToTheReimbursementOfThePaidBill() throws Exception {
        run("i9-event-paybill.json");
        DynamicObject publicOne = Store.find("yrpg_ebgt_reimbursement", 501);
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
            run("i9-event-" + name + ".json");
            assertTrue(Store.find("yrpg_ebgt_application", 301).getBoolean("yrpg_ifreimclose"), name);
            assertTrue(Store.find("yrpg_ebgt_application", 302).getBoolean("yrpg_ifreimclose"), name);
            assertFalse(Store.find("yrpg_ebgt_application", 303).getBoolean("yrpg_ifreimclose"), name + ": its bill was not audited");
        }
    }

    @Test
    void unauditEventsRejectTheReimbursementAndRemoveItsDownstreamBills() throws Exception {
        String[][] cases = {{"public-unaudit", "er_publicreimbursebill"}, {"reim-unaudit", "er_dailyreimbursebill"}};
        for (String[] c : cases) {
            run("i9-event-" + c[0] + ".json");
            DynamicObject reim = Store.find("yrpg_ebgt_reimbursement", 501);
            assertEquals("已驳回", reim.getString("yrpg_xystate"), c[0]);
            assertEquals("发票不全金额不符", reim.getString("yrpg_rejectreason"), c[0]);
            assertEquals("A", reim.getString("billstatus"), c[0]);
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
        run("i9-writeback-repay.json");
        assertEquals(List.of("B", "B"), planStates(101));
        assertEquals("D", text("yrpg_ebgt_loanbill", 101, "billstatus"));
        assertEquals(List.of("B", "A"), planStates(102));
        assertEquals("C", text("yrpg_ebgt_loanbill", 102, "billstatus"));

        run("i9-writeback-repay-unaudit.json");
        assertEquals(List.of("A", "B"), planStates(101));
        assertEquals("C", text("yrpg_ebgt_loanbill", 101, "billstatus"));
        assertEquals(List.of("B"), planStates(102), "no plan row of its refund date");
        assertEquals("D", text("yrpg_ebgt_loanbill", 102, "billstatus"));
    }

    @Test
    void balanceUpdateRefusesANegativeLatestBalanceOnlyWhereAnAuditedRuleForbidsIt() throws Exception {
        Outcome out = run("i9-balance-negative.json");
        assertEquals(List.of("balance update: success", "balance update refused: 不允许有负数余额"), out.messages);
    }

    @Test
    void selectedInvoicesAddTheirSerialNumbersOnlyFromTheInvoiceSelection() throws Exception {
        Outcome out = run("i9-bgreduce-serialnos.json");
        assertEquals("FP001,FP002,FP003", out.bills.get(0).getString("yrpg_serialno"));
    }

    @Test
    void groupConcatJoinsTheValuesOfEachGroupAcrossPartitions() throws Exception {
        Outcome out = run("i9-group-concat.json");
        assertEquals(2, out.rows.size());
        assertEquals("LS-1,LS-3,LS-4", out.rows.get(0).get("billnos"));
        assertEquals("LS-2", out.rows.get(1).get("billnos"));
    }

    // ---- report ----

    @Test
    void reportShowsWebAndMobileVisitsPerPersonJoinedWithTheLatestTime() throws Exception {
        List<java.util.Map<String, Object>> rows = run("i9-report-saledaily.json").rows;
        assertEquals(3, rows.size());
        assertEquals(List.of("U21", 5, 3), List.of(rows.get(0).get("yrpg_personnumber"), rows.get(0).get("yrpg_querytimepc"), rows.get(0).get("yrpg_querytimeapp")));
        assertTrue(rows.get(0).get("yrpg_date").toString().startsWith("2026-12-05 18:00"), "the later of the two");
        assertEquals("U23", rows.get(2).get("yrpg_personnumber"));
        assertNull(rows.get(2).get("yrpg_querytimepc"));
        assertEquals("二部", rows.get(2).get("yrpg_orgname"));

        rows = run("i9-report-saledaily-persons.json").rows;
        assertEquals(List.of("U22", "U23"), rows.stream().map(r -> r.get("yrpg_personnumber")).toList(), "only the chosen persons");
    }
}
