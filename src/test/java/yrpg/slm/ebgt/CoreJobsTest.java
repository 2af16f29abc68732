/*
 * Runs one scenario per plug-in kind through Runner and checks the resulting bills. The cases are
 * closing a loan's repayment plan, filling an MR org from a chosen person, writing the current
 * approvers and marking a reimbursement record on submit. They also give settlement bills a period
 * and convert a loan into repayments. Results are read either from Store after the run or from the
 * Outcome's bills and targets.
 */
package yrpg.slm.ebgt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import host.Runner;
import host.Runner.Outcome;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * One job of each kind of plug-in, run from its scenario through the host stand-in's runner.
 */
class CoreJobsTest {

    static Outcome run(String scenario) throws Exception {
        // Scenario names resolve under src/test/resources/scenarios relative to the working
        // directory, so these tests must run from the project root.
        return Runner.run(Path.of("src/test/resources/scenarios", scenario));
    }

    @Test
    void statusconvertClosesEveryRepaymentPlanRow() throws Exception {
        Outcome out = run("loan-close.json");
        // Both loans of the scenario are checked, and every plan row of each must end with status
        // B.
        for (long id : new long[]{101, 102}) {
            DynamicObject bill = Store.find("yrpg_ebgt_loanbill", id);
            assertTrue(bill.getDynamicObjectCollection("yrpg_entryentity1").stream().allMatch(r -> "B".equals(r.getString("yrpg_entry_status"))));
        }
        // Two saves in total, matching the two loans closed.
        assertEquals(2, Store.SAVED.size());
        // The first bill the run returns ends with billstatus C.
        assertEquals("C", out.bills.get(0).getString("billstatus"));
    }

    @Test
    void choosingAPersonFillsTheMatchingMrOrgOrClearsIt() throws Exception {
        Outcome out = run("expenseplan-person.json");
        DynamicObject first = out.bills.get(0).getDynamicObjectCollection("entryentity").get(0);
        DynamicObject second = out.bills.get(0).getDynamicObjectCollection("entryentity").get(1);
        assertEquals(13L, first.getDynamicObject("yrpg_qbm").getPkValue());
        assertNull(second.getDynamicObject("yrpg_qbm"), "the user's own department has no MR org of its name");
    }

    @Test
    void notifyWritesTheCurrentApproversOnlyWhenThereAreSome() throws Exception {
        run("application-notify.json");
        // Approver names are joined by a comma with no space.
        assertEquals("李四,王五", Store.find("yrpg_ebgt_application", 301).getString("yrpg_nextauditor"));
        assertEquals("赵六", Store.find("yrpg_ebgt_application", 302).getString("yrpg_nextauditor"));
        // Only one save is recorded for the whole run.
        assertEquals(1, Store.SAVED.size());
    }

    @Test
    void submitEventMarksOnlyTheReimbursementRecordOfTheSubmittedBill() throws Exception {
        run("public-submit-event.json");
        assertEquals("DG-001", Store.find("yrpg_ebgt_records", 601).getString("yrpg_pustateid"));
        // The other records keep an empty string, not null.
        assertEquals("", Store.find("yrpg_ebgt_records", 602).getString("yrpg_pustateid"));
        assertEquals("", Store.find("yrpg_ebgt_records", 603).getString("yrpg_pustateid"));
    }

    @Test
    void settleTaskGivesAuditedBillsWithoutPeriodTheMarketingPeriodOfTheirDate() throws Exception {
        run("settlebill-period.json");
        // 701 and 702 take periods 11 and 12 from their dates, 703 is skipped as unaudited, and
        // 704 keeps its existing period 11.
        assertEquals(11L, Store.find("yrpg_exp_settlebill", 701).getDynamicObject("yrpg_period1").getPkValue());
        assertEquals(12L, Store.find("yrpg_exp_settlebill", 702).getDynamicObject("yrpg_period1").getPkValue());
        assertNull(Store.find("yrpg_exp_settlebill", 703).getDynamicObject("yrpg_period1"), "not audited");
        assertEquals(11L, Store.find("yrpg_exp_settlebill", 704).getDynamicObject("yrpg_period1").getPkValue(), "had a period");
    }

    @Test
    void loanConvertsToOneRepaymentPerPlanRow() throws Exception {
        Outcome out = run("loan-to-repay-convert.json");
        // One repayment per plan row: two rows give two targets.
        assertEquals(2, out.targets.size());
        assertEquals(new BigDecimal("1000"), out.targets.get(0).getBigDecimal("yrpg_repay_amount"));
        assertEquals(11L, out.targets.get(0).getDynamicObject("yrpg_period").getPkValue());
        // The second repayment carries the plan row status B.
        assertEquals("B", out.targets.get(1).getString("yrpg_entry2_status"));
    }
}
