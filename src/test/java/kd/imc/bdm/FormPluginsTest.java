/*
 * Tests that drive the maintenance form plugins through a FormView. Each test seeds tables with
 * SQL, opens a form by its form id and plugin class, sets model fields, and clicks a bar item or
 * button. It then checks model values, the view's recorded effect strings and the rows the plugin
 * wrote. Clicks within a test depend on each other, because later assertions read state that
 * earlier clicks left in the tables, the caches or the model. The two static helpers only turn
 * inputs and effects into checkable values.
 */
package kd.imc.bdm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;

import kd.bos.exception.KDBizException;
import kd.imc.bdm.common.util.CacheHelper;

import org.junit.jupiter.api.Test;

import standin.Host;
import standin.host.FormView;

/** Maintenance forms (formplugin.*): jobs 1 to 8. */
class FormPluginsTest extends Fixture {

    /**
     * True when any recorded effect starts with "showForm" and contains every given fragment as a
     * substring. The fragments' order and any other keys in the effect do not matter. With no
     * fragments, any showForm effect passes.
     */
    private static boolean shown(FormView view, String... parts) {
        return view.getEffects().stream().anyMatch(e -> e.startsWith("showForm") && Arrays.stream(parts).allMatch(e::contains));
    }

    /**
     * Parses the JSON text into a JSONObject and hands it to Host.value. The tests pass "$mul"
     * objects here, each naming an entity and its ids, to fill multi-reference fields.
     */
    private static Object ref(String json) {
        return Host.value(JSON.parseObject(json));
    }

    // job 1
    @Test
    void goodsQueryShowsMatchingGoodsAndSmartCodes() throws Exception {
        ep();
        aws();
        // Both goods rows point their ftaxcode at this fid, so the merge code is what the query
        // reports as spbm.
        sql("insert into t_er_taxclasscode (fid, fmergecode) values (101010101, '1010101010000000000')");
        // Both names contain the searched fragment, but only G1 has rate 0.09. Filtering by "9%"
        // therefore leaves exactly one row.
        sql("insert into t_bdm_goods_info (fid, fnumber, fname, forg, ftaxcode, ftaxrate) values"
                + " (1, 'G1', '稻谷大米', 1, 101010101, 0.09), (2, 'G2', '稻谷', 1, 101010101, 0.13)");
        FormView view = form("bdm_manualgoodsquery", "formplugin.issuesetting.ManualGoodsQueryFormPlugin");
        set(view, "goodsname", "稻谷", "orgnumber", "ORG1", "taxrate", "9%");
        view.itemClick("baritemap", null);
        // On success, response holds a JSON array text and response1 holds the smart-code result,
        // also as JSON text.
        JSONArray goods = JSON.parseArray((String) view.getModel().getValue("response"));
        assertEquals(1, goods.size());
        assertEquals("G1|1010101010000000000", goods.getJSONObject(0).getString("number") + "|" + goods.getJSONObject(0).getString("spbm"));
        JSONArray smart = JSON.parseArray((String) view.getModel().getValue("response1"));
        assertEquals("1010101010000000000", smart.getJSONObject(0).getString("spbm"));
        assertEquals("updateView: response", last(view));
        set(view, "orgnumber", "NOORG");
        view.itemClick("baritemap", null);
        assertEquals("组织NOORG不存在。", view.getModel().getValue("response"));
    }

    // job 2
    @Test
    void accountSyncSendsAccountsToTheInvoiceCloud() throws Exception {
        aws();
        // Two accounts share taxNo and channel type '1'. The single sync uses syncparam to pick
        // only ACC1, while the full sync covers both, giving 1|1 and then 2|2.
        sql("insert into t_bdm_einvoice_account (fid, ftaxno, faccount, fchanneltype) values (1, ?, 'ACC1', '1'), (2, ?, 'ACC2', '1')",
                taxNo, taxNo);
        FormView view = form("bdm_manualgoodsquery", "formplugin.issuesetting.ManualGoodsQueryFormPlugin");
        set(view, "syncparam", "{\"taxNo\": \"" + taxNo + "\", \"account\": \"ACC1\"}");
        view.itemClick("syncsingleaccount", null);
        assertEquals("1|1", data(view, "synced") + "|" + data(view, "total"));
        view.itemClick("syncaccount", null);
        assertEquals("2|2", data(view, "synced") + "|" + data(view, "total"));
        view.itemClick("querysyncresult", null);
        assertEquals(2, ((JSONArray) data(view, "accounts")).size());
    }

    /**
     * Fails the test unless errcode is "0000", then returns the named field of the data object. An
     * error reply therefore fails here instead of yielding null.
     */
    private static Object data(FormView view, String key) {
        JSONObject response = JSON.parseObject((String) view.getModel().getValue("response"));
        assertEquals("0000", response.getString("errcode"));
        return response.getJSONObject("data").get(key);
    }

    // job 3
    @Test
    void clearResetsTheBatchsBillsAndCaches() throws Exception {
        // B1 is an issue batch holding bills 101 and 102. B2 is a match batch pointing at match
        // bill 201, and its only entry carries bill id 0.
        sql("insert into t_sim_bill_batch (fid, fbatchno, fmatchbillid, foperate) values (1, 'B1', 0, 'issue'), (2, 'B2', 201, 'match')");
        sql("insert into t_sim_bill_batch_entryentity (fentryid, fid, fseq, fbillid) values (11, 1, 1, 101), (12, 1, 2, 102), (13, 2, 1, 0)");
        // Bill 103 belongs to no batch; its only link is the "103workbench" cache key cleared by
        // "clearworkbench".
        sql("insert into t_sim_original_bill values (101, '0'), (102, '2'), (103, '0')");
        sql("insert into t_sim_match_bill values (201, '1')");
        CacheHelper.put("B1", "x", 60);
        CacheHelper.put("103workbench", "x", 60);
        FormView view = form("bdm_cacheclear", "formplugin.config.CacheClearPlugin");
        // The same button clears three keys in turn, and only the last notification is checked.
        for (String key : new String[]{"B1", "B2", "clearworkbench"}) {
            set(view, "cachekey", key);
            view.itemClick("clear", null);
        }
        assertEquals("showSuccessNotification: 发票云缓存清理成功。", last(view));
        // Bill 101 (status '0') and match bill 201 (status '1') end at -1. Bill 102 keeps '2' and
        // unbatched 103 keeps '0', so the clear does not reset every status.
        assertEquals("[{fid=101, fbatchstatus=-1}, {fid=102, fbatchstatus=2}, {fid=103, fbatchstatus=0}, {fid=201, fbatchstatus=-1}]",
                rows("select * from t_sim_original_bill union all select * from t_sim_match_bill order by fid").toString());
        assertNull(CacheHelper.get("B1"));
        assertNull(CacheHelper.get("103workbench"));
    }

    // job 4
    @Test
    void changeTaxAndDeviceRenameAndMove() throws Exception {
        ep();
        // Both permission rows start with a cancel time; after the tax change none keeps one.
        sql("insert into t_bdm_invoice_permission (fid, fepinfo, forg, fcancelpermissiontime) values (1, 1, 1, now()), (2, 1, 1, now())");
        sql("insert into t_bdm_tax_equipment values (1, 'D1', 'T1')");
        sql("update t_bdm_org set fdefaultdev = 'D1'");
        FormView view = form("bdm_cacheclear", "formplugin.config.CacheClearPlugin");
        set(view, "oldtaxno", taxNo, "newtaxno", taxNo2, "newtaxname", "新名称");
        view.itemClick("changetax", null);
        assertEquals("showSuccessNotification: 变更企业信息成功。", last(view));
        assertEquals(taxNo2 + "|新名称", row("select fnumber, fname from t_bdm_enterprise_baseinfo"));
        assertEquals(0, count("t_bdm_invoice_permission where fcancelpermissiontime is not null"));
        // A repeat of the same change now finds no enterprise under the old number. The
        // KDBizException comes straight out of itemClick rather than as a notification.
        assertEquals("企业税号不存在。", assertThrows(KDBizException.class, () -> view.itemClick("changetax", null)).getMessage());
        set(view, "olddevno", "D1", "newdevno", "D2", "newdevtype", "T2");
        view.itemClick("changedev", null);
        // Both tables hold one row each, so the cross join yields a single line. It shows the
        // device number, its type and the org's default device all following the rename.
        assertEquals("D2|T2|D2", row("select fequipmentno, fequipmenttype, fdefaultdev from t_bdm_tax_equipment, t_bdm_org"));
    }

    // job 5
    @Test
    void taxClassListOpensAfterPermissionsAndDownloadRecord() throws Exception {
        // The click opens the tax class list inside the "taxtypecode" container and also leaves a
        // download centre row.
        FormView view = form("bdm_premissiontest", "formplugin.invoicepermission.PremissionTestPlugin");
        view.itemClick("baritemap2", null);
        assertTrue(shown(view, "\"billFormId\":\"er_taxclasscode_queto\"", "\"showType\":\"InContainer\"", "\"targetKey\":\"taxtypecode\"",
                "\"closeCallBack\":\"tax_close\""));
        // The download centre row records task id "id" with a count of 3.
        assertEquals("id|3", row("select ftaskid, fcount from t_bdm_download_center"));
    }

    // job 6
    @Test
    void vehicleAuthAndAccountDialogsOpenWithTheirData() throws Exception {
        FormView view = form("bdm_premissiontest", "formplugin.invoicepermission.PremissionTestPlugin");
        view.itemClick("baritemap", null);
        assertTrue(shown(view, "\"formId\":\"bdm_vehicle_auth\"", "\"showType\":\"Modal\"", "\"ewm\":\"ewm\"", "\"unittest\":\"unittest\""));
        // Opening the account dialog also creates an enterprise with issue channel '2' and a city
        // row. The dialog parameters must then carry that new tax number and city name.
        view.itemClick("baritemap3", null);
        String taxNo = (String) one("select fnumber from t_bdm_enterprise_baseinfo where fissuechannel = '2'");
        assertTrue(taxNo.startsWith("UT_EACC_test_"));
        assertEquals("testshenzhen|0755", row("select fname, fnumber from t_bdm_tax_city_info"));
        assertTrue(shown(view, "\"formId\":\"bdm_einvoice_account_edit\"", "\"closeCallBack\":\"bdm_einvoice_account_edit\"",
                "\"taxno\":\"" + taxNo + "\"", "\"cityname\":\"testshenzhen\"", "ACC_1"));
    }

    // job 7
    @Test
    void unitRateIsTakenFromTheChosenUnitRow() throws Exception {
        sql("insert into t_bdm_org (fid, fname) values (1, '组织1')");
        sql("insert into t_bd_material values (11, '螺丝'), (12, '螺母'), (13, '垫片')");
        sql("insert into t_bd_measureunits values (501), (502), (503)");
        // Material 11 has two unit rows, 13 has one and 12 has none. Row 2 picks 11's second unit
        // row (unit 502, last values 1 and 4), which gives the rate 0.25.
        sql("insert into t_bd_material_unit values (1, 11, 501, 12, 1), (2, 11, 502, 1, 4), (3, 13, 503, 1, 1)");
        sql("insert into t_bdm_goods_info (fid, forg) values (1, 1)");
        // Only materials 11 and 13 have goods items, so 12 is reported as having no invoicing
        // item.
        sql("insert into t_bdm_goods_info_bdm_goods_info_item (fentryid, fid, fseq, fsourcetype, fmaterial_no) values"
                + " (21, 1, 1, '1', 11), (22, 1, 2, '1', 13)");
        FormView view = form("bdm_updateunitrate", "formplugin.goodsinfo.UpdateUnitRatePlugin");
        set(view, "bdmorg", ref("{\"$mul\": \"bdm_org\", \"ids\": [1]}"),
                "material", ref("{\"$mul\": \"bd_material\", \"ids\": [11, 12, 13]}"), "row", 2);
        view.click("btnok");
        // Three materials are chosen: 11 succeeds, 13 fails because it has no second unit row, and
        // 12 fails because it has no item.
        assertTrue(last(view).startsWith("showMessage[Commit]: 共3条数据，更新成功1条数据，失败2条。 | [组织1]组织下的物料:垫片 未找到单位信息，请核实"));
        assertTrue(last(view).contains("物料编码“螺母”未配置开票项，请检查。"));
        // The failed item for 13 keeps unit 0 and an empty rate.
        assertEquals("[{fbaseunit=502, fmodelnum_rate=0.25}, {fbaseunit=0, fmodelnum_rate=}]",
                rows("select fbaseunit, fmodelnum_rate from t_bdm_goods_info_bdm_goods_info_item order by fentryid").toString());
        // a row left at 0 finds no unit
        set(view, "row", 0);
        // Row 0 matches no unit row, so all three fail and material 11 now heads the failure list.
        view.click("btnok");
        assertTrue(last(view).startsWith("showMessage[Commit]: 共3条数据，更新成功0条数据，失败3条。 | [组织1]组织下的物料:螺丝 未找到单位信息，请核实"));
    }

    // job 8
    @Test
    void goodsInfoUpdateSharesAndAssignsToOrgs() throws Exception {
        // Orgs 101 and 102 both sit under org 1. They are the targets that shared goods are
        // assigned to.
        sql("insert into t_standin_org_structure values (101, 1), (102, 1)");
        sql("insert into t_bdm_org (fid) values (1)");
        // Share states are '0' (unshared), '1' with a tag list holding an empty entry and a
        // repeat, '1' with an empty tag, and '2' (already converted).
        sql("insert into t_bdm_goods_info (fid, forg, fshare, fshareorgstext_tag) values (1, 1, '0', ''), (2, 1, '1', '101,,102,101'),"
                + " (3, 1, '1', ''), (4, 1, '2', '')");
        FormView view = form("bdm_updategoodsinfo", "formplugin.goodsinfo.UpdateGoodsInfoTaxClassCodePugin", "updatetype", "goodsinfo");
        assertEquals("goodsinfo", view.getModel().getValue("updatetype"));
        view.click("btnok");
        assertEquals("showTipNotification: 更新开票项成功。", last(view));
        // Every row ends with fshare '2'. The unshared row gets strategy 7, the two shared rows
        // get 2, and the row already at '2' keeps its blank strategy.
        assertEquals("[{fid=1, fshare=2, fctrlstrategy=7}, {fid=2, fshare=2, fctrlstrategy=2}, {fid=3, fshare=2, fctrlstrategy=2},"
                + " {fid=4, fshare=2, fctrlstrategy= }]", rows("select fid, fshare, fctrlstrategy from t_bdm_goods_info order by fid").toString());
        // Each shared row is assigned to 101 and 102 once. The empty and repeated entries in row
        // 2's tag add nothing, and row 3 still gets both orgs despite its empty tag.
        assertEquals("[{fdataid=2, fuseorgid=101}, {fdataid=2, fuseorgid=102}, {fdataid=3, fuseorgid=101}, {fdataid=3, fuseorgid=102}]",
                rows("select fdataid, fuseorgid from t_standin_bd_assign order by 1, 2").toString());
        // Exactly one configuration row marks the goods update as done.
        assertEquals(1, count("t_invsm_param_configuration where fconfig_type = 'bdm_goods_info' and fconfig_key = 'update'"));
    }

    @Test
    void mergeRulesAndTaxCodesAreRewritten() throws Exception {
        sql("insert into t_bdm_org (fid, fnumber) values (1, 'A01')");
        // Org 1 owns R1, which lacks the org prefix, and A01_R2, which already has it. The
        // fixed-id DEF row belongs to no org.
        sql("insert into t_bdm_merge_rule_strategy (fid, fnumber, fctrlstrategy, forg, fcreateorg) values (1, 'R1', ' ', 1, 0),"
                + " (2, 'A01_R2', ' ', 1, 0), (1610822718469790720, 'DEF', ' ', 0, 5)");
        FormView view = form("bdm_updategoodsinfo", "formplugin.goodsinfo.UpdateGoodsInfoTaxClassCodePugin", "updatetype", "MergeRule");
        view.click("btnok");
        // Two rules are counted: R1 gains the A01_ prefix, A01_R2 keeps its number, and both get
        // strategy 7, status C and create org 1. DEF is also rewritten (strategy 5, create org
        // 100000) but is not counted.
        assertEquals("showTipNotification: 成功更新2条数据。", last(view));
        assertEquals("[{fnumber=A01_R1, fctrlstrategy=7, fstatus=C, fcreateorg=1}, {fnumber=A01_R2, fctrlstrategy=7, fstatus=C, fcreateorg=1},"
                + " {fnumber=DEF, fctrlstrategy=5, fstatus=, fcreateorg=100000}]",
                rows("select fnumber, fctrlstrategy, fstatus, fcreateorg from t_bdm_merge_rule_strategy order by fid").toString());
        // Only 51234 exists in the tax rate code table. Goods 1 pointing at it ends with ftaxcode
        // 1234, while goods 2 with 777 is left alone.
        sql("insert into t_bdm_taxrate_code values (51234)");
        sql("insert into t_bdm_goods_info (fid, ftaxcode) values (1, 51234), (2, 777)");
        set(view, "updatetype", "taxcode");
        view.click("btnok");
        assertEquals("showTipNotification: 1条数据更新成功。", last(view));
        assertEquals("[{ftaxcode=1234}, {ftaxcode=777}]", rows("select ftaxcode from t_bdm_goods_info order by fid").toString());
    }
}
