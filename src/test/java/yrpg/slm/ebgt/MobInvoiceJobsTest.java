/*
 * Runs the remaining mobile invoice scenarios through Runner and checks their effects on the bill,
 * Store and stored files. The cases relate expenses and invoices on the relate screen and by hand,
 * fill the new-entry screen and delete attachments. They also import by expense entry and import
 * into one clicked expense row. View calls are checked through the messages each run records, and
 * deletions through Store.DELETED and the file service.
 */
package yrpg.slm.ebgt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Runner.Outcome;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.fileservice.FileService;

/**
 * The rest of plugin/mob: relating invoices and expenses by hand, the relate screen, the new-entry screen,
 * deleting attachments, and importing invoices into one chosen expense entry.
 */
class MobInvoiceJobsTest {

    static Outcome run(String scenario) throws Exception {
        // Uses the same scenario folder as the other job tests.
        return Runner.run(Path.of("src/test/resources/scenarios", scenario));
    }

    @Test
    void relateScreenRefusesTwoCoursesThenReturnsTheClickedExpenseWithItsInvoice() throws Exception {
        Outcome out = run("relate-expense.json");
        // Two refusals are expected, one without and one with the invoice number in its text.
        assertTrue(out.messages.contains("showTipNotification: 同一张发票不可关联不同业务科目"));
        assertTrue(out.messages.contains("showTipNotification: 同一张发票不可关联不同业务科目,发票号为：No-1"), "one row of another course than the invoice's link");
        // The relate screen returns a map from entry key to the list of chosen row ids.
        Map<?, ?> returned = (Map<?, ?>) out.returned;
        assertEquals(List.of(7000000011L), returned.get("yrpg_ebgt_authenticity"));
        assertEquals(List.of(7000000021L), returned.get("invoiceentry"), "the row click selects the invoice already related to it");
        DynamicObjectCollection invoices = out.bills.get(0).getDynamicObjectCollection("invoiceentry");
        assertEquals(1, invoices.size(), "the last search shows one invoice");
        assertEquals("No-2", invoices.get(0).getString("invoiceno"));
        assertEquals(7000000022L, invoices.get(0).getLong("invoiceentryid"));
    }

    @Test
    void relatingByHandRefusesNoExpenseThenLinksTheChosenRows() throws Exception {
        Outcome out = run("no-auto-map.json");
        assertTrue(out.messages.stream().anyMatch(m -> m.startsWith("showForm: yrpg_invoice_relate_expen")));
        // The tip quotes the entry key itself and ends with two full stops, so the text must match
        // exactly.
        assertTrue(out.messages.contains("showTipNotification: 请先选中“yrpg_ebgt_authenticity”后再关联。。"));
        DynamicObject bill = out.bills.get(0);
        DynamicObjectCollection links = bill.getDynamicObjectCollection("yrpg_realaffiliations");
        // Two links after the run; the second joins expense row 7000000012 to invoice row
        // 7000000022.
        assertEquals(2, links.size());
        assertEquals(7000000012L, links.get(1).getLong("yrpg_exryid"));
        assertEquals(7000000022L, links.get(1).getLong("yrpg_invoid"));
        DynamicObjectCollection expenses = bill.getDynamicObjectCollection("yrpg_ebgt_authenticity");
        assertEquals("", expenses.get(0).getString("yrpg_ebgt_invoiceno"));
        // Each invoice number in the list is followed by a comma, so one invoice gives "No-2,",
        // while the unlinked row stays empty.
        assertEquals("No-2,", expenses.get(1).getString("yrpg_ebgt_invoiceno"));
        assertEquals(0, new BigDecimal("6").compareTo(expenses.get(0).getBigDecimal("yrpg_iteminoutamount")),
                "a business-travel row later in the entry does not stop the non-deductible tax of the rows before it");
        // The linked invoice row is flagged ismapexpense "1".
        assertEquals("1", bill.getDynamicObjectCollection("invoiceentry").get(1).getString("ismapexpense"));
    }

    @Test
    void newEntryScreenShowsEachExpenseRowAndTheCounts() throws Exception {
        Outcome out = run("load-new-entry.json");
        DynamicObjectCollection rows = out.bills.get(0).getDynamicObjectCollection("yrpg_entryentity1");
        assertEquals(2, rows.size());
        // Row captions are 序号 followed by the row number counted from 1.
        assertEquals("序号1", rows.get(0).getString("yrpg_entry1_text1"));
        assertEquals("张三", rows.get(0).getString("yrpg_entry1_text2"));
        assertEquals("管理费用", rows.get(0).getString("yrpg_entry1_text8"));
        // Amounts appear as plain strings such as 106.5, with no grouping and no fixed decimals.
        assertEquals("106.5", rows.get(0).getString("yrpg_entry1_text5"));
        assertEquals("", rows.get(1).getString("yrpg_entry1_text2"), "no person on the second row");
        assertEquals("车票", rows.get(1).getString("yrpg_entry1_text6"));
        // Tab captions carry counts: two entry rows, one invoice and two attachments.
        assertTrue(out.messages.containsAll(List.of("setMessage yrpg_tabpageap: 分录信息(2)", "setMessage yrpg_tabpageap1: 发票信息(1)",
                "setMessage yrpg_tabpageap11: 附件(2)")));
    }

    @Test
    void attachmentDeletionRemovesTheChosenRelationsRecordsAndFiles() throws Exception {
        Outcome out = run("h5-attach-delete.json");
        // Button text changes arrive as updateControlMetadata messages carrying the new text map.
        assertTrue(out.messages.contains("updateControlMetadata del_btn: {text=删除（3）}"), "select all counts the three");
        assertTrue(out.messages.contains("showTipNotification: 请先选择附件"), "unselected again, nothing to delete");
        DynamicObjectCollection left = out.bills.get(0).getDynamicObjectCollection("entryentity");
        assertEquals(1, left.size());
        assertEquals(802L, left.get(0).getLong("id"));
        // List equality fixes the order: relation records are deleted before the attachment
        // records.
        assertEquals(List.of("rim_attach_relation 1", "rim_attach_relation 3", "bos_attachment 901", "bos_attachment 903"), Store.DELETED);
        assertTrue(Store.find("rim_attach_relation", 4L) != null, "another bill's attachment stays");
        // Files of the deleted attachments are removed from storage, while list.pdf, whose
        // attachment stays, is kept.
        assertFalse(Files.exists(FileService.file("/att/bx001/invoice1.jpg")));
        assertFalse(Files.exists(FileService.file("/att/bx001/invoice2.jpg")));
        assertTrue(Files.exists(FileService.file("/att/bx001/list.pdf")));
        // The screen closes after the deletion.
        assertTrue(out.messages.contains("close"));

        // Second run: the same scenario with the bill entity and every attachment's fbilltype
        // switched to er_dailyreimbursebill.
        JSONObject s = MobileFormJobsTest.scenario("h5-attach-delete.json");
        s.getJSONObject("params").put("entityId", "er_dailyreimbursebill");
        s.getJSONObject("store").getJSONArray("bos_attachment").forEach(a -> ((JSONObject) a).put("fbilltype", "er_dailyreimbursebill"));
        Runner.run(s);
        // containsAll rather than equals, since this run checks only the two attachments.
        assertTrue(Store.DELETED.containsAll(List.of("bos_attachment 901", "bos_attachment 903")), "another bill type's panel attachments go too");
    }

    @Test
    void importByExpenseEntryDropsTheInvoiceAlreadyOnTheBillAndAddsAnExpenseRowForTheNewOne() throws Exception {
        Outcome out = run("import-by-entry.json");
        DynamicObject bill = Store.find("yrpg_ebgt_reimbursement_mob", 9001L);
        DynamicObjectCollection invoices = bill.getDynamicObjectCollection("invoiceentry");
        assertEquals(2, invoices.size());
        assertEquals(1, invoices.stream().filter(r -> "S-1".equals(r.getString("serialno"))).count(), "S-1 was on the bill already");
        DynamicObjectCollection expenses = bill.getDynamicObjectCollection("yrpg_ebgt_authenticity");
        assertEquals(2, expenses.size());
        DynamicObject added = expenses.get(1);
        assertEquals("No-2", added.getString("yrpg_ebgt_invoiceno"));
        assertEquals(0, new java.math.BigDecimal("53").compareTo(added.getBigDecimal("expenseamount")));
        DynamicObjectCollection items = bill.getDynamicObjectCollection("invoiceitementry");
        assertEquals(1, items.size());
        // The one new invoice line row links to the added expense row's id.
        assertEquals(added.getLong("id"), items.get(0).getLong("yrpg_itementryid"));
        // Exactly one save, of bill 9001.
        assertEquals(List.of("yrpg_ebgt_reimbursement_mob 9001"), List.copyOf(Store.SAVED));
        // The form's returned bill shows the same added row as the stored bill.
        assertEquals("No-2", out.bills.get(0).getDynamicObjectCollection("yrpg_ebgt_authenticity").get(1).getString("yrpg_ebgt_invoiceno"));
    }

    @Test
    void importInOneItemMergesTheNewInvoicesIntoTheClickedExpenseRow() throws Exception {
        Outcome out = run("import-in-one-item.json");
        DynamicObject bill = out.bills.get(0);
        DynamicObjectCollection invoices = bill.getDynamicObjectCollection("invoiceentry");
        assertEquals(List.of("S-1", "S-2"), invoices.stream().map(r -> r.getString("serialno")).toList(), "S-3 is on the parent bill already");
        DynamicObjectCollection expenses = bill.getDynamicObjectCollection("yrpg_ebgt_authenticity");
        assertEquals(2, expenses.size());
        // The first expense row is untouched, and the clicked second row takes both new invoices.
        assertEquals("", expenses.get(0).getString("yrpg_ebgt_invoiceno"));
        DynamicObject clicked = expenses.get(1);
        // The clicked row's amount comes to 159 once both invoices are merged into it.
        assertEquals(0, new java.math.BigDecimal("159").compareTo(clicked.getBigDecimal("expenseamount")));
        assertEquals("No-1,No-2,", clicked.getString("yrpg_ebgt_invoiceno"));
        // The invoice links are joined with no trailing comma, unlike the invoice numbers, and the
        // approved amount also comes to 159.
        assertEquals(List.of("C-1,C-2", 0), List.of(clicked.getString("yrpg_invoicelink"), new java.math.BigDecimal("159").compareTo(clicked.getBigDecimal("expeapproveamount"))));
        // Every invoice line row points at the clicked row 7000000012.
        assertTrue(bill.getDynamicObjectCollection("invoiceitementry").stream().allMatch(r -> r.getLong("yrpg_itementryid") == 7000000012L));
    }
}
