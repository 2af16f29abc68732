/*
 * Drives the invoice import, cloud-status and invoice-page jobs by passing JSON scenarios to
 * Runner.run and checking three kinds of result: the bills Store.find returns, the messages
 * collected in the Outcome, and the statuses held in InvoiceCloud.STATUSES. Several tests load a
 * scenario, edit the parsed JSON in place and run it a second time. Those reruns expect results
 * built from the scenario's own store and cloud data, not from the previous run's results. Store
 * and InvoiceCloud are read through static members, and each test reads them only after Runner.run
 * has returned.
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
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.mozilla.javascript.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import host.InvoiceCloud;
import host.Runner;
import host.Runner.Outcome;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import yrpg.slm.ebgt.common.utils.invoice.UpdateInvoiceStatusRespParam;

/**
 * The invoice engine: invoices imported into a mobile daily reimbursement bill, and the invoice cloud's calls,
 * run from scenarios through the host stand-in's runner (the invoice cloud stand-in on loopback).
 */
class InvoiceEngineJobsTest {

    /**
     * Reads the named file under src/test/resources/scenarios as UTF-8 and parses it with
     * Feature.OrderedField, which keeps each object's keys in file order. The returned object is
     * mutable, and the tests rely on that to change a scenario before running it.
     */
    static JSONObject scenario(String name) throws Exception {
        return JSON.parseObject(new String(Files.readAllBytes(Path.of("src/test/resources/scenarios", name)), StandardCharsets.UTF_8), Feature.OrderedField);
    }

    /**
     * Lists one field of every row as a string, in row order, so a whole column can be compared
     * with a single List.of.
     */
    static List<String> column(DynamicObjectCollection rows, String field) {
        return rows.stream().map(r -> r.getString(field)).collect(Collectors.toList());
    }

    @Test
    void chosenInvoicesBecomeInvoiceRowsAndOneMergedMappedOffsetExpenseRowAndTheAmountsFollow() throws Exception {
        Outcome out = Runner.run(scenario("mob-import-invoices.json"));
        DynamicObject bill = Store.find("yrpg_ebgt_reimbursement_mob", 9001L);
        // S-1 is on the bill already: it is not imported twice
        assertEquals(List.of("S-1", "S-2", "S-3"), column(bill.getDynamicObjectCollection("invoiceentry"), "serialno"));
        // compareTo is used instead of equals so that 30 and 30.00 count as the same amount. Index
        // 2 is S-3, the third serial number checked above.
        assertEquals(0, new BigDecimal("30").compareTo(bill.getDynamicObjectCollection("invoiceentry").get(2).getBigDecimal("totalamount")));
        assertEquals(3, bill.getDynamicObjectCollection("invoiceitementry").size(), "one row per invoice line of S-2 and S-3");
        DynamicObjectCollection expenses = bill.getDynamicObjectCollection("yrpg_ebgt_authenticity");
        // the manual row of 20 stays, the manual row of 0 is deleted, S-2 and S-3 merge into one row of 53 + 30
        assertEquals(2, expenses.size());
        // The kept manual row stays first and keeps its id 811, ahead of the merged row.
        assertEquals(811L, expenses.get(0).getLong("id"));
        assertEquals("1", expenses.get(1).getString("itemfrom"));
        assertEquals(0, new BigDecimal("83").compareTo(expenses.get(1).getBigDecimal("yrpg_ebgt_realexattot")));
        // The regex accepts both join orders, so the test does not depend on which merged invoice
        // is listed first.
        assertTrue(expenses.get(1).getString("yrpg_ebgt_invoiceno").matches("No-3,No-2|No-2,No-3"));
        // the invoice lines map to the expense item of the mapping rule; the tax of the offset invoice type is deductible
        assertEquals(501L, expenses.get(1).getDynamicObject("expenseitem").getPkValue());
        assertTrue(expenses.get(1).getBoolean("offset"));
        // The two figures add back to the row's 83: 4.7 of deductible tax plus 78.3 in
        // orientryamount.
        assertEquals(0, new BigDecimal("4.7").compareTo(expenses.get(1).getBigDecimal("deductibletax")));
        assertEquals(0, new BigDecimal("78.3").compareTo(expenses.get(1).getBigDecimal("orientryamount")));
        // The second invoice line must carry the merged expense row's id in yrpg_itementryid.
        assertEquals(expenses.get(1).getLong("id"), bill.getDynamicObjectCollection("invoiceitementry").get(1).getLong("yrpg_itementryid"));
        // the invoice's and the invoice line's own fields land on their rows
        DynamicObject s3 = bill.getDynamicObjectCollection("invoiceentry").get(2);
        // List.of boxes the three values, so the boolean, the string "6" and the int 1 must each
        // match in type as well as in value.
        assertEquals(List.of(true, "6", 1), List.of(s3.getBoolean("offset_invoice"), s3.getString("alltaxrate"), s3.getInt("count")));
        assertEquals(0, new BigDecimal("1.7").compareTo(s3.getBigDecimal("offsetamount")));
        DynamicObject pen = bill.getDynamicObjectCollection("invoiceitementry").get(0);
        assertEquals(List.of(new BigDecimal("25"), new BigDecimal("2")), List.of(pen.getBigDecimal("yrpg_unitprice"), pen.getBigDecimal("yrpg_num")));
        assertTrue(out.messages.contains("setText yrpg_lbl_invoicecount: 3"));
        assertTrue(out.messages.contains("setText yrpg_labelapamountt: ￥ 189"));
        // 103 is the kept manual 20 plus the merged 83, shown with four decimals.
        assertTrue(out.messages.contains("setText yrpg_labelap: 103.0000"));

        // the merge rule compares the lines' tax rates: a line of another rate gets its own expense row
        JSONObject s = scenario("mob-import-invoices.json");
        // Walks to the second item of the third invoice returned by the first step, so the rerun
        // changes the rate of only one line.
        JSONObject clip = s.getJSONArray("steps").getJSONObject(0).getJSONObject("returnData").getJSONArray("invoiceData").getJSONObject(2).getJSONArray("items").getJSONObject(1);
        clip.put("taxRate", 0.03);
        Runner.run(s);
        // The expected count is three rows, not the first run's two plus more, so the rerun must
        // start from the scenario's store rather than from the first run's bill.
        assertEquals(3, Store.find("yrpg_ebgt_reimbursement_mob", 9001L).getDynamicObjectCollection("yrpg_ebgt_authenticity").size());
    }

    @Test
    void theDeductionScriptOfTheInvoiceTypeLeavesNoScriptContextOnTheThread() throws Exception {
        JSONObject s = scenario("mob-import-invoices.json");
        // Gives the first invoice type a constant-true script. The check here is only that running
        // the script leaves the thread without a context.
        s.getJSONObject("store").getJSONArray("er_invoicetype").getJSONObject(0).put("js", "1 > 0");
        Runner.run(s);
        // Rhino's Context.getCurrentContext returns null on a thread with no entered context, so a
        // Context.enter without a matching exit would fail here.
        assertNull(Context.getCurrentContext(), "the context entered for each invoice line is exited");
    }

    @Test
    void serialNumbersFromTheCloudAreQueriedWithATokenAndImportedWithTheirImages() throws Exception {
        Outcome out = Runner.run(scenario("mob-import-from-cloud.json"));
        DynamicObject bill = Store.find("yrpg_ebgt_reimbursement_mob", 9002L);
        // only the two invoices the cloud named (S-7 stays in the cloud), with the cloud's amounts
        assertEquals(List.of("S-5", "S-6"), column(bill.getDynamicObjectCollection("invoiceentry"), "serialno"));
        assertEquals(0, new BigDecimal("212").compareTo(bill.getDynamicObjectCollection("invoiceentry").get(0).getBigDecimal("totalamount")));
        DynamicObjectCollection expenses = bill.getDynamicObjectCollection("yrpg_ebgt_authenticity");
        // Both imported invoices end up in a single expense row.
        assertEquals(1, expenses.size());
        assertEquals(0, new BigDecimal("222.6").compareTo(expenses.get(0).getBigDecimal("yrpg_ebgt_realexattot")));
        // the invoice images the cloud named are downloaded from it onto the attachment panel
        assertTrue(out.messages.contains("upload attachmentpanel: 打印发票.pdf (23 bytes)"), out.messages.toString());
        assertTrue(out.messages.contains("upload attachmentpanel: 快递发票.pdf (23 bytes)"));
    }

    @Test
    void aClientTheCloudRefusesGetsNoTokenAndImportsNothing() throws Exception {
        JSONObject s = scenario("mob-import-from-cloud.json");
        // Putting a wrong secret into the store's first invoice cloud config makes the token
        // request fail.
        s.getJSONObject("store").getJSONArray("er_bd_kdinvoicecloudcfg").getJSONObject(0).put("client_secret", "wrong");
        Outcome out = Runner.run(s);
        // The notification must contain both the token-failure text and the cloud's
        // signature-error text.
        assertTrue(out.messages.stream().anyMatch(m -> m.startsWith("showErrorNotification") && m.contains("获取token失败") && m.contains("签名错误")), out.messages.toString());
        // After the failed token request the bill has no invoice rows and does not appear in
        // Store.SAVED.
        assertTrue(Store.find("yrpg_ebgt_reimbursement_mob", 9002L).getDynamicObjectCollection("invoiceentry").isEmpty());
        assertFalse(Store.SAVED.contains("yrpg_ebgt_reimbursement_mob 9002"));
    }

    @Test
    void invoiceStatusIsUpdatedInTheCloudAndAnUnknownInvoiceIsRefused() throws Exception {
        JSONObject s = scenario("invoice-status.json");
        Outcome out = Runner.run(s);
        // returned holds the job's response object; it is cast here so that isSuccess can be read.
        assertTrue(((UpdateInvoiceStatusRespParam) out.returned).isSuccess());
        assertEquals("30", InvoiceCloud.STATUSES.get("S-5"));
        assertEquals("30", InvoiceCloud.STATUSES.get("S-6"));
        assertEquals("0", InvoiceCloud.STATUSES.get("S-7"));
        // S-9 is no invoice of the cloud: the update is refused and changes none of its invoices
        JSONObject request = s.getJSONArray("steps").getJSONObject(0).getJSONArray("args").getJSONObject(0);
        request.put("invoiceStatus", "audited");
        request.put("invoiceData", JSON.parse("[{\"serialNo\": \"S-6\"}, {\"serialNo\": \"S-9\"}]"));
        Outcome refused = Runner.run(s);
        assertFalse(((UpdateInvoiceStatusRespParam) refused.returned).isSuccess());
        assertEquals("0", InvoiceCloud.STATUSES.get("S-6"), "the cloud's own data again, as the run starts it afresh");
        assertTrue(((UpdateInvoiceStatusRespParam) refused.returned).getDescription().contains("0001"));
    }

    @Test
    void theInvoiceButtonOpensTheCloudPageOnlyForACompanyWithAnInvoiceCloudConfig() throws Exception {
        JSONObject s = scenario("mob-open-invoice-page.json");
        Outcome opened = Runner.run(s);
        // The form must open floating, with callback IMPORT_INVOICE_IN_MOB, and its parameters
        // must carry the org, the bill and the tax number from the scenario.
        assertTrue(opened.messages.stream().anyMatch(m -> m.startsWith("showForm: rim_mobile_index Floating callback IMPORT_INVOICE_IN_MOB")
                && m.contains("orgId=100") && m.contains("billId=9003") && m.contains("taxNo=91440300TAX")), opened.messages.toString());
        // Removing the first entry of the scenario's bills list is the change that, going by the
        // tip expected next, leaves the org without an invoice cloud config.
        s.getJSONArray("bills").remove(0);
        Outcome refused = Runner.run(s);
        assertTrue(refused.messages.contains("showTipNotification: 请先维护组织的发票云配置。"), refused.messages.toString());
        // The refusal shows only a tip, and no form of any kind is opened.
        assertFalse(refused.messages.stream().anyMatch(m -> m.startsWith("showForm")));
    }
}
