/*
 * Drives the sandbox form and its call-control form through FormView, seeding request rows and
 * settings by SQL. Each step is judged by the effect strings the view records: usually the last
 * one, or the last two through tail. sandbox() must seed its rows before the form opens, because
 * the form loads them on open. Job 9 runs load, save, test, resync and download in that order. The
 * guard test walks each refusal, and job 10 runs virtualinit, addsxed and input_init on the
 * control form in sequence.
 */
package kd.imc.bdm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.junit.jupiter.api.Test;

import standin.host.FormView;

/** LQPT sandbox forms: jobs 9 and 10 and their guards. */
class SandboxTest extends Fixture {

    /**
     * Items point at request 1 through their second column and carry sequence 1 and 2, which gives
     * the order M1, M2 that the first test checks; both belong to ability A1.
     */
    private FormView sandbox() throws Exception {
        sql("insert into t_bdm_lqpt_sandbox_req values (1, 'A1', '{\"abilityid\": \"A1\", \"abilityname\": \"开票\"}')");
        sql("insert into t_bdm_lqpt_sandbox_req_items values (11, 1, 1, 'A1', 'M1', '服务1', '{}'), (12, 1, 2, 'A1', 'M2', '服务2', '{}')");
        return form("bdm_lqpt_sandbox", "lqpt.formplugin.LqptSandboxPlugin");
    }

    // job 9
    @Test
    void sandboxLoadsTestsResyncsAndDownloads() throws Exception {
        // Only the download at the end needs sxcsbz; the guard test shows that downresult is
        // cancelled while it is unset.
        setting("bdm_lqpt", "sxcsbz", "1");
        FormView view = sandbox();
        assertEquals("开票|M1|M2", view.getModel().getValue("abilityname", 0) + "|" + view.getModel().getValue("methodnumber", 0, 0)
                + "|" + view.getModel().getValue("methodnumber", 1, 0));
        // Saving must come first: on an unsaved form, test is cancelled with a save-first tip.
        view.doOperation("save");
        view.doOperation("test");
        assertTrue(view.getEffects().contains("showSuccessNotification: 调用成功，请查看测试结果。"));
        // After a successful test the plugin invokes refresh, and exactly one effect follows it,
        // so refresh sits second from the end.
        assertEquals("invokeOperation: refresh", view.getEffects().get(view.getEffects().size() - 2));
        // These rows arrive after the form was loaded: a third method M3 for A1 and a new ability
        // A2 with one method N1, so each resync below should find exactly one new item.
        sql("insert into t_bdm_lqpt_sandbox_req_items values (13, 1, 3, 'A1', 'M3', '服务3', '{}')");
        sql("insert into t_bdm_lqpt_sandbox_req values (2, 'A2', '{\"abilityid\": \"A2\", \"abilityname\": \"查询\"}')");
        sql("insert into t_bdm_lqpt_sandbox_req_items values (21, 2, 1, 'A2', 'N1', '服务4', '{}')");
        // A1 is marked 成功 before the resync; the saved rows checked below expect it to read 部分成功
        // once the untested M3 joins it, while the new A2 keeps an empty result.
        view.getModel().setValue("caseresult", "成功", 0);
        view.itemClick("update_service", null);
        assertEquals("showSuccessNotification: 成功新增 1 个服务", last(view));
        view.itemClick("update_ability", null);
        assertEquals("showSuccessNotification: 成功新增 1 个能力", last(view));
        // Reads the saved tables rather than the model, so it proves both resyncs were persisted;
        // the correlated subquery counts sub-entry rows per ability through fentryid, giving 3 for
        // A1 (M1, M2, M3) and 1 for A2.
        assertEquals("[{fabilityid=A1, fcaseresult=部分成功, n=3}, {fabilityid=A2, fcaseresult=, n=1}]", rows("select fabilityid, fcaseresult,"
                + " (select count(*) from t_bdm_lqpt_sandbox_items_subentryentity s where s.fentryid = i.fentryid) n"
                + " from t_bdm_lqpt_sandbox_items i order by fseq").toString());
        // Results are written straight to the tables, and each method tag becomes its number plus
        // a semicolon, e.g. M1;, so the downloaded content can be predicted.
        sql("update t_bdm_lqpt_sandbox_items set fcaseresult = '成功' where fabilityid = 'A1'");
        sql("update t_bdm_lqpt_sandbox_items_subentryentity set fmethodresult_tag = fmethodnumber || ';'");
        // refresh reloads the model from the tables so these SQL changes reach the form before
        // downresult runs.
        view.doOperation("refresh");
        view.doOperation("downresult");
        assertEquals("showTipNotification: 下载结果成功", last(view));
        // The link is the openUrl effect just before the closing tip; TempFileCache.saveAsUrl
        // returns a file: URL, which Paths.get reads back. The expected content is A1's tags in
        // sequence, with nothing from A2, whose result stays empty.
        String url = view.getEffects().get(view.getEffects().size() - 2).substring("openUrl: ".length());
        assertEquals("M1;M2;M3;", new String(Files.readAllBytes(Paths.get(new URI(url))), StandardCharsets.UTF_8));
    }

    @Test
    void sandboxGuards() throws Exception {
        FormView view = sandbox();
        view.doOperation("test");
        assertEquals("showTipNotification: 请先保存|operation test: cancelled", tail(view));
        view.doOperation("save");
        view.doOperation("downresult");
        assertEquals("showTipNotification: 未配置沙箱测试标识，请配置后再进行沙箱测试。|operation downresult: cancelled", tail(view));
        setting("bdm_lqpt", "sxcsbz", "1");
        // With the flag set but no successful test, downresult only shows a tip and records no
        // cancellation, so last is used instead of tail.
        view.doOperation("downresult");
        assertEquals("showTipNotification: 请测试成功后再下载结果。", last(view));
        view.doOperation("test_single");
        assertEquals("showTipNotification: 请先选择服务行|operation test_single: cancelled", tail(view));
        // selectRows with no indexes leaves nothing selected in items, so test asks for an ability
        // row.
        view.selectRows("items");
        view.doOperation("test");
        assertEquals("showTipNotification: 请先选择能力行|operation test: cancelled", tail(view));
        // Ability row 0 and method row 0 are selected and that method is marked 成功, so test_single
        // refuses to run it again.
        view.selectRows("items", 0);
        view.getModel().setValue("methodresult", "成功", 0, 0);
        view.selectRows("subentryentity", 0);
        view.doOperation("test_single");
        assertEquals("showTipNotification: 测试成功无需再次测试。|operation test_single: cancelled", tail(view));
        // A value of "0" counts as not configured, so the control form's addsxed is cancelled as
        // well.
        setting("bdm_lqpt", "sxcsbz", "0");
        FormView control = form("bdm_lqpt_sandbox_control", "lqpt.formplugin.LqptSandboxControlPlugin");
        control.itemClick("addsxed", null);
        assertEquals("showTipNotification: 未配置沙箱测试标识，请配置后再进行调用控制服务。|item addsxed: cancelled", tail(control));
    }

    /**
     * Joins the tip and the cancellation record that follows it; with fewer than two effects,
     * get(n - 2) throws IndexOutOfBoundsException.
     */
    private static String tail(FormView view) {
        int n = view.getEffects().size();
        return view.getEffects().get(n - 2) + "|" + view.getEffects().get(n - 1);
    }

    // job 10
    @Test
    void controlCreatesVirtualUnitAddsQuotaAndInitialisesInputData() throws Exception {
        ep();
        sql("insert into t_bdm_org (fid, fnumber) values (5, 'VORG')");
        sql("insert into t_bdm_lqpt_sxed (fid, fnsrsbh, fsq) values (9, ?, ?)", taxNo, month);
        setting("bdm_lqpt", "sxcsbz", "1");
        // The control form reads these settings on open. The next assertion expects nsrsbh, stored
        // as "1", to come back as a reference whose number is taxNo.
        String[][] control = {{"control_url", server.url()}, {"leqiid", UNIT}, {"leqisecret", SECRET}, {"ssjswjgdm", "13100000000"},
            {"nsrsbh", "1"}};
        for (String[] kv : control) {
            setting("bdm_lqpt_sandbox_control", kv[0], kv[1]);
        }
        FormView view = form("bdm_lqpt_sandbox_control", "lqpt.formplugin.LqptSandboxControlPlugin");
        assertEquals(taxNo + "|" + server.url(), ((DynamicObject) view.getModel().getValue("nsrsbh")).getString("number") + "|"
                + view.getModel().getValue("control_url"));
        set(view, "virtualorg", BusinessDataServiceHelper.loadSingle(5L, "bdm_org"));
        // virtualinit uses org 5 set just before; the checks that follow find the new enterprise
        // by the virtual tax number the form then shows in xndwnsrsbh.
        view.itemClick("virtualinit", null);
        assertEquals("showSuccessNotification: 初始化成功", last(view));
        String virtualTaxNo = (String) view.getModel().getValue("xndwnsrsbh");
        Map<String, Object> ep = rows("select fid, fleqiid, fenterpriserole, faccessepinfo, forg from t_bdm_enterprise_baseinfo"
                + " where fnumber = ?", virtualTaxNo).get(0);
        // The new enterprise must carry the form's xndwleqiid, role 2, faccessepinfo 1 and org 5.
        // Org 5 must link back to its fid, and the virtual tax number must be saved as
        // virtual_taxno.
        assertEquals(view.getModel().getValue("xndwleqiid") + "|2|1|5", ep.get("fleqiid") + "|" + ep.get("fenterpriserole") + "|"
                + ep.get("faccessepinfo") + "|" + ep.get("forg"));
        assertEquals(ep.get("fid"), one("select fepinfo from t_bdm_org where fid = 5"));
        assertEquals(virtualTaxNo, one("select fconfig_value from t_invsm_param_configuration where fconfig_key = 'virtual_taxno'"));
        // the virtual unit's tax rates were downloaded through its access unit
        assertEquals(4, count("t_bdm_lqpt_sl where fnsrsbh = ?", virtualTaxNo));
        set(view, "ed", new BigDecimal("5000"), "xsfnsrsbh", taxNo);
        // Quota strings read total|available|downloaded|unused, so 5000|5000|0|0 means the amount
        // set for seller taxNo was added with nothing downloaded yet.
        view.itemClick("addsxed", null);
        assertEquals("showSuccessNotification: 增加授信额度成功", last(view));
        assertEquals("5000|5000|0|0", quota(taxNo));
        set(view, "cshcjbm", "01");
        view.itemClick("input_init", null);
        assertEquals("showSuccessNotification: 初始化成功", last(view));
        assertEquals(17, count("t_invsm_param_configuration where fconfig_key like 'rim_%'"));
    }
}
