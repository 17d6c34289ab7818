/*
 * Gives every test a fresh state. On the first test it starts one LqptServer and registers units
 * LQ001 and LQ002 with the same secret, then keeps that server for the rest of the JVM. Before
 * each test it clears configuration caches and every table, resets the LQPT URL setting and makes
 * new tax numbers. The helpers insert enterprises and settings through SQL, call the server
 * directly with SM4-encrypted bodies, open forms and compare stored values. Callers must let
 * cleanUp run first, since the helpers rely on the server and the URL setting it creates.
 */
package kd.imc.bdm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.HttpUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.lqpt.utils.SM4Util;

import org.apache.http.entity.StringEntity;
import org.junit.jupiter.api.BeforeEach;

import standin.Host;
import standin.LqptServer;
import standin.host.FormView;

/** Shared by the tests: one LQPT stand-in per JVM, an empty database and fresh tax numbers per test. */
abstract class Fixture {
    static final String UNIT = "LQ001";
    /**
     * The secret has the 32-hex-character form that SM4Util.toKey requires.
     */
    static final String SECRET = "0123456789abcdef0123456789abcdef";
    static LqptServer server;
    /**
     * Static counters survive between tests, so each test gets new tax numbers and setting ids
     * without reusing earlier ones.
     */
    private static int seq;
    private static long settingId;
    /** this test's taxpayers (unknown to the server so far) */
    String taxNo;
    String taxNo2;
    /** this month, yyyyMM */
    final String month = DateUtils.format(new Date(), "yyyyMM");

    /**
     * Runs before every test. The order matters: cached configuration types are read from the
     * table before the tables are emptied, and the URL setting is written only after.
     */
    @BeforeEach
    void cleanUp() throws Exception {
        if (server == null) {
            // The server is created only once and kept in a static field, so tests share it along
            // with any state it holds for units and taxpayers.
            server = LqptServer.start(0).unit(UNIT, SECRET).unit("LQ002", SECRET);
        }
        // Cache entries are removed by type while the configuration rows still exist, because
        // after the delete the type names can no longer be listed.
        for (Map<String, Object> t : rows("select distinct fconfig_type from t_invsm_param_configuration")) {
            ImcConfigUtil.removeCache((String) t.get("fconfig_type"));
        }
        // Every table in the PUBLIC schema is listed and emptied, so tables added later are
        // cleared without editing this method.
        for (Map<String, Object> t : rows("select table_name from information_schema.tables where table_schema = 'PUBLIC'")) {
            sql("delete from " + t.get("table_name"));
        }
        // Removes whatever is cached under this key so that no value stored by an earlier test
        // carries over.
        CacheHelper.remove("Lq-CXSXED");
        // The URL must be written after the delete, which also removed it.
        // LqptService.getLqEpConfig reads it from type bdm_lqpt.
        setting("bdm_lqpt", "url", server.url());
        // With seq at 3, this gives "91310000LQ00000003" and "91310000LR00000003", two numbers no
        // earlier test has used.
        taxNo = String.format("91310000LQ%08d", ++seq);
        taxNo2 = String.format("91310000LR%08d", seq);
    }

    static void sql(String sql, Object... params) {
        DB.execute(DBRoute.of("taxc"), sql, params);
    }

    static List<Map<String, Object>> rows(String sql, Object... params) {
        return Host.query(sql, Arrays.asList(params));
    }

    /** The first column of the first row, or null. */
    static Object one(String sql, Object... params) {
        List<Map<String, Object>> rows = rows(sql, params);
        // Takes the first value of the first row, which is the first column for the select lists
        // used here.
        return rows.isEmpty() ? null : rows.get(0).values().iterator().next();
    }

    static long count(String tableAndWhere, Object... params) {
        // The count comes back as some Number type depending on the database, so it is converted
        // through Number.
        return ((Number) one("select count(*) from " + tableAndWhere, params)).longValue();
    }

    /** Replaces a settings row (invsm_param_configuration). */
    static void setting(String type, String key, String value) {
        // Deleting before inserting keeps a single row per type and key. Evicting the cache makes
        // ImcConfigUtil read the new value.
        sql("delete from t_invsm_param_configuration where fconfig_type = ? and fconfig_key = ?", type, key);
        sql("insert into t_invsm_param_configuration values (?, ?, ?, ?)", ++settingId, type, key, value);
        ImcConfigUtil.removeCache(type);
    }

    static void appParam(long orgId, String key, String value) {
        sql("insert into t_standin_app_param values ('bdm', ?, ?, ?)", orgId, key, value);
    }

    /** An enterprise on LQPT channel 2 and its org, both with the given id; role 2 acts through access. */
    static void ep(long id, String taxNo, String leqiId, String role, long access) {
        // Role 2 rows get an empty secret, because LqptService takes a using unit's secret from
        // its access enterprise. For example, ep(2, taxNo2, "LQ002", "2", 1) sends as unit LQ002
        // through enterprise 1's id and secret.
        sql("insert into t_bdm_enterprise_baseinfo (fid, fnumber, fname, forg, fissuechannel, fenterpriserole, fleqiid,"
                + " fleqisecret, faccessepinfo) values (?, ?, ?, ?, '2', ?, ?, ?, ?)", id, taxNo, "企业" + id, id, role,
                leqiId, "2".equals(role) ? "" : SECRET, access);
        sql("insert into t_bdm_org (fid, fnumber, fname, fepinfo) values (?, ?, ?, ?)", id, "ORG" + id, "组织" + id, id);
    }

    /** This test's taxpayer: enterprise and org 1, unit LQ001. */
    void ep() {
        // With access 0 and role 1, LqptService uses LQ001 as both platform numbers and the test
        // secret.
        ep(1, taxNo, UNIT, "1", 0);
    }

    /** Invoice-cloud settings (bdm_aws) pointing at the stand-in. */
    static void aws() {
        setting("bdm_aws", "url", server.url());
        setting("bdm_aws", "client_id", "ut");
        setting("bdm_aws", "client_secret", "ut-secret");
    }

    /** Calls the LQPT stand-in directly as unit LQ001 (sandbox set-up); the decrypted Data. */
    static JSONObject lq(String service, String body) {
        // Both headers name LQ001, so the call goes out as an access unit acting for itself.
        Map<String, String> headers = new HashMap<>();
        headers.put("jrdwptbh", UNIT);
        headers.put("sydwptbh", UNIT);
        JSONObject reply = JSON.parseObject(HttpUtil.doPost(server.url() + "/" + service, null, headers,
                new StringEntity(SM4Util.encryptEcb(SECRET, body), "UTF-8"), 5000, 5000));
        // The reply's Data sits under body.Response and is decrypted with the same secret. A reply
        // without Data ends in an exception in decryptEcb.
        return JSON.parseObject(SM4Util.decryptEcb(SECRET, reply.getJSONObject("body").getJSONObject("Response").getString("Data")));
    }

    /** Adds ed to the taxpayer's quota of this month on the LQPT stand-in. */
    static void grant(String taxNo, int ed) {
        // The JSON is built by concatenation. The generated tax numbers contain only letters and
        // digits, so nothing needs escaping; grant(taxNo, 1000) sends "ed": 1000.
        lq("LQSX_SWZJ_GT4_ZJNSRSXED", "{\"nsrsbh\": \"" + taxNo + "\", \"ed\": " + ed + "}");
    }

    static FormView form(String formId, String plugin, Object... params) throws Exception {
        Map<String, Object> map = new LinkedHashMap<>();
        // The params alternate between key and value. An odd count throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < params.length; i += 2) {
            map.put((String) params[i], params[i + 1]);
        }
        return Host.openForm(formId, "kd.imc.bdm." + plugin, map);
    }

    /** Sets values of the form's model (key, value, ...). */
    static void set(FormView view, Object... keyValues) {
        // Keys and values alternate as in form. Values are set in the given order, which matters
        // when setting one field changes another.
        for (int i = 0; i < keyValues.length; i += 2) {
            view.getModel().setValue((String) keyValues[i], keyValues[i + 1]);
        }
    }

    static String last(FormView view) {
        // Returns the most recent effect. A view with no effects asks for index -1 and fails.
        return view.getEffects().get(view.getEffects().size() - 1);
    }

    /** Asserts a value, decimals compared by their plain text without trailing zeros. */
    static void eq(String expected, Object actual) {
        // For example, eq("100", new BigDecimal("100.00")) passes. Other values are compared
        // through String.valueOf, so a null actual matches "null".
        assertEquals(expected, actual instanceof BigDecimal ? ((BigDecimal) actual).stripTrailingZeros().toPlainString()
                : String.valueOf(actual));
    }

    /** The first row's values joined by "|" (decimals without trailing zeros), or null. */
    static String row(String sql, Object... params) {
        List<Map<String, Object>> rows = rows(sql, params);
        StringJoiner joined = new StringJoiner("|");
        // Only the first row is joined, in the row map's iteration order, with decimals stripped
        // as in eq.
        rows.stream().limit(1).flatMap(r -> r.values().stream()).forEach(v -> joined.add(v instanceof BigDecimal
                ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : String.valueOf(v)));
        // Returns null for no rows, so an empty result is told apart from a row of empty values.
        return rows.isEmpty() ? null : joined.toString();
    }

    /** This month's stored quota of the taxpayer: bysxed|kysyed|yxzed|yxzwsyed. */
    String quota(String taxNo) {
        // Looks up the row by tax number and this month in yyyyMM form. It returns null when no
        // quota row was stored this month.
        return row("select fbysxed, fkysyed, fyxzed, fyxzwsyed from t_bdm_lqpt_sxed where fnsrsbh = ? and fsq = ?", taxNo, month);
    }
}
