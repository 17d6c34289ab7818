package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiFunction;

import org.apache.commons.lang3.StringUtils;

/**
 * Stand-in for the invoice cloud (发票云), which cannot be had here: the endpoints that
 * kd.imc.bdm.common.service.AwsFpyService and its callers use, added to LqptServer's HTTP server.
 * <ul>
 * <li>POST /m5/oauth/token {"client_id","client_secret"}: issues an access token of the client id.</li>
 * <li>GET /m5/ismc/bill/create/toll/code?access_token&amp;provinceCode: the 4-character toll mapping code of a
 * two-digit province code, assigned in order of first request and stable afterwards.</li>
 * <li>POST /m5/ismc/goods/smart/code?access_token {"goodsName"}: smart coding, the leaf tax class codes of
 * standin/ssflbm.tsv whose name, short name or keywords the goods name contains, longest match first.</li>
 * <li>POST /m5/ismc/account/sync?access_token {"taxNo","full","accounts":[{"account",...}]}: stores the
 * enterprise's accounts (full replaces them, otherwise adds or updates); POST /m5/ismc/account/query
 * {"taxNo"} reads them back. Accounts are kept per client id and tax number.</li>
 * </ul>
 * Replies are {"errcode": "0000" (success) or "9999"/"1001" (refused), "description", "data"}.
 */
public final class InvoiceCloudStandin {

    private static final String OK = "0000";
    private static final String FAIL = "9999";
    private static final String BAD_TOKEN = "1001";

    /** token -> clientId */
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, String> tollCodes = new LinkedHashMap<>();
    /** clientId|taxNo -> account -> account info */
    private final Map<String, Map<String, JSONObject>> accounts = new HashMap<>();
    private final List<JSONObject> catalogue = new ArrayList<>();

    private InvoiceCloudStandin(List<JSONObject> taxCodes) {
        for (JSONObject item : taxCodes) {
            if ("N".equals(item.getString("sfhzx"))) {
                catalogue.add(item);
            }
        }
    }

    /** Adds the endpoints to the server; taxCodes: LqptServer's tax class catalogue (read-only). */
    static void register(HttpServer server, List<JSONObject> taxCodes) {
        InvoiceCloudStandin cloud = new InvoiceCloudStandin(taxCodes);
        server.createContext("/m5/oauth/token", ex -> cloud.serve(ex, false, (client, req) -> cloud.token(req)));
        server.createContext("/m5/ismc/bill/create/toll/code", ex -> cloud.serve(ex, true, (client, req) -> cloud.tollCode(req)));
        server.createContext("/m5/ismc/goods/smart/code", ex -> cloud.serve(ex, true, (client, req) -> cloud.smartCode(req)));
        server.createContext("/m5/ismc/account/sync", ex -> cloud.serve(ex, true, cloud::syncAccounts));
        server.createContext("/m5/ismc/account/query", ex -> cloud.serve(ex, true, cloud::queryAccounts));
    }

    /** Parses query string and JSON body into one request, checks the token where needed, answers JSON. */
    private void serve(HttpExchange ex, boolean needToken, BiFunction<String, JSONObject, JSONObject> work) throws IOException {
        int status = 200;
        JSONObject reply;
        try {
            JSONObject req = new JSONObject();
            String query = ex.getRequestURI().getRawQuery();
            if (query != null) {
                for (String pair : query.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        req.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                    }
                }
            }
            String body = LqptServer.read(ex.getRequestBody());
            if (!body.trim().isEmpty()) {
                req.putAll(JSON.parseObject(body));
            }
            synchronized (this) {
                String client = needToken ? tokens.get(req.getString("access_token")) : null;
                reply = needToken && client == null ? result(BAD_TOKEN, "access_token无效", null) : work.apply(client, req);
            }
        } catch (RuntimeException e) {
            status = 400;
            reply = result(FAIL, "请求报文错误：" + e.getMessage(), null);
        }
        LqptServer.send(ex, status, reply.toJSONString());
    }

    private JSONObject token(JSONObject req) {
        String id = req.getString("client_id");
        String secret = req.getString("client_secret");
        if (StringUtils.isAnyBlank(id, secret)) {
            return result(FAIL, "client_id和client_secret不能为空", null);
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, id);
        JSONObject data = new JSONObject();
        data.put("access_token", token);
        return result(OK, "成功", data);
    }

    private JSONObject tollCode(JSONObject req) {
        String province = req.getString("provinceCode");
        if (province == null || !province.matches("\\d{2}")) {
            return result(FAIL, "provinceCode应为两位数字省份代码", null);
        }
        String code = tollCodes.computeIfAbsent(province, p -> String.format("%04d", tollCodes.size() + 1));
        JSONObject data = new JSONObject();
        data.put("provinceCode", province);
        data.put("tollFeeCode", code);
        return result(OK, "成功", data);
    }

    private JSONObject smartCode(JSONObject req) {
        String name = req.getString("goodsName");
        if (StringUtils.isBlank(name)) {
            return result(FAIL, "商品名称不能为空", null);
        }
        List<JSONObject> matches = new ArrayList<>();
        for (JSONObject item : catalogue) {
            int score = 0;
            List<String> words = new ArrayList<>();
            words.add(item.getString("sphfwmc"));
            words.add(item.getString("sphfwfljc"));
            for (String word : StringUtils.defaultString(item.getString("gjz")).split("[,，、]")) {
                words.add(word);
            }
            for (String word : words) {
                if (StringUtils.isNotBlank(word) && name.contains(word.trim())) {
                    score = Math.max(score, word.trim().length());
                }
            }
            if (score > 0) {
                JSONObject match = new JSONObject(true);
                match.put("spbm", item.getString("sphfwssflhbbm"));
                match.put("spmc", item.getString("sphfwmc"));
                match.put("spjc", item.getString("sphfwfljc"));
                match.put("slv", item.getString("zzssl"));
                match.put("score", score);
                matches.add(match);
            }
        }
        matches.sort((a, b) -> b.getIntValue("score") != a.getIntValue("score")
                ? b.getIntValue("score") - a.getIntValue("score") : a.getString("spbm").compareTo(b.getString("spbm")));
        return result(OK, matches.isEmpty() ? "未匹配到税收分类编码" : "成功", new JSONArray(new ArrayList<>(matches)));
    }

    private JSONObject syncAccounts(String client, JSONObject req) {
        String taxNo = req.getString("taxNo");
        JSONArray list = req.getJSONArray("accounts");
        if (StringUtils.isBlank(taxNo) || list == null || list.isEmpty()) {
            return result(FAIL, "税号和账号列表不能为空", null);
        }
        Map<String, JSONObject> synced = new LinkedHashMap<>();
        for (int i = 0; i < list.size(); i++) {
            JSONObject account = list.getJSONObject(i);
            if (StringUtils.isBlank(account.getString("account"))) {
                return result(FAIL, "第" + (i + 1) + "个账号为空", null);
            }
            JSONObject stored = (JSONObject) account.clone();
            stored.put("syncTime", System.currentTimeMillis());
            synced.put(account.getString("account"), stored);
        }
        Map<String, JSONObject> current = accounts.computeIfAbsent(client + '|' + taxNo, k -> new LinkedHashMap<>());
        if (req.getBooleanValue("full")) {
            current.clear();
        }
        current.putAll(synced);
        JSONObject data = new JSONObject(true);
        data.put("taxNo", taxNo);
        data.put("synced", synced.size());
        data.put("total", current.size());
        return result(OK, "同步成功", data);
    }

    private JSONObject queryAccounts(String client, JSONObject req) {
        String taxNo = req.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return result(FAIL, "税号不能为空", null);
        }
        Map<String, JSONObject> current = accounts.get(client + '|' + taxNo);
        JSONObject data = new JSONObject(true);
        data.put("taxNo", taxNo);
        data.put("accounts", current == null ? new JSONArray() : new JSONArray(new ArrayList<>(current.values())));
        return result(OK, current == null ? "该企业尚未同步账号" : "成功", data);
    }

    private static JSONObject result(String code, String description, Object data) {
        JSONObject result = new JSONObject(true);
        result.put("errcode", code);
        result.put("description", description);
        result.put("data", data);
        return result;
    }
}
