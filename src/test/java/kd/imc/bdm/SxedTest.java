/*
 * Tests one taxpayer's credit quota through SxedService, the download-and-return form, the sync
 * operation and two scheduled tasks, comparing quota(taxNo). The traces show that string as
 * total|available|downloaded|unused: a grant of 1000 and a download of 800 give 1000|200|800|800.
 * subtract reserves an amount per invoice and downloads more when the free unused amount falls
 * short. updateSxed then settles (true) or releases (false) the reservation, and only a settlement
 * lowers unused.
 */
package kd.imc.bdm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.lqpt.schedule.SxedDailyAutoDownScaleTask;
import kd.imc.bdm.lqpt.schedule.SxedMonthlyAutoReturnTask;
import kd.imc.bdm.lqpt.service.SxedService;

import org.junit.jupiter.api.Test;

import standin.Host;
import standin.host.FormView;

/** Credit quota (授信额度): jobs 12, 13, 15, 16, 18 and the rules they rest on. */
class SxedTest extends Fixture {
    /**
     * JUnit 5 creates a new instance per test method by default, so each test gets its own service
     * object.
     */
    private final SxedService service = new SxedService();

    // job 18
    @Test
    void serviceReservesSettlesReleasesAndRenews() {
        ep();
        grant(taxNo, 1000);
        // A grant alone downloads nothing, so the available volume that querySxed reports, which
        // later tracks the unused amount, starts at 0.
        assertEquals("0", service.querySxed(taxNo).getAvailableVolume());
        // no record yet: the first download takes the default scale 0.8 of what is available
        assertTrue(service.subtract(taxNo, "INV1", new BigDecimal("300")));
        // 0.8 of 1000 gives 800 downloaded and unused with 200 still available; the 300
        // reservation leaves unused at 800 until INV1 is settled.
        assertEquals("1000|200|800|800", quota(taxNo));
        // 800 less 300 reserved is short of 600: the top-up covers the reservation too, so the last 200 is downloaded
        assertTrue(service.subtract(taxNo, "INV2", new BigDecimal("600")));
        assertEquals("1000|0|1000|1000", quota(taxNo));
        // 100 free and nothing left to download
        assertFalse(service.subtract(taxNo, "INV4", new BigDecimal("200")));
        // Settling INV1 lowers unused from 1000 to 700. INV3's 50 fits in the 100 left free and is
        // then released, and settling INV2 brings unused to 100.
        service.updateSxed(taxNo, "INV1", true);
        assertTrue(service.subtract(taxNo, "INV3", new BigDecimal("50")));
        service.updateSxed(taxNo, "INV3", false);
        service.updateSxed(taxNo, "INV2", true);
        assertEquals("1000|0|1000|100", quota(taxNo));
        assertEquals(0, count("t_bdm_lqpt_sxed_log"));
        eq("100", new BigDecimal(service.querySxed(taxNo).getAvailableVolume()));
        eq("1000", new BigDecimal(service.querySxed(taxNo).getTotalVolume()));
        // updateSxedTime returns an empty string here, and fsyqjz is expected to fall on the last
        // day of the current month, compared through DateUtils.format.
        assertEquals("", service.updateSxedTime(taxNo, false));
        Calendar end = Calendar.getInstance();
        end.set(Calendar.DAY_OF_MONTH, end.getActualMaximum(Calendar.DAY_OF_MONTH));
        assertEquals(DateUtils.format(end.getTime()), DateUtils.format((Date) one("select fsyqjz from t_bdm_lqpt_sxed")));
    }

    /** Downloads with the queried quota given through the unit-test cache (LqptUnitTestService); stored unused|available. */
    private String down(String kysyed, String yxzed, String yxzwsyed, String minSqed) {
        // sq uses today's month, the same month as the quota row; the entry lasts 60 seconds,
        // which covers the single download that follows.
        CacheHelper.put("Lq-CXSXED", "{\"sq\": \"" + DateUtils.format(new Date(), "yyyy-MM") + "\", \"ztsxbz\": \"Y\", \"bysxed\": 2000, \"kysyed\": " + kysyed
                + ", \"yxzed\": " + yxzed + ", \"yxzwsyed\": " + yxzwsyed + "}", 60);
        boolean done = service.downLoadSxed(taxNo, minSqed == null ? null : new BigDecimal(minSqed));
        String[] q = quota(taxNo).split("\\|");
        return done + "|" + q[3] + "|" + q[1];
    }

    @Test
    void downloadRules() {
        ep();
        grant(taxNo, 100000);
        setting("bdm_lqpt", "testflag", "unittest");
        // unused below 20% of downloaded: the scale of what is available
        assertEquals("true|950|200", down("1000", "1000", "150", null));
        // ... and all of it when at most 5% of the month's quota is left
        assertEquals("true|200|0", down("50", "1000", "150", null));
        // unused below the minimum asked for: the minimum, at most what is available
        assertEquals("true|1200|300", down("1000", "1000", "500", "700"));
        assertEquals("true|700|0", down("200", "1000", "500", "700"));
        // no rule fires: nothing downloaded, the queried values are kept
        assertEquals("false|500|1000", down("1000", "1000", "500", "100"));
        assertEquals("false|0|0", down("0", "1000", "0", "100"));
        // nothing downloaded yet: the configured scale, at most 1
        appParam(1, "sxeddownloadscale", "1.5");
        // 1.5 is cut to 1, so all 2000 goes to unused and available is 0.
        assertEquals("true|2000|0", down("2000", "0", "0", null));
    }

    // job 13
    @Test
    void syncOperationStoresQuotaAndReportsFailures() {
        ep();
        grant(taxNo, 1000);
        // taxNo2 gets unit LQ404, for which the test expects a no-such-unit error, and the third
        // row names NOLQPT, which has no enterprise; all rows start at version 5.
        ep(2, taxNo2, "LQ404", "1", 0);
        sql("insert into t_bdm_lqpt_sxed (fid, fnsrsbh, fsq, fversion) values (1, ?, ?, 5), (2, ?, ?, 5), (3, 'NOLQPT', ?, 5)",
                taxNo, month, taxNo2, month, month);
        OperationResult result = Host.executeOperation("sync", "kd.imc.bdm.lqpt.formplugin.op.LqptSxedSyncOp",
                BusinessDataServiceHelper.load(new Object[]{1L, 2L, 3L}, EntityMetadataCache.getDataEntityType("bdm_lqpt_sxed")));
        // One failure makes the whole result unsuccessful, yet row 1 still counts as a success and
        // its quota is stored, so failures are reported per row.
        assertFalse(result.isSuccess());
        assertEquals(Collections.singletonList(1L), result.getSuccessPkIds());
        // Errors are keyed by pk so each row's message is checked apart, whatever order they come
        // in.
        Map<Object, String> errors = new HashMap<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            errors.put(info.getPkValue(), info.getMessage());
        }
        assertEquals("税号NOLQPT没有乐企开票通道。", errors.get(3L));
        assertTrue(errors.get(2L).contains("通过平台序号未查询到此直连单位信息"), errors.get(2L));
        assertEquals("1000|1000|0|0", quota(taxNo));
        // The synced row now holds 1000 total and available with nothing downloaded, and fversion
        // has risen from 5 to 6.
        eq("6", one("select fversion from t_bdm_lqpt_sxed where fid = 1"));
    }

    // job 12
    @Test
    void downloadFormReturnsTheChosenAmount() throws Exception {
        sql("insert into t_bdm_lqpt_sxed (fid, fkysyed, fyxzwsyed) values (7, 1234.56, 300)");
        // pk picks quota row 7; operateKey down or back picks the title and the isDown value
        // returned. The down form proposes the whole available amount, fkysyed.
        FormView view = form("bdm_lqpt_sxed_downandback", "lqpt.formplugin.LqptSxedDownAndBackPlugin", "pk", 7L, "operateKey", "down");
        assertTrue(view.getEffects().contains("setFormTitle: 授信额度下载"));
        eq("1234.56", view.getModel().getValue("applyquota"));
        set(view, "applyquota", new BigDecimal("1000"));
        view.click("btnok");
        // On OK the form returns a map of the chosen applyquota and isDown, then closes.
        Map<?, ?> data = (Map<?, ?>) view.getReturnData();
        eq("1000", data.get("applyquota"));
        assertEquals(true, data.get("isDown"));
        assertTrue(view.isClosed());
    }

    @Test
    void returnAmountIsLimitedToUnused() throws Exception {
        // The return limit is the unused 300.01, not the available 1. 300.02 is refused and the
        // form stays open, while exactly 300.01 passes, so the bound is inclusive.
        sql("insert into t_bdm_lqpt_sxed (fid, fkysyed, fyxzwsyed) values (7, 1, 300.01)");
        FormView view = form("bdm_lqpt_sxed_downandback", "lqpt.formplugin.LqptSxedDownAndBackPlugin", "pk", 7L, "operateKey", "back");
        assertTrue(view.getEffects().contains("setFormTitle: 授信额度退回"));
        set(view, "applyquota", new BigDecimal("300.02"));
        view.click("btnok");
        assertEquals("showErrorNotification: 超过可退回额度，剩余可退回额度为：300.01。", last(view));
        assertFalse(view.isClosed());
        set(view, "applyquota", new BigDecimal("300.01"));
        view.click("btnok");
        assertEquals(false, ((Map<?, ?>) view.getReturnData()).get("isDown"));
        assertTrue(view.isClosed());
    }

    // job 15
    @Test
    void dailyTaskDownloadsScaleOfWhatIsLeft() {
        // Both taxpayers get 1000 and a daily scale of 0.25, but only taxNo downloads first, 0.8
        // of 1000, leaving 200 available.
        ep();
        ep(2, taxNo2, UNIT, "1", 0);
        for (long org : new long[]{1, 2}) {
            grant(org == 1 ? taxNo : taxNo2, 1000);
            appParam(org, "dailydownloadscale", "0.25");
        }
        service.downLoadSxedFromLqpt(taxNo);
        // 0.25 of the 200 left is 50, so downloaded rises to 850 and available falls to 150.
        new SxedDailyAutoDownScaleTask().execute(RequestContext.get(), new HashMap<>());
        assertEquals("1000|150|850|850", quota(taxNo));
        // a taxpayer without a quota record this month is left alone
        assertEquals(0, count("t_bdm_lqpt_sxed where fnsrsbh = ?", taxNo2));
    }

    // job 16
    @Test
    void monthlyTaskReturnsShareOncePerMonth() {
        // Each taxpayer gets its own org (1 to 3), a monthly share, a grant of 1000 and a first
        // download of 800, so each starts at 1000|200|800|800.
        String[] taxNos = {taxNo, taxNo2, taxNo + "C"};
        String[] shares = {"0.5", "0", "1.5"};
        for (int i = 0; i < 3; i++) {
            ep(i + 1, taxNos[i], UNIT, "1", 0);
            appParam(i + 1, "monthlyrefundamount", shares[i]);
            grant(taxNos[i], 1000);
            service.downLoadSxedFromLqpt(taxNos[i]);
        }
        Map<String, Object> params = new HashMap<>();
        params.put("unittest", "1");
        new SxedMonthlyAutoReturnTask().execute(RequestContext.get(), params);
        // The second run changes nothing: taxNo returns 0.5 of its 800 unused, 400, once, ending
        // at 1000|600|400|400.
        new SxedMonthlyAutoReturnTask().execute(RequestContext.get(), params);
        assertEquals("1000|600|400|400", quota(taxNo));
        // no share configured: nothing; more than all: all
        assertEquals("1000|200|800|800", quota(taxNo2));
        assertEquals("1000|1000|0|0", quota(taxNo + "C"));
    }
}
