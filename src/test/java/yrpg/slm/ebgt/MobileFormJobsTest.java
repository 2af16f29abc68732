/*
 * Runs each mobile form scenario, a JSON file under src/test/resources/scenarios, through Runner
 * and checks the resulting Outcome. Each Outcome is checked through its ordered messages list, the
 * entry rows of its first bill, and the value in returned that a form hands back to its parent.
 * Many tests run the scenario unchanged and then load a fresh copy. They edit its bill, user,
 * params or steps and pass the edited JSONObject straight to Runner.run to cover a second case.
 * Because each edit starts from a new parse, one case's changes never leak into the next.
 */
package yrpg.slm.ebgt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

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
 * The mobile form plug-ins (plugin/form/mob), each run from its scenario through the host stand-in's runner.
 */
class MobileFormJobsTest {

    /**
     * Reads the whole file and decodes it as UTF-8 so the Chinese names and messages survive
     * intact. Feature.OrderedField keeps each object's keys in file order. The returned object is
     * meant to be edited in place before running.
     */
    static JSONObject scenario(String name) throws Exception {
        return JSON.parseObject(new String(Files.readAllBytes(Path.of("src/test/resources/scenarios", name)), StandardCharsets.UTF_8), Feature.OrderedField);
    }

    /**
     * The unedited path: the file goes straight to Runner with nothing changed.
     */
    static Outcome run(String name) throws Exception {
        return Runner.run(scenario(name));
    }

    /**
     * Only the first bill is read, so an Outcome without bills fails here. entry is an
     * entry-entity key such as entryentity or yrpg_ebgt_authenticity.
     */
    static DynamicObjectCollection rows(Outcome out, String entry) {
        return out.bills.get(0).getDynamicObjectCollection(entry);
    }

    @Test
    void homePageOpensTheListOrFormOfTheClickedTileOnly() throws Exception {
        Outcome out = run("homepage.json");
        // The whole list is compared in order, so each click must yield exactly one showForm and
        // nothing else may be logged. A fourth message or a different order fails the test.
        assertEquals(List.of("showForm: list of yrpg_ebgt_reimbursement bos_moblist Floating callback yrpg_ebgt_reimbursement {}",
                "showForm: list of er_tripreqbill app tra bos_moblist Floating callback er_tripreqbill {}",
                "showForm: yrpg_saledailyquery Floating callback yrpg_saledailyquery {}"), out.messages);
    }

    @Test
    void auditHistoryOpensTheApprovalListOrMyPage() throws Exception {
        Outcome out = run("audithis.json");
        // Exactly two forms and no other message: the approval list first, then the personal page.
        assertEquals(List.of("showForm: wf_mobilelist_mob Floating callback wf_mobilelist_mob {}",
                "showForm: er_myviewpage_m Floating callback er_myviewpage_m {}"), out.messages);
    }

    @Test
    void feeScheduleCardsShowSequencePersonAndPeriodWhereGiven() throws Exception {
        Outcome out = run("feeschedule.json");
        // Row 0 gets sequence, person and period labels, but row 1 gets only sequence and person,
        // so the period label is set only for rows that have one. Sequence labels are 1-based: row
        // index 0 shows 序号1.
        assertEquals(List.of("setCustomProperties entryentity[0]: {yrpg_labelap3={text=序号1}}",
                "setCustomProperties entryentity[0]: {yrpg_labelap={text=李四}}",
                "setCustomProperties entryentity[0]: {yrpg_labelap2={text=2026年11期}}",
                "setCustomProperties entryentity[1]: {yrpg_labelap3={text=序号2}}",
                "setCustomProperties entryentity[1]: {yrpg_labelap={text=李四}}"), out.messages);
    }

    @Test
    void incomeTransferCardsAreNumbered() throws Exception {
        Outcome out = run("incometransfer.json");
        // Only the sequence label is expected here, one message per row, numbered from 1.
        assertEquals(List.of("setCustomProperties entryentity[0]: {yrpg_labelap3={text=序号1}}",
                "setCustomProperties entryentity[1]: {yrpg_labelap3={text=序号2}}"), out.messages);
    }

    @Test
    void incomeTransferApplicationCardsAreNumbered() throws Exception {
        Outcome out = run("incometransapp.json");
        assertEquals(List.of("setCustomProperties entryentity[0]: {yrpg_labelap3={text=序号1}}",
                "setCustomProperties entryentity[1]: {yrpg_labelap3={text=序号2}}"), out.messages);
    }

    @Test
    void applicationViewLabelsCardsAndSumsTheAmounts() throws Exception {
        Outcome out = run("application-view.json");
        // The label is expected on row 0 and absent on row 1, so it is set only where the row
        // carries that value.
        assertTrue(out.messages.contains("setCustomProperties entryentity[0]: {yrpg_labelap2={text=会议费}}"));
        assertFalse(out.messages.contains("setCustomProperties entryentity[1]: {yrpg_labelap2={text=会议费}}"));
        // containsAll ignores order and other messages. The total label equals the sum of the two
        // part labels: 39.26 + 120.50 = 159.76, shown with two decimals.
        assertTrue(out.messages.containsAll(List.of("setText yrpg_labelap5: 159.76", "setText yrpg_labelap51: 39.26", "setText yrpg_labelap52: 120.50")));
    }

    @Test
    void applicationTakesBackEntryRowsAndSumsThemPerPlanLine() throws Exception {
        Outcome out = run("application-list.json");
        DynamicObjectCollection rows = rows(out, "yrpg_ebgt_authenticity");
        // Two authenticity rows come back, and the second keeps plan line L2 from its entry form.
        assertEquals(2, rows.size());
        assertEquals("L2", rows.get(1).getString("yrpg_ebgt_planline"));
        DynamicObjectCollection plan = rows(out, "yrpg_plan_mxassociation");
        assertEquals(new BigDecimal("100"), plan.get(0).getBigDecimal("yrpg_apport_amount"));
        assertEquals(new BigDecimal("6"), plan.get(1).getBigDecimal("yrpg_apport_samount"));
        // Editing a row must open the entry form with row=1 among its parameters.
        assertTrue(out.messages.stream().anyMatch(m -> m.startsWith("showForm: yrpg_ebgt_application_app") && m.contains("row=1")));
        assertTrue(out.messages.contains("error: 请先维护该申请人的人员基础资料中管理组织字段"), "a team 01 applier without management org is refused");
        // Office pk 13 is filled in during the run.
        assertEquals(13L, out.bills.get(0).getDynamicObject("yrpg_ebgt_dtoffice").getPkValue());

        // Second case: the bill loses its sales team, and only the first two steps are kept, so
        // the run stops before the later steps.
        JSONObject s = scenario("application-list.json");
        s.getJSONArray("bills").getJSONObject(0).remove("yrpg_ebgt_saleteam");
        s.put("steps", s.getJSONArray("steps").subList(0, 2));
        Outcome noTeam = Runner.run(s);
        assertEquals(2, rows(noTeam, "yrpg_ebgt_authenticity").size(), "a bill without a sales team opens and takes back rows");

        s = scenario("application-list.json");
        // Third case: the bill gets an id, team 61 and office 13, loaded=true and no steps, which
        // models reopening a saved bill.
        s.getJSONArray("bills").getJSONObject(0).putAll(JSON.parseObject("{\"id\": 5001, \"yrpg_ebgt_saleteam\": 61, \"yrpg_ebgt_dtoffice\": 13}"));
        s.put("loaded", true);
        s.put("steps", List.of());
        assertEquals(13L, Runner.run(s).bills.get(0).getDynamicObject("yrpg_ebgt_dtoffice").getPkValue(), "a saved team 01 bill keeps its office");
    }

    @Test
    void applicationEntryFiltersF7ChecksRemarksAndReturnsTheRows() throws Exception {
        Outcome out = run("application-entry.json");
        // containsAll checks that one F7 was cancelled, that each F7 lists only the filtered
        // numbers, and that the remark check raised its error, in any order.
        assertTrue(out.messages.containsAll(List.of("F7 yrpg_commerce_course: cancelled", "F7 yrpg_ebgt_realcostelem1 lists [FY01]",
                "F7 yrpg_commerce_course lists [K01]", "error: 销售队伍为基层，请填写行备注！")));
        Map<?, ?> returned = (Map<?, ?>) out.returned;
        // isNewEntry true tells the parent form to add the rows rather than replace an existing
        // one.
        assertEquals(true, returned.get("isNewEntry"));
        DynamicObjectCollection entry = (DynamicObjectCollection) returned.get("entry");
        assertEquals(2, entry.size());
        assertEquals(51L, entry.get(1).getDynamicObject("yrpg_flbgtorg").getPkValue(), "the copied row keeps the applier's cost center");
        assertEquals(31L, entry.get(0).getDynamicObject("yrpg_ebgt_busiperiod").getPkValue());
        // The last message must be close, so the form shuts only after it has returned its rows.
        assertEquals("close", out.messages.get(out.messages.size() - 1));

        // editing a parent row: its amounts, date, status and invoice numbers land on the row and on the row copied from it
        JSONObject s = scenario("application-entry.json");
        // parentParam with row 0 and an entry map models opening the form on an existing parent
        // row with those values.
        s.getJSONObject("params").put("parentParam", JSON.parse("{\"row\": 0, \"entry\": {\"yrpg_ebgt_realhappendate\": \"2026-03-05\", \"yrpg_ebgt_bxonway\": 30,"
                + " \"yrpg_ebgt_realfinamount\": 50, \"yrpg_ebgt_remainamount\": 20, \"yrpg_billstatusfield\": \"C\", \"yrpg_ebgt_invoiceno\": \"No-1\", \"yrpg_lineremark\": \"陈列\"}}"));
        // The steps click yrpg_btn_fzh and then btn_save. The assertion below then reads row 1,
        // the copy, to show that the parent's values carried over.
        s.put("steps", JSON.parse("[{\"click\": \"yrpg_btn_fzh\"}, {\"click\": \"btn_save\"}]"));
        DynamicObject copied = ((DynamicObjectCollection) ((Map<?, ?>) Runner.run(s).returned).get("entry")).get(1);
        // The date is formatted as yyyy-MM-dd so that any time part is ignored. The numbers are
        // read with getString, so 30 is compared as the text "30".
        assertEquals(List.of("2026-03-05", "30", "50", "20", "C", "No-1"), List.of(new java.text.SimpleDateFormat("yyyy-MM-dd").format(copied.getDate("yrpg_ebgt_realhappendate")),
                copied.getString("yrpg_ebgt_bxonway"), copied.getString("yrpg_ebgt_realfinamount"), copied.getString("yrpg_ebgt_remainamount"),
                copied.getString("yrpg_billstatusfield"), copied.getString("yrpg_ebgt_invoiceno")));
    }

    @Test
    void applicationControlRequiresHeadcountAndACustomerForTeams03And04() throws Exception {
        Outcome out = run("appcontrol.json");
        // Exactly these two errors in this order: headcount is checked before the customer.
        assertEquals(List.of("error: 请维护人数", "error: 请维护终端客户或者其他客户"), out.messages);
    }

    @Test
    void expensePlanTakesBackNewAndEditedRowsAndRefusesATeamWithoutManagementOrg() throws Exception {
        Outcome out = run("expenseplan.json");
        DynamicObjectCollection rows = rows(out, "entryentity");
        assertEquals(2, rows.size());
        // Row 0's remark is the edited one, and row 1's plan amount of 200 comes from the added
        // row.
        assertEquals("一月调整", rows.get(0).getString("yrpg_ebgt_remark"));
        assertEquals(new BigDecimal("200"), rows.get(1).getBigDecimal("yrpg_ebgt_planamount"));
        assertEquals(11L, out.bills.get(0).getDynamicObject("yrpg_ebgt_dtoffice").getPkValue());
        // The delete image is made visible on row 1.
        assertTrue(out.messages.contains("setChildVisible entryentity[1] true: [image_expense_delete]"));
        // The management-org refusal must be the last message, so it comes after the rows are
        // taken back.
        assertEquals("error: 请先维护该申请人的人员基础资料中管理组织字段", out.messages.get(out.messages.size() - 1));
    }

    @Test
    void expensePlanEntryDerivesTheExpiryPeriodAndRequiresARemarkForHospitals() throws Exception {
        Outcome out = run("expenseplan-entry.json");
        // The F7 for yrpg_ebgt_expense offers only FY01, and the missing remark on a hospital team
        // raised its error.
        assertTrue(out.messages.containsAll(List.of("F7 yrpg_ebgt_expense lists [FY01]", "error: 销售队伍为医院，请填写备注行！")));
        DynamicObjectCollection entry = (DynamicObjectCollection) ((Map<?, ?>) out.returned).get("entry");
        assertEquals(2, entry.size());
        assertEquals(32L, entry.get(0).getDynamicObject("yrpg_ebgt_sxeriod").getPkValue(), "2026-11 plus a gap of 2 expires in 2027-02 (YXQJ)");
        assertEquals(35L, entry.get(1).getDynamicObject("yrpg_ebgt_sxeriod").getPkValue(), "the copied row's own start 2026-12 expires in 2027-03");
        // Every returned row, the copy included, must carry the same remark.
        for (DynamicObject row : entry) {
            assertEquals("一月", row.getString("yrpg_ebgt_remark"));
        }
    }

    @Test
    void expenseAdjustmentNeedsTheViewPermissionAndTakesBackRows() throws Exception {
        Outcome out = run("expenseadjust.json");
        DynamicObjectCollection rows = rows(out, "entryentity");
        // A negative amount such as -50 is kept as entered, next to a positive 30.
        assertEquals(List.of(new BigDecimal("-50"), new BigDecimal("30")), List.of(rows.get(0).getBigDecimal("yrpg_ebgt_amount"), rows.get(1).getBigDecimal("yrpg_ebgt_amount")));
        assertEquals(11L, out.bills.get(0).getDynamicObject("yrpg_office").getPkValue(), "the office comes from the full-time job, not the part-time one");

        JSONObject s = scenario("expenseadjust.json");
        // The same scenario run as user 2 must end with exactly one permission error and no rows
        // taken back.
        s.put("user", JSON.parseObject("{\"id\": 2, \"name\": \"赵六\"}"));
        Outcome refused = Runner.run(s);
        assertEquals(List.of("error: 您没有查看当前单据的权限,需要查看请联系管理员！"), refused.messages);
        assertTrue(rows(refused, "entryentity").isEmpty());
    }

    @Test
    void reimbursementTakesBackExpenseRowsInvoicesAndSumsPlanLines() throws Exception {
        Outcome out = run("reimbursement.json");
        // The position matters: the empty-entry tip must be the fifth message, at index 4.
        assertEquals("showTipNotification: 当前无分录信息", out.messages.get(4));
        DynamicObjectCollection rows = rows(out, "yrpg_ebgt_authenticity");
        assertEquals(3, rows.size());
        // Row 1 carries 90 as its real amount, and row 2 keeps source entry id "2".
        assertEquals(new BigDecimal("90"), rows.get(1).getBigDecimal("yrpg_ebgt_realexattot"));
        assertEquals("2", rows.get(2).getString("yrpg_sourceentryid"));
        assertTrue(rows.stream().allMatch(r -> r.getDynamicObject("yrpg_ebgt_reentrycostdep") == null), "a new cost company clears the departments");
        DynamicObject plan = rows(out, "yrpg_plan_mxassociation").get(0);
        // The first plan line holds 30 and 25 in its two amount fields.
        assertEquals(new BigDecimal("30"), plan.getBigDecimal("yrpg_apport_jhhdamount"));
        assertEquals(new BigDecimal("25"), plan.getBigDecimal("yrpg_apport_amount"));
        // The receiving-account row holds 205, one invoice row is taken back, and the entry total
        // label shows ￥240.00 with two decimals.
        assertEquals(new BigDecimal("205"), rows(out, "yrpg_accountentry").get(0).getBigDecimal("orireceiveamount"));
        assertEquals(1, rows(out, "invoiceentry").size());
        assertTrue(out.messages.contains("setText yrpg_entrysumamount: ￥240.00"));
        assertEquals(13L, out.bills.get(0).getDynamicObject("yrpg_ebgt_office").getPkValue());
    }

    @Test
    void receivingAccountsDefaultThePayeeAndCapTheLastAmountAtTheExpenses() throws Exception {
        Outcome out = run("reimbursement-sk.json");
        DynamicObjectCollection rows = rows(out, "yrpg_accountentry");
        assertEquals(2, rows.size());
        assertEquals("6222000033334444", rows.get(0).getString("payeraccount"));
        // The first account row defaults its account number and holds 100.
        assertEquals(new BigDecimal("100"), rows.get(0).getBigDecimal("orireceiveamount"));
        assertEquals(new BigDecimal("50"), rows.get(1).getBigDecimal("orireceiveamount"), "150 of expenses less the 100 of the first row");
        // Editing row 1 opens its form exactly once.
        assertEquals(1, out.messages.stream().filter(m -> m.startsWith("showForm") && m.contains("row=1")).count());
        // The last message is the total, shown as ￥150.00.
        assertEquals("setText yrpg_amounten: ￥150.00", out.messages.get(out.messages.size() - 1));

        JSONObject s = scenario("reimbursement-sk.json");
        // Step 2 is set to 220, which exceeds the 150 of expenses. The last row is then compared
        // with compareTo, so 0 and 0.00 both pass.
        s.getJSONArray("steps").getJSONObject(2).put("value", 220);
        DynamicObject last = rows(Runner.run(s), "yrpg_accountentry").get(1);
        assertEquals(0, BigDecimal.ZERO.compareTo(last.getBigDecimal("accnotpayamount")), "a first row above the expenses leaves the last row at zero, not negative");
    }

    @Test
    void reimbursementEntryKeepsOneRowLinksInvoiceItemsAndMovesAttachments() throws Exception {
        Outcome out = run("reimbursement-authentry.json");
        // The F7 lists only FY02 and FY03, and deleting an entry was cancelled.
        assertTrue(out.messages.containsAll(List.of("F7 yrpg_ebgt_realcostelem1 lists [FY02, FY03]", "operation deleteentry: cancelled")));
        DynamicObjectCollection items = rows(out, "invoiceitementry");
        // Item 0 is linked to invoice head entry 901, and item 1 stays unlinked at 0.
        assertEquals(901L, items.get(0).getLong("invoiceheadentryid"));
        assertEquals(0L, items.get(1).getLong("invoiceheadentryid"));
        // The attachment stored under id 801 now points at the reimbursement mobile page's id.
        assertEquals("page-yrpg_ebgt_reimbursement_mob", Store.find("bd_attachment", 801L).getString("pageid"));
        Map<?, ?> returned = (Map<?, ?>) out.returned;
        // Returned as an edit of raw row 0, not a new entry.
        assertEquals(List.of(false, true, 0), List.of(returned.get("isNewEntry"), returned.get("isRaw"), returned.get("row")));
        DynamicObject row = ((DynamicObjectCollection) returned.get("entry")).get(0);
        // The plan id and remark land on the row, while the bill status stays A.
        assertEquals(List.of("P1", "差旅", "A"), List.of(row.getString("yrpg_ebgt_planid"), row.getString("yrpg_lineremark"), out.bills.get(0).getString("billstatus")));
        assertEquals(List.of("A1", "AE1", "15"), List.of(row.getString("yrpg_applicationid2"), row.getString("yrpg_applicationentryid2"), row.getString("yrpg_ebgt_realfinamount")));
    }

    @Test
    void periodDefaultsToTheMonthEndClosingPeriodAndF7ListsItAndLater() throws Exception {
        Outcome out = run("periodbymonth.json");
        // The default period is pk 32, and the F7 lists 202612 before 202611.
        assertEquals(32L, rows(out, "yrpg_ebgt_authenticity").get(0).getDynamicObject("yrpg_ebgt_busiperiod").getPkValue());
        assertEquals(List.of("F7 yrpg_ebgt_busiperiod lists [202612, 202611]"), out.messages);

        JSONObject s = scenario("periodbymonth.json");
        // With sales team 62 no closing period is found. The period stays null, the tip appears
        // twice, and the F7 lists all three periods in ascending order.
        s.getJSONObject("parent").getJSONObject("bill").put("yrpg_ebgt_saleteam", 62);
        Outcome refused = Runner.run(s);
        assertNull(rows(refused, "yrpg_ebgt_authenticity").get(0).getDynamicObject("yrpg_ebgt_busiperiod"));
        assertEquals(List.of("showTipNotification: 请维护当前组织当前销售队伍的月末关账期间", "showTipNotification: 请维护当前组织当前销售队伍的月末关账期间",
                "F7 yrpg_ebgt_busiperiod lists [202610, 202611, 202612]"), refused.messages);
    }

    @Test
    void navigationBarOpensTheDepartmentReportOnlyForLeaders() throws Exception {
        Outcome out = run("mobile-navbar.json");
        // The first message renames the report bar item, and then each tap opens its page in a new
        // tab.
        assertEquals(List.of("updateControlMetadata mbaritemap_report: {text={zh_CN=分析}}", "showForm: er_m_dept_rpt \"部门费用分析\" NewTabPage {}",
                "showForm: er_trip \"商旅\" NewTabPage {}"), out.messages);

        JSONObject s = scenario("mobile-navbar.json");
        // User 22 gets the footprint page as the first message instead.
        s.put("user", JSON.parseObject("{\"id\": 22, \"name\": \"王五\"}"));
        assertEquals("showForm: er_timeline \"个人足迹\" NewTabPage {}", Runner.run(s).messages.get(0));
    }

    @Test
    void receivingAccountFillsTheDefaultBankOfTheChosenSupplierAndReturnsTheRow() throws Exception {
        Outcome out = run("reimbursement-account.json");
        // The supplier F7 lists GYS01 and GYS02 only.
        assertTrue(out.messages.contains("F7 yrpg_supplier lists [GYS01, GYS02]"), "disabled suppliers are not offered");
        DynamicObject row = ((DynamicObjectCollection) ((Map<?, ?>) out.returned).get("entry")).get(0);
        // The account is copied in full and also masked, keeping its first six and last four
        // digits.
        assertEquals(List.of("华联广告", "3100000033334444", "310000***4444"), List.of(row.getString("payername"), row.getString("payeraccount"), row.getString("payeraccount02")));
        assertEquals(88L, row.getDynamicObject("payerbank").getPkValue());
        assertEquals(new BigDecimal("150"), row.getBigDecimal("accnotpayamount"));
        assertNull(row.getDynamicObject("payer"), "changing the payer type clears the payee");
        DynamicObject second = ((DynamicObjectCollection) ((Map<?, ?>) out.returned).get("entry")).get(1);
        assertEquals(new BigDecimal("80"), second.getBigDecimal("accnotpayamount"), "row 1 takes its own receipt amount");
        // These indexes count back from the end of messages, so adding or removing a later message
        // shifts them.
        assertEquals("setVisible true: [casorg]", out.messages.get(out.messages.size() - 3), "row 1's payer type shows its payee");
        assertEquals("setVisible false: [payer, yrpg_supplier, customer, yrpg_payername_number]", out.messages.get(out.messages.size() - 4), "and hides the other payees, each by its key");

        JSONObject s = scenario("reimbursement-account.json");
        // Index 7 is removed before index 4 so that the first removal does not shift the second.
        s.getJSONArray("steps").remove(7);
        s.getJSONArray("steps").remove(4);
        DynamicObject noBank = rows(Runner.run(s), "yrpg_accountentry").get(0);
        // No default bank leaves an empty string, not null, in payeraccount.
        assertEquals("", noBank.getString("payeraccount"), "a supplier without a default bank account leaves no account");
        assertNull(noBank.getDynamicObject("payerbank"));

        s = scenario("reimbursement-account.json");
        // Three new steps: pick the customer payer type, choose customer 95, and save, which takes
        // the customer's default bank account.
        s.put("steps", JSON.parse("[{\"setValue\": \"payertype\", \"value\": \"bd_customer\"}, {\"setValue\": \"customer\", \"value\": 95}, {\"click\": \"save\"}]"));
        DynamicObject customer = ((DynamicObjectCollection) ((Map<?, ?>) Runner.run(s).returned).get("entry")).get(0);
        assertEquals(List.of("华联超市", "6222000055556666"), List.of(customer.getString("payername"), customer.getString("payeraccount")), "a customer's default bank account");
    }
}
