/*
 * Tests LqptService.send and the services built on it against the test environment. send validates
 * configuration before any request and maps platform and HTTP failures to error codes. It routes
 * by issue channel to an ability, and logs each call in the background. SpbmAndSlvService
 * downloads tax codes and rates and merges them into t_er_taxclasscode. The scheduled tasks keep a
 * once-a-day mark in CacheHelper, so tests remove that mark first. InvoiceCollectionService
 * validates its parameters and depends on ApiRateLimiterManager, whose per-second counts and retry
 * setting are shared static state that the tests restore.
 */
package kd.imc.bdm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.util.Date;
import java.util.HashMap;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.lqpt.model.request.base.sxed.SxedDownLoadRequest;
import kd.imc.bdm.lqpt.model.request.base.sxed.SxedQueryRequest;
import kd.imc.bdm.lqpt.model.response.LqptResponse;
import kd.imc.bdm.lqpt.model.response.base.SpbmResponseItem;
import kd.imc.bdm.lqpt.model.response.base.sxed.SxedQueryResponse;
import kd.imc.bdm.lqpt.schedule.LqptTask;
import kd.imc.bdm.lqpt.schedule.TaxCodeUpdateTask;
import kd.imc.bdm.lqpt.service.LqptService;
import kd.imc.bdm.lqpt.service.SpbmAndSlvService;
import kd.imc.bdm.lqpt.service.ability.LqptAbilityService;
import kd.imc.bdm.lqpt.service.collect.ApiRateLimiterManager;
import kd.imc.bdm.lqpt.service.collect.InvoiceCollectionService;

import org.junit.jupiter.api.Test;

/** LQPT transport and services: jobs 14, 17, 20, 21, 22 and their rules. */
class LqptServiceTest extends Fixture {

    /**
     * Builds a quota query carrying only the tax number and sends it through a new LqptService.
     */
    private static LqptResponse query(String taxNo) {
        SxedQueryRequest request = new SxedQueryRequest();
        request.setNsrsbh(taxNo);
        return new LqptService().send(request);
    }

    // job 22
    @Test
    void sendEncryptsRoutesAndLogs() throws Exception {
        ep();
        grant(taxNo, 1000);
        LqptResponse response = query(taxNo);
        assertEquals("0000", response.getErrcode());
        // The quota granted above comes back as the remaining quota.
        eq("1000", ((SxedQueryResponse) response.getData()).getBysxed());
        String log = null;
        // The log row is saved in the background, so the test polls for up to 50 × 100 ms before
        // comparing.
        for (int i = 0; i < 50 && log == null; i++) {
            Thread.sleep(100);
            log = row("select fservice, ferror_code, forg, freq_keyword, fresponse from t_bdm_lqpt_log where ftax_no = ?", taxNo);
        }
        // The log holds the service id, the error code, org 1, the tax number as keyword and the
        // request id as response.
        assertEquals("202007CXSXED|0000|1|" + taxNo + "|" + response.getRequestId(), log);
        // a use unit sends as its access unit, with the access unit's secret
        ep(2, taxNo2, "LQ002", "2", 1);
        assertEquals("0000", query(taxNo2).getErrcode());
    }

    @Test
    void configurationIsCheckedBeforeSending() {
        // The checks run in order: an empty tax number gives 6010 and an unknown enterprise gives
        // 6015. A blank access unit then gives 6013, and a blank URL gives 6016.
        assertEquals("6010", query("").getErrcode());
        assertEquals("6015", query(taxNo).getErrcode());
        ep(1, taxNo, "", "1", 0);
        assertEquals("6013", query(taxNo).getErrcode());
        setting("bdm_lqpt", "url", "");
        assertEquals("6016", query(taxNo).getErrcode());
    }

    @Test
    void platformErrorsAreMapped() throws Exception {
        ep();
        // LQ404 is a unit the platform does not know, so the query comes back as business failure
        // 694054.
        ep(2, taxNo2, "LQ404", "1", 0);
        assertEquals("694054|true|乐企返回错误，错误信息：通过平台序号未查询到此直连单位信息", text(query(taxNo2)));
        // Nothing was granted to taxNo, so applying for 10 exceeds the remaining 0 and gives 6902.
        SxedDownLoadRequest down = new SxedDownLoadRequest();
        down.setNsrsbh(taxNo);
        down.setSqed(BigDecimal.TEN);
        down.setSqlx("0");
        assertEquals("6902|true|申请下载额度超过可用剩余额度0", text(new LqptService().send(down)));
        // A local server answers every request with 503 and the body "busy". The code becomes 69
        // followed by the status, it is not a business failure, and the request did reach the
        // platform.
        HttpServer busy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        busy.createContext("/", ex -> {
            ex.sendResponseHeaders(503, 4);
            ex.getResponseBody().write("busy".getBytes());
            ex.close();
        });
        busy.start();
        setting("bdm_lqpt", "url", "http://127.0.0.1:" + busy.getAddress().getPort() + "/");
        LqptResponse unavailable = query(taxNo);
        // The server is stopped before the next query, so that query fails to connect and gets
        // 6099.
        busy.stop(0);
        assertEquals("69503|false|busy|true", text(unavailable) + "|" + unavailable.isRequestLq());
        assertEquals("6099", query(taxNo).getErrcode());
    }

    /**
     * Joins error code, business-failure flag and description for one-line comparisons.
     */
    private static String text(LqptResponse r) {
        return r.getErrcode() + "|" + r.isBusinessFail() + "|" + r.getDescription();
    }

    @Test
    void issueChannelOneUsesTheOtherAbility() {
        ep();
        sql("update t_bdm_enterprise_baseinfo set fissuechannel = '1'");
        SxedQueryRequest request = new SxedQueryRequest();
        request.setNsrsbh(taxNo);
        // Issue channel '1' routes to ability 202077 and channel '2' to 202007, and the send still
        // succeeds.
        assertEquals("202077", LqptAbilityService.newInstance(request, new LqptService().getLqEpConfig(taxNo)).getAbilityId());
        assertEquals("0000", new LqptService().send(request).getErrcode());
        sql("update t_bdm_enterprise_baseinfo set fissuechannel = '2'");
        assertEquals("202007", LqptAbilityService.newInstance(request, new LqptService().getLqEpConfig(taxNo)).getAbilityId());
    }

    // job 20
    @Test
    void taxCodesAndRatesAreDownloadedAndSyncedToBaseData() {
        ep();
        SpbmAndSlvService service = new SpbmAndSlvService();
        java.util.List<SpbmResponseItem> items = service.querySpbmFromLq(taxNo);
        // The download stores all 26 codes under the tax number, including the two checked by
        // number.
        assertEquals(26, items.size());
        assertEquals(26, count("t_bdm_lqpt_spbm where fnsrsbh = ?", taxNo));
        assertEquals(2, count("t_bdm_lqpt_spbm where fnumber in ('1070101010000000000', '1030301010000000000')"));
        service.queryLvFromLq(taxNo);
        assertEquals("0.13,0.09,0.06,0", row("select listagg(fslzsl, ',') within group (order by fslzsl desc) from t_bdm_lqpt_sl"
                + " where fnsrsbh = ?", taxNo));
        // a save that fails after the delete keeps what was stored: another taxpayer's rows hold the next ids
        long next = (Long) one("select next value for standin_seq");
        sql("insert into t_bdm_lqpt_sl (fid, fnsrsbh) select x, ? from system_range(?, ?)", taxNo2, next + 1, next + 200);
        sql("insert into t_bdm_lqpt_spbm (fid, fnsrsbh) select x, ? from system_range(?, ?)", taxNo2, next + 1, next + 200);
        assertThrows(IllegalStateException.class, () -> service.queryLvFromLq(taxNo));
        assertThrows(IllegalStateException.class, () -> service.querySpbmFromLq(taxNo));
        assertEquals("4|26", row("select count(*), (select count(*) from t_bdm_lqpt_spbm where fnsrsbh = ?) from t_bdm_lqpt_sl"
                + " where fnsrsbh = ?", taxNo, taxNo));
        // 101010101 is among the downloaded codes, with an old name and rate. Code 9 is not
        // downloaded and starts as fenable '1'.
        sql("insert into t_er_taxclasscode (fid, fmergecode, fname, ftaxrate, fenable) values"
                + " (101010101, '1010101010000000000', '旧稻谷', 0.1, '0'), (9, '9999999999999999999', '停用', 0, '1')");
        setting("bdm_lqpt", "taxCode", "1");
        service.syncTaxCode2Base("V2", items);
        // The 26 downloaded codes plus code 9, which is absent from the download, give 27.
        assertEquals(27, count("t_er_taxclasscode"));
        String fields = "select fname, ftaxrate, fenable, fstatus, fversion, fnumber, flongnumber, flevel, fparent, fparentnum, fsumitem"
                + " from t_er_taxclasscode where fid = ?";
        // The existing code takes the downloaded name and rate and version V2, keeping its own
        // number fields.
        assertEquals("稻谷|0.09|1|C|V2|||0|0||false", row(fields, 101010101));
        // A code missing from the download keeps its name but is disabled and stamped V2.
        assertEquals("停用|0|0||V2|||0|0||false", row(fields, 9));
        // A new code gets its long number from its ancestors' codes, level 4 and parent 1010101.
        // The summary code 1 has no parent number and is a summary item.
        assertEquals("小麦|0.09|1|C||101010102|1.101.10101.1010101.101010102|4|1010101|1010101|false", row(fields, 101010102));
        assertEquals("货物|0|1|C||1|1|0|0|null|true", row(fields, 1));
    }

    // job 17
    @Test
    void taxCodeTaskSyncsFromTheFirstWorkingEnterpriseOnceADay() {
        // Drops the day mark so the task runs now.
        CacheHelper.remove("bdmTaxCodeUpdateTask");
        // Enterprise 1 fails against LQ404, so the task moves on to enterprise 2 and syncs from
        // it.
        ep(1, taxNo2, "LQ404", "1", 0);
        ep(2, taxNo, UNIT, "1", 0);
        new TaxCodeUpdateTask().execute(RequestContext.get(), new HashMap<>());
        assertEquals(26, count("t_er_taxclasscode"));
        // The task leaves "11" as its day mark.
        assertEquals("11", CacheHelper.get("bdmTaxCodeUpdateTask"));
        sql("delete from t_er_taxclasscode");
        // With the mark present, a second run the same day syncs nothing, so the emptied table
        // stays empty.
        new TaxCodeUpdateTask().execute(RequestContext.get(), new HashMap<>());
        assertEquals(0, count("t_er_taxclasscode"));
    }

    // job 14
    @Test
    void logTaskDeletesOldRowsOncePerDay() {
        // Clears each log type's day mark so this run deletes.
        for (String key : new String[]{"bdm_lqpt_log", "sim_bill_batch", "invsm_callback_log"}) {
            CacheHelper.remove(key + "imc_bdm_log_delte");
        }
        // API logs are kept 10 days, and callback log clearing is switched on.
        setting("api_log", "save_day", "10");
        setting("invsm_callback_log", "clear", "1");
        // Rows of each table are dated 5, 20, 50, 80 and 100 days back, with ids 0 to 4.
        int[] days = {5, 20, 50, 80, 100};
        for (int i = 0; i < days.length; i++) {
            Date at = DateUtils.addDay(new Date(), -days[i]);
            sql("insert into t_bdm_lqpt_log (fid, fcreate_time) values (?, ?)", i, at);
            sql("insert into t_invsm_callback_log (fid, fcreate_time) values (?, ?)", i, at);
            sql("insert into t_sim_bill_batch (fid, fcreatedate) values (?, ?)", i, at);
        }
        // from 23:50 the day's mark is no longer kept, so a later run clears again
        boolean marked = DateUtils.addMinute(DateUtils.trunc(DateUtils.addDay(new Date(), 1)), -10).after(new Date());
        new LqptTask().execute(RequestContext.get(), new HashMap<>());
        // (ids below 10: log rows of earlier tests may still be saved in the background)
        String ids = "select (select listagg(fid, ',') within group (order by fid) from t_bdm_lqpt_log where fid < 10),"
                + " (select listagg(fid, ',') within group (order by fid) from t_invsm_callback_log),"
                + " (select listagg(fid, ',') within group (order by fid) from t_sim_bill_batch)";
        // API log keeps only the 5-day row, the callback log keeps 5 and 20 days, and batches keep
        // up to 80 days.
        assertEquals("0|0,1|0,1,2,3", row(ids));
        // Inserts a 20-day-old row again. A second run deletes it only when no mark was kept,
        // otherwise id 9 survives.
        sql("insert into t_bdm_lqpt_log (fid, fcreate_time) values (9, ?)", DateUtils.addDay(new Date(), -20));
        new LqptTask().execute(RequestContext.get(), new HashMap<>());
        assertEquals(marked ? "0,9|0,1|0,1,2,3" : "0|0,1|0,1,2,3", row(ids));
    }

    // job 21
    @Test
    void collectionQueriesInvoiceStatus() {
        ep();
        // Takes the second invoice from the platform's invoice list for taxNo and queries its
        // status with type 81 and the date part of kprq.
        JSONObject invoice = lq("LQSX_SWZJ_GT4_SXFW_YPSJCSH", "{\"cshcjbm\": \"01\", \"nsrsbh\": \"" + taxNo + "\"}")
                .getJSONArray("fplist").getJSONObject(1);
        JSONObject response = new InvoiceCollectionService().send(collect("81", invoice.getString("fphm"),
                invoice.getString("kprq").substring(0, 10)));
        assertEquals("0000|" + invoice.getString("fphm") + "|01", response.getString("errcode") + "|"
                + response.getJSONObject("data").getString("fphm") + "|" + response.getJSONObject("data").getString("fpztDm"));
    }

    /**
     * Builds a status query (FPZTXXCX) for the fixture's current taxNo, which lets a later test
     * blank it.
     */
    private JSONObject collect(String fplxdm, String fphm, String kprq) {
        JSONObject param = new JSONObject();
        param.put("api_type", "FPZTXXCX");
        param.put("nsrsbh", taxNo);
        param.put("fplxdm", fplxdm);
        param.put("fphm", fphm);
        param.put("kprq", kprq);
        return param;
    }

    /** The error code the call is refused with, or "passed". */
    private static String code(Runnable r) {
        // Only KDBizException is turned into a code; any other exception still fails the test.
        try {
            r.run();
            return "passed";
        } catch (KDBizException e) {
            return e.getErrorCode().getCode();
        }
    }

    @Test
    void collectionParamsAreValidated() {
        InvoiceCollectionService service = new InvoiceCollectionService();
        // An empty request gives 6001, type '8' gives 6200 and a blank number gives 6201. The
        // impossible date 20240230 gives 6202 and an empty tax number gives 6203. An empty type is
        // refused with a message starting "fplxdm:".
        assertEquals("6001", code(() -> service.send(new JSONObject())));
        assertEquals("6200", code(() -> service.send(collect("8", "1", "2024-01-31"))));
        assertEquals("6201", code(() -> service.send(collect("81", " ", "2024-01-31"))));
        assertEquals("6202", code(() -> service.send(collect("81", "1", "20240230"))));
        assertEquals("fplxdm:", assertThrows(KDBizException.class, () -> service.send(collect("", "1", "20240131")))
                .getMessage().substring(0, 7));
        taxNo = "";
        assertEquals("6203", code(() -> service.send(collect("81", "1", "20240131"))));
    }

    @Test
    void rateLimiterCountsPerSecondWindow() throws Exception {
        // UT_CFG takes its limit of 1 per second from configuration, and UT_REG is registered with
        // 2.
        setting("rim_lqInterface_config", "UT_CFG", "1");
        ApiRateLimiterManager.register("UT_REG", 2);
        // a machine so slow that the second passes before the checks gets another attempt
        String seen = null;
        for (int attempt = 0; attempt < 10 && seen == null; attempt++) {
            setting("rim_config", "max_retry", "0");
            // Sleeps to 20 ms past the next second boundary so that all checks start early in one
            // window. At 300 ms into a second, for example, it sleeps 720 ms.
            Thread.sleep(1020 - System.currentTimeMillis() % 1000);
            long window = System.currentTimeMillis() / 1000;
            ApiRateLimiterManager.acquire("UT_REG");
            ApiRateLimiterManager.acquire("UT_REG");
            String refused = code(() -> ApiRateLimiterManager.acquire("UT_REG"));
            ApiRateLimiterManager.acquire("UT_CFG");
            refused += "|" + code(() -> ApiRateLimiterManager.acquire("UT_CFG"));
            // The refusals only count if all acquisitions stayed in the starting second.
            boolean inWindow = System.currentTimeMillis() / 1000 == window;
            // with retries the next window is waited for
            setting("rim_config", "max_retry", "12");
            long start = System.currentTimeMillis();
            // With retries enabled, the third UT_REG permit has to wait for the next window;
            // waiting 100 ms or more counts as having waited.
            ApiRateLimiterManager.acquire("UT_REG");
            long end = System.currentTimeMillis();
            boolean waited = end - start >= 100;
            // The attempt counts only if the refusals fell in one second and the retried call
            // either waited or still finished in that second.
            if (inWindow && (waited || end / 1000 == window)) {
                seen = refused + "|" + waited;
            }
        }
        // Skips rather than fails when no attempt stayed within its second.
        assumeTrue(seen != null, "no attempt stayed within its second");
        assertEquals("6310|6310|true", seen);
        // the collection service answers a refused permit with its code
        InvoiceCollectionService service = new InvoiceCollectionService();
        setting("rim_config", "max_retry", "0");
        // A limit of 0 refuses every permit. The finally block puts back 20 because the limiter is
        // shared by later tests.
        ApiRateLimiterManager.register("FPZTXXCX", 0);
        try {
            assertEquals("6310", service.send(collect("81", "1", "20240131")).getString("errcode"));
        } finally {
            ApiRateLimiterManager.register("FPZTXXCX", 20);
        }
    }
}
