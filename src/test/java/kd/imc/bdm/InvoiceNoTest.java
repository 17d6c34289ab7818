/*
 * Tests InvoiceNoService's number allocation for a tax number. A pre-assigned range (a
 * t_bdm_lqpt_yfm row) is fetched and split a quarter at a time into a pool of single numbers in
 * t_bdm_lqpt_invoiceno. getInvoiceNo claims pool numbers in ascending order; sendBack frees a
 * number and invoiceSuccess removes it from the pool. Manually collected numbers form their own
 * range with collect type '1' and are never handed out by getInvoiceNo. Type E08 instead builds
 * toll numbers from the year, the tax office code, a four-digit mapping code and a per-year
 * sequence shared between taxpayers. The cache key taxNo-yy holds allocation state between calls,
 * so tests remove it to force a reload.
 */
package kd.imc.bdm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.util.concurrent.Uninterruptibles;

import java.math.BigInteger;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.lqpt.service.InvoiceNoService;

import org.junit.jupiter.api.Test;

import standin.host.FormView;

/** Invoice numbers (赋码): jobs 11 and 19, range splitting, claims and toll numbers. */
class InvoiceNoTest extends Fixture {
    /**
     * The two-digit current year is the fyear stored on ranges, part of the cache key and the
     * prefix of toll numbers.
     */
    private final InvoiceNoService service = new InvoiceNoService();
    private final String yy = DateUtils.format(new Date(), "yy");

    /**
     * BigInteger keeps the addition exact for numbers longer than a long can hold, such as
     * twenty-digit toll numbers.
     */
    private static String plus(String number, int n) {
        return new BigInteger(number).add(BigInteger.valueOf(n)).toString();
    }

    // job 19
    @Test
    void numbersAreHandedOutReturnedAndUsed() {
        ep();
        // The first call fetches a range of 400 numbers starting at the returned one. It moves 100
        // into the pool and leaves 300 unsplit.
        String first = service.getInvoiceNo(taxNo, new Date());
        Map<String, Object> yfm = rows("select ffpqshm, ffpzzhm, flysl, fsysl, fyear, fcollecttype from t_bdm_lqpt_yfm").get(0);
        assertEquals(first, yfm.get("ffpqshm"));
        assertEquals(plus(first, 399), yfm.get("ffpzzhm"));
        assertEquals("400|300|" + yy + "|0", yfm.get("flysl") + "|" + yfm.get("fsysl") + "|" + yfm.get("fyear") + "|" + yfm.get("fcollecttype"));
        assertEquals(100, count("t_bdm_lqpt_invoiceno"));
        // Passing the type "E01" draws from the same pool, so the next number is first + 1.
        String second = service.getInvoiceNo(taxNo, new Date(), "E01");
        assertEquals(plus(first, 1), second);
        // The returned number stays in the pool with status '0', while the used one leaves it: 100
        // becomes 99.
        service.sendBack(taxNo, first);
        service.invoiceSuccess(taxNo, second);
        assertEquals("0", one("select fstatus from t_bdm_lqpt_invoiceno where fid = ?", first));
        assertEquals(99, count("t_bdm_lqpt_invoiceno"));
    }

    @Test
    void rangesAreSplitInOrderAndTakenNumbersSkipped() {
        ep();
        // below the least pre-assignment: 100 numbers, split a quarter at a time
        setting("bdm_lqpt", "yfm", "50");
        String first = service.getInvoiceNo(taxNo, new Date());
        assertEquals("100|75", row("select flysl, fsysl from t_bdm_lqpt_yfm"));
        assertEquals(25, count("t_bdm_lqpt_invoiceno"));
        // another caller claimed the next number: its claim fails and the one after is handed out
        sql("update t_bdm_lqpt_invoiceno set fstatus = '1' where fid = ?", plus(first, 1));
        assertEquals(plus(first, 2), service.getInvoiceNo(taxNo, new Date()));
        // manually collected numbers stay out of the pool; a used-up pool splits the range's next quarter
        assertTrue(service.collectInvoiceNoByHandler(taxNo, 5));
        // Marks the whole pool as used, frees only the manual numbers, and drops the cache. The
        // next call must skip the free manual numbers and split the range's second quarter,
        // starting at first + 25.
        sql("update t_bdm_lqpt_invoiceno set fstatus = '1'");
        sql("update t_bdm_lqpt_invoiceno set fstatus = '0' where fcollecttype = '1'");
        CacheHelper.remove(taxNo + '-' + yy);
        assertEquals(plus(first, 25), service.getInvoiceNo(taxNo, new Date()));
        // Two quarters are now split, leaving 100 - 50 = 50.
        assertEquals("100|50", row("select flysl, fsysl from t_bdm_lqpt_yfm where fcollecttype = '0'"));
    }

    @Test
    void tollNumbersCarryYearProvinceAndMappingCode() {
        ep();
        ep(2, taxNo2, UNIT, "1", 0);
        aws();
        // Enterprise 1 has a tax office code and enterprise 2 has an empty one, which is refused
        // below.
        sql("insert into t_bdm_enterprise_info (fid, fepinfo, fzgswskfjdm) values (1, 1, '13100000000'), (2, 2, '')");
        String n1 = service.getInvoiceNo(taxNo, new Date(), "E08");
        String n2 = service.getInvoiceNo(taxNo, new Date(), "E08");
        String code = (String) one("select fconfig_value from t_invsm_param_configuration where fconfig_key = ?", taxNo);
        assertEquals(1, count("t_invsm_param_configuration where fconfig_key = ?", taxNo));
        assertTrue(code.matches("\\d{4}"), code);
        // A toll number is yy, four digits tied to the office code, the four-digit mapping code
        // and a ten-digit sequence. Consecutive calls step the sequence by one.
        assertEquals(yy + "3179" + code + "0000000000", n1);
        assertEquals(yy + "3179" + code + "0000000001", n2);
        // The year's sequence stands at 1000 after taxNo's first draw, so the next taxpayer's
        // block starts at 1000 (see the 0000001000 below).
        eq("1000", one("select fcurrentmaxid from t_bdm_lqpt_toll_sequence where fyear = ?", yy));
        assertEquals("主管税务所科分局为空，请在企业信息中维护。",
                assertThrows(RuntimeException.class, () -> service.getInvoiceNo(taxNo2, new Date(), "E08")).getMessage());
        sql("update t_bdm_enterprise_info set fzgswskfjdm = '13100000000'");
        // A mapping code of three digits is refused; four are required.
        setting("bdm_lqpt_tollcode", taxNo2, "123");
        assertEquals("通行费发票号码映射编码长度异常，请联系客服人工维护。",
                assertThrows(RuntimeException.class, () -> service.getInvoiceNo(taxNo2, new Date(), "E08")).getMessage());
        // a second taxpayer's numbers carry its own province and mapping code
        sql("update t_bdm_enterprise_info set fzgswskfjdm = '14403000000' where fid = 2");
        setting("bdm_lqpt_tollcode", taxNo2, "0002");
        assertEquals(yy + "44790002" + "0000001000", service.getInvoiceNo(taxNo2, new Date(), "E08"));
        // both taxpayers drawing at once in a new year take separate blocks of that year's sequence
        for (int year = 2001; year <= 2040; year++) {
            Date date = java.sql.Date.valueOf(year + "-06-01");
            // The latch releases the other thread just as this thread calls, so both reach the
            // sequence together.
            CountDownLatch start = new CountDownLatch(1);
            Thread other = new Thread(() -> {
                Uninterruptibles.awaitUninterruptibly(start);
                service.getInvoiceNo(taxNo2, date, "E08");
            });
            other.start();
            start.countDown();
            service.getInvoiceNo(taxNo, date, "E08");
            Uninterruptibles.joinUninterruptibly(other);
        }
        assertEquals("40|80000", row("select count(*), sum(fcurrentmaxid) from t_bdm_lqpt_toll_sequence"));
    }

    // job 11
    @Test
    void collectFormCollectsARangeForTheOrgsTaxNo() throws Exception {
        ep();
        FormView list = form("bdm_lqpt_yfm", "lqpt.formplugin.LqptYfmListPlugin");
        list.itemClick("collectinvoiceno", "collectinvoiceno");
        assertTrue(list.getEffects().stream().anyMatch(e -> e.startsWith("showForm") && e.contains("\"bdm_lqpt_invoicenocollect\"")
                && e.contains("\"closeCallBack\":\"collectinvoiceno\"") && e.contains("\"showType\":\"Modal\"")));
        // The collect dialog is opened directly with the same plugin class.
        FormView collect = form("bdm_lqpt_invoicenocollect", "lqpt.formplugin.LqptYfmListPlugin");
        set(collect, "collectsize", 20);
        collect.click("btnok");
        // With no org chosen, taxno is empty and the click is refused before the size is checked.
        assertEquals("showErrorNotification: “纳税人识别号”不能为空。", last(collect));
        set(collect, "orginfo", BusinessDataServiceHelper.loadSingle(1L, "bdm_org"));
        assertEquals(taxNo, collect.getModel().getValue("taxno"));
        set(collect, "orginfo", null);
        assertNull(collect.getModel().getValue("taxno"));
        set(collect, "orginfo", BusinessDataServiceHelper.loadSingle(1L, "bdm_org"));
        set(collect, "collectsize", 1001);
        collect.click("btnok");
        // 1001 is outside the allowed (0, 1000] range, so nothing is collected.
        assertEquals("showErrorNotification: 领用张数范围（0,1000]。", last(collect));
        set(collect, "collectsize", 20);
        collect.click("btnok");
        // A valid collect closes the dialog and writes a range of exactly 20 numbers, all used at
        // once: 20 collected, 0 left.
        assertTrue(collect.isClosed());
        assertEquals(20, count("t_bdm_lqpt_invoiceno where fcollecttype = '1' and fnsrsbh = ?", taxNo));
        assertEquals("20|0", row("select flysl, fsysl from t_bdm_lqpt_yfm where fcollecttype = '1'"));
        // The list's close callback answers by refreshing.
        list.closedCallBack();
        assertTrue(list.getEffects().contains("invokeOperation: refresh"));
        set(collect, "taxno", "NOLQPT");
        collect.click("btnok");
        assertEquals("showErrorNotification: 该组织没有乐企开票通道。", last(collect));
    }
}
