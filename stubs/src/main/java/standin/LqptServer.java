package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Function;

import kd.imc.bdm.lqpt.utils.SM4Util;

import org.apache.commons.lang3.StringUtils;

/**
 * Stand-in for the tax bureau's LQPT (乐企) direct-connection platform, which cannot be had here: its
 * ability services (what LqptAbilityService posts to {url}/{ability}/{service}) and its sandbox control
 * service (what LqptSandboxControlPlugin posts to {control_url}/{serviceid}). The invoice-cloud endpoints
 * of InvoiceCloudStandin are served by the same HTTP server.
 * <p>
 * Run: {@code java -cp "target/classes:target/lib/*" standin.LqptServer PORT [unit:secret ...]} on 127.0.0.1
 * (port 0 takes a free one; the URL is printed). Each unit:secret registers a unit id (an enterprise's leqiid,
 * sent as header jrdwptbh or sydwptbh) with the secret of its access unit (leqisecret, 32 hex digits, see
 * SM4Util). Virtual use units are created, with their access unit's secret, by LQSX_SWZJ_GT4_CXXNQYXX.
 * In process (tests): {@code LqptServer s = LqptServer.start(0).unit("LQ001", secret); s.url(); s.port(); s.stop();}
 * <p>
 * A request body is SM4Util.encryptEcb(secret of jrdwptbh, json); the service is the last path segment. The
 * reply (HTTP 200) is {"Response": {"RequestId", "Data": SM4 of {"returncode": "00", "returnmsg", ...}}}, with a
 * returncode other than "00" where the work is refused, or {"Response": {"RequestId", "Error": {"Code",
 * "Message"}}} for an unknown unit (4054/4055), a body that does not decrypt (4057) or an unknown service
 * (4049); a method other than POST gets 405.
 * <p>
 * State, in memory: units and the taxpayers they act for, enterprises (as initialised and as changed), quotas
 * per taxpayer and month, invoice numbers per taxpayer and year and generated test invoices. Tax class codes
 * come from standin/ssflbm.tsv.
 */
public class LqptServer {

    private static final String SANDBOX = "LQSX_SWZJ_GT4_";
    private static final String[] AMOUNTS = {"bysxed", "kysyed", "yxzed", "yxzwsyed"};

    private final HttpServer server;
    private final Map<String, Function<Req, JSONObject>> handlers = new HashMap<>();
    /** unit id -> secret of its access unit; unit id -> taxpayer it acts for; access unit -> its virtual unit */
    private final Map<String, String> secrets = new HashMap<>();
    private final Map<String, String> unitTaxNo = new HashMap<>();
    private final Map<String, String> virtualUnits = new HashMap<>();
    /** taxpayer -> enterprise info as initialised / as now */
    private final Map<String, JSONObject> enterpriseInit = new HashMap<>();
    private final Map<String, JSONObject> enterprises = new HashMap<>();
    /** taxpayer|yyyyMM -> bysxed, kysyed, yxzed, yxzwsyed, syqjq, syqjz */
    private final Map<String, JSONObject> quotas = new HashMap<>();
    /** taxpayer -> index in its invoice numbers; taxpayer|yy -> next serial of the year */
    private final Map<String, Integer> taxpayerIndex = new HashMap<>();
    private final Map<String, Long> nextNumber = new HashMap<>();
    /** fphm -> generated invoice */
    private final Map<String, JSONObject> invoices = new LinkedHashMap<>();
    private final List<JSONObject> catalogue = loadCatalogue();
    private long serial;

    public static void main(String[] args) throws IOException {
        LqptServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        for (int i = 1; i < args.length; i++) {
            s.unit(StringUtils.substringBefore(args[i], ":"), StringUtils.substringAfter(args[i], ":"));
        }
        System.out.println(s.url());
    }

    /** Starts a server on 127.0.0.1:port (0 = a free port), with the invoice-cloud endpoints. */
    public static LqptServer start(int port) throws IOException {
        LqptServer s = new LqptServer(port);
        InvoiceCloudStandin.register(s.server, s.catalogue);
        s.server.start();
        return s;
    }

    /** Registers a unit id with the secret of its access unit. */
    public synchronized LqptServer unit(String id, String secret) {
        secrets.put(id, secret);
        return this;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
    }

    private LqptServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            try {
                handle(ex);
            } finally {
                ex.close();
            }
        });
        handlers.put("CXSXED", this::queryQuota);
        handlers.put("XZTHSXED", this::downloadOrReturnQuota);
        handlers.put("TZSXEDYXQ", this::quotaValidity);
        handlers.put("QDFPPLFM", this::numberRange);
        handlers.put("CXSSFLBM", r -> taxCodes(""));
        handlers.put("CXCPYKYSSFLBM", r -> taxCodes("cpy"));
        handlers.put("CXJYSSFLBM", r -> taxCodes("jy"));
        handlers.put("CXKYSL", this::rates);
        handlers.put("FPZTXXCX", this::invoiceStatus);
        handlers.put(SANDBOX + "CXXNQYXX", this::virtualUnit);
        handlers.put(SANDBOX + "QYXXCSH", this::initEnterprise);
        handlers.put(SANDBOX + "GXQYXX", this::changeEnterprise);
        handlers.put(SANDBOX + "CZQYXX", this::resetEnterprise);
        handlers.put(SANDBOX + "ZJNSRSXED", this::addQuota);
        handlers.put(SANDBOX + "FPRZDKZTBG", this::changeInvoiceStatus);
        handlers.put(SANDBOX + "SXFW_YPSJCSH", this::initInputData);
        handlers.put(SANDBOX + "SXFW_CSHSJZLGJCF", this::collectInitData);
        handlers.put(SANDBOX + "SXFW_SZSKSSQ", this::setTaxPeriod);
        handlers.put(SANDBOX + "SXFW_RZXXCSH", this::initAccounting);
        handlers.put(SANDBOX + "KQYSSSJSXCSH", this::initCrossRegion);
        handlers.put(SANDBOX + "SCJDCHGZXX", this::vehicleCertificate);
    }

    /** One decrypted request: the units of its headers and its JSON body. */
    private final class Req {
        final String jrdw;
        final String sydw;
        final JSONObject body;

        Req(String jrdw, String sydw, JSONObject body) {
            this.jrdw = jrdw;
            this.sydw = sydw;
            this.body = body;
        }

        String str(String key) {
            return StringUtils.defaultString(body.getString(key));
        }

        /** The taxpayer the request is about: the body's, else the one the use unit acts for. */
        String taxNo() {
            String taxNo = StringUtils.firstNonBlank(body.getString("nsrsbh"), body.getString("xsfnsrsbh"));
            return taxNo != null ? taxNo : unitTaxNo.getOrDefault(sydw, sydw);
        }
    }

    /** A refusal of the work: a returncode other than "00". */
    private static final class Refused extends RuntimeException {
        final String code;

        Refused(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            send(ex, 405, "Method Not Allowed");
            return;
        }
        String path = ex.getRequestURI().getPath();
        String service = path.substring(path.lastIndexOf('/') + 1);
        String jrdw = ex.getRequestHeaders().getFirst("jrdwptbh");
        String sydw = ex.getRequestHeaders().getFirst("sydwptbh");
        String secret = jrdw == null ? null : secrets.get(jrdw);
        JSONObject body = secret == null ? null : decrypt(secret, read(ex.getRequestBody()));
        JSONObject response = obj("RequestId", UUID.randomUUID().toString());
        if (secret == null) {
            response.put("Error", obj("Code", "4054", "Message", "通过平台序号未查询到此直连单位信息"));
        } else if (sydw == null || !secrets.containsKey(sydw)) {
            response.put("Error", obj("Code", "4055", "Message", "通过平台序号未查询到此使用单位信息"));
        } else if (body == null) {
            response.put("Error", obj("Code", "4057", "Message", "报文解密失败"));
        } else if (!handlers.containsKey(service)) {
            response.put("Error", obj("Code", "4049", "Message", "未查询到该能力与对应服务的相关信息"));
        } else {
            JSONObject data = obj("returncode", "00", "returnmsg", "成功");
            try {
                data.putAll(handlers.get(service).apply(new Req(jrdw, sydw, body)));
            } catch (Refused e) {
                data = obj("returncode", e.code, "returnmsg", e.getMessage());
            }
            System.err.println("[LqptServer] " + path + " " + jrdw + "/" + sydw + " " + body + " -> " + data);
            response.put("Data", SM4Util.encryptEcb(secret, data.toJSONString()));
        }
        send(ex, 200, obj("Response", response).toJSONString());
    }

    private static JSONObject decrypt(String secret, String text) {
        try {
            return JSON.parseObject(SM4Util.decryptEcb(secret, text.trim()));
        } catch (Exception e) {
            return null;
        }
    }

    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    static void send(HttpExchange ex, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ---------------------------------------------------------------- quotas (授信额度)

    private JSONObject quota(String taxNo, String month) {
        return quotas.computeIfAbsent(taxNo + '|' + month, k -> {
            JSONObject q = obj("syqjq", format(monthStart(month), "yyyy-MM-dd"), "syqjz", format(monthEnd(month), "yyyy-MM-dd"));
            for (String f : AMOUNTS) {
                q.put(f, BigDecimal.ZERO);
            }
            return q;
        });
    }

    /** This month's quota of the taxpayer. */
    private JSONObject queryQuota(Req r) {
        JSONObject q = quota(r.taxNo(), format(new Date(), "yyyyMM"));
        JSONObject data = obj("nsrsbh", r.taxNo(), "sq", format(new Date(), "yyyy-MM"),
                "ztsxbz", q.getBigDecimal("bysxed").signum() > 0 ? "Y" : "N");
        for (String f : AMOUNTS) {
            data.put(f, q.getBigDecimal(f));
        }
        return data;
    }

    /** Sandbox: adds ed to this month's quota, not yet downloaded. */
    private JSONObject addQuota(Req r) {
        BigDecimal ed = r.body.getBigDecimal("ed");
        if (ed == null || ed.signum() <= 0) {
            throw new Refused("01", "增加的授信额度应大于0");
        }
        JSONObject q = quota(r.taxNo(), format(new Date(), "yyyyMM"));
        q.put("bysxed", q.getBigDecimal("bysxed").add(ed));
        q.put("kysyed", q.getBigDecimal("kysyed").add(ed));
        return queryQuota(r);
    }

    /** sqlx 0 downloads sqed of what is left this month, sqlx 1 returns sqed of what is downloaded and unused. */
    private JSONObject downloadOrReturnQuota(Req r) {
        BigDecimal sqed = r.body.getBigDecimal("sqed");
        String sqlx = r.str("sqlx");
        if (sqed == null || sqed.signum() <= 0 || !sqlx.matches("[01]")) {
            throw new Refused("01", "申请额度或申请类型不正确");
        }
        JSONObject q = quota(r.taxNo(), format(new Date(), "yyyyMM"));
        BigDecimal from = q.getBigDecimal("0".equals(sqlx) ? "kysyed" : "yxzwsyed");
        if (sqed.compareTo(from) > 0) {
            throw new Refused("02", ("0".equals(sqlx) ? "申请下载额度超过可用剩余额度" : "申请退回额度超过已下载未使用额度") + from.toPlainString());
        }
        BigDecimal move = "0".equals(sqlx) ? sqed : sqed.negate();
        q.put("kysyed", q.getBigDecimal("kysyed").subtract(move));
        q.put("yxzed", q.getBigDecimal("yxzed").add(move));
        q.put("yxzwsyed", q.getBigDecimal("yxzwsyed").add(move));
        JSONObject data = queryQuota(r);
        data.putAll(obj("sqed", sqed, "sqlx", sqlx, "syqjq", q.get("syqjq"), "syqjz", q.get("syqjz")));
        return data;
    }

    /** Renews the validity of the quota of month sxedsq (yyyy-MM): from today to the month's end. */
    private JSONObject quotaValidity(Req r) {
        String month = r.str("sxedsq").replace("-", "");
        if (!month.matches("\\d{6}")) {
            throw new Refused("01", "授信额度所属期格式不正确");
        }
        if (monthEnd(month).before(new Date())) {
            throw new Refused("02", "授信额度所属期已结束，不能调整有效期");
        }
        JSONObject q = quota(r.taxNo(), month);
        q.put("syqjq", format(new Date(), "yyyy-MM-dd"));
        q.put("syqjz", format(monthEnd(month), "yyyy-MM-dd"));
        return obj("sxedsq", month.substring(0, 4) + '-' + month.substring(4), "syqjq", q.get("syqjq"), "syqjz", q.get("syqjz"));
    }

    // ---------------------------------------------------------------- invoice numbers (批量赋码)

    /** First and last of the taxpayer's next count numbers: yy + 8-digit taxpayer index + 10-digit serial. */
    private String[] takeNumbers(String taxNo, int count) {
        String yy = format(new Date(), "yy");
        String prefix = yy + String.format("%08d", taxpayerIndex.computeIfAbsent(taxNo, k -> taxpayerIndex.size() + 1));
        long first = nextNumber.getOrDefault(taxNo + '|' + yy, 1L);
        nextNumber.put(taxNo + '|' + yy, first + count);
        return new String[]{prefix + String.format("%010d", first), prefix + String.format("%010d", first + count - 1)};
    }

    private JSONObject numberRange(Req r) {
        Integer lysl = r.body.getInteger("lysl");
        if (lysl == null || lysl <= 0 || lysl > 10000) {
            throw new Refused("01", "领用数量应在1至10000之间");
        }
        String[] range = takeNumbers(r.taxNo(), lysl);
        return obj("nsrsbh", r.taxNo(), "fpqshm", range[0], "fpzzhm", range[1], "lysl", lysl);
    }

    // ---------------------------------------------------------------- tax class codes and rates

    /** The rows of standin/ssflbm.tsv (a comment line, the column names, then one code a line); also the cloud's. */
    private static List<JSONObject> loadCatalogue() {
        List<JSONObject> catalogue = new ArrayList<>();
        try (InputStream in = LqptServer.class.getResourceAsStream("/standin/ssflbm.tsv");
             BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            reader.readLine();
            String[] header = reader.readLine().split("\t", -1);
            for (String line; (line = reader.readLine()) != null; ) {
                String[] cells = line.split("\t", -1);
                JSONObject item = new JSONObject(true);
                for (int i = 0; i < header.length && !line.trim().isEmpty(); i++) {
                    item.put(header[i], i < cells.length ? cells[i] : "");
                }
                if (!item.isEmpty()) {
                    catalogue.add(item);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("standin/ssflbm.tsv", e);
        }
        return catalogue;
    }

    /** The catalogue's codes of one kind ("" general, "cpy" refined oil, "jy" cigarettes) in force today. */
    private JSONObject taxCodes(String kind) {
        String today = format(new Date(), "yyyy-MM-dd");
        JSONArray list = new JSONArray();
        for (JSONObject item : catalogue) {
            String tyrq = item.getString("tyrq");
            if (kind.equals(item.getString("kind")) && item.getString("qyrq").compareTo(today) <= 0
                    && (tyrq.isEmpty() || tyrq.compareTo(today) > 0)) {
                JSONObject copy = new JSONObject(true);
                copy.putAll(item);
                copy.remove("kind");
                list.add(copy);
            }
        }
        return obj("ssbmList", list);
    }

    /** The distinct VAT rates of the catalogue's codes, and 0. */
    private JSONObject rates(Req r) {
        TreeSet<BigDecimal> rates = new TreeSet<>();
        rates.add(BigDecimal.ZERO);
        for (JSONObject item : catalogue) {
            String rate = item.getString("zzssl");
            if (rate.endsWith("%")) {
                rates.add(new BigDecimal(StringUtils.chop(rate)).movePointLeft(2));
            }
        }
        JSONArray list = new JSONArray();
        for (BigDecimal rate : rates.descendingSet()) {
            list.add(obj("slzsl", rate.stripTrailingZeros().toPlainString(), "csxz", "1", "yslbz", "N", "dyysl", "",
                    "cszt", "1", "yxqq", "2019-04-01", "yxqz", "", "tyrq", ""));
        }
        return obj("slzslList", list);
    }

    // ---------------------------------------------------------------- invoices and vouchers

    private JSONObject findInvoice(String fphm) {
        for (JSONObject invoice : invoices.values()) {
            if (!fphm.isEmpty() && (fphm.equals(invoice.getString("fphm")) || fphm.equals(invoice.getString("zzfphm")))) {
                return invoice;
            }
        }
        return null;
    }

    /** Status of an invoice the querier sold or bought, matched by type, number and issue date. */
    private JSONObject invoiceStatus(Req r) {
        JSONObject invoice = findInvoice(r.str("fphm"));
        String kprq = r.str("kprq").replace("-", "");
        if (invoice == null || !invoice.getString("fplx").equals(r.str("fplxdm")) || kprq.length() < 8
                || !invoice.getString("kprq").replace("-", "").startsWith(kprq.substring(0, 8))
                || !r.taxNo().equals(invoice.getString("gmfnsrsbh")) && !r.taxNo().equals(invoice.getString("xsfnsrsbh"))) {
            throw new Refused("01", "未查询到发票" + r.str("fphm"));
        }
        JSONObject data = obj("fplxdm", invoice.get("fplx"), "kprq", invoice.getString("kprq").substring(0, 10));
        for (String f : new String[]{"fphm", "fpztDm", "fprzztDm", "fpdkztDm"}) {
            data.put(f, invoice.get(f));
        }
        return data;
    }

    /** Sandbox: sets the accounting and deduction status of an invoice known here. */
    private JSONObject changeInvoiceStatus(Req r) {
        JSONObject invoice = findInvoice(r.str("fphm"));
        if (invoice == null || !invoice.getString("gmfnsrsbh").equals(r.str("gmfnsrsbh"))
                || !invoice.getString("xsfnsrsbh").equals(r.str("xsfnsrsbh"))) {
            throw new Refused("01", "未查询到销方、购方与号码相符的发票" + r.str("fphm"));
        }
        invoice.put("fprzztDm", r.str("fprzztDm"));
        invoice.put("fpdkztDm", r.str("fpdkztDm"));
        return obj("fphm", invoice.get("fphm"), "fprzztDm", invoice.get("fprzztDm"), "fpdkztDm", invoice.get("fpdkztDm"));
    }

    /**
     * Sandbox: the use unit's test input data, one invoice each of types 01 (paper special), 81 (digital) and 10
     * (electronic ordinary) sold to its taxpayer by the access unit's, a withholding voucher and a customs note.
     */
    private JSONObject initInputData(Req r) {
        if (r.str("cshcjbm").isEmpty()) {
            throw new Refused("01", "初始化场景编码不能为空");
        }
        String buyer = r.taxNo();
        String seller = unitTaxNo.containsKey(r.jrdw) ? unitTaxNo.get(r.jrdw) : newTaxNo(buyer);
        JSONArray fplist = new JSONArray();
        for (String fplx : new String[]{"01", "81", "10"}) {
            long n = ++serial;
            String dm = "81".equals(fplx) ? "" : "1" + region(seller).substring(0, 2) + "0" + format(new Date(), "yy") + "0" + fplx + "000";
            String hm = "81".equals(fplx) ? "" : String.format("%08d", n);
            BigDecimal je = BigDecimal.valueOf(10000L * (n % 9 + 1), 2);
            BigDecimal se = je.multiply(new BigDecimal("10".equals(fplx) ? "0.06" : "0.13")).setScale(2, RoundingMode.HALF_UP);
            JSONObject invoice = obj("fplx", fplx, "fphm", "81".equals(fplx) ? takeNumbers(seller, 1)[0] : dm + hm,
                    "zzfpDm", dm, "zzfphm", hm, "kprq", format(daysAgo(n), "yyyy-MM-dd HH:mm:ss"),
                    "xsfnsrsbh", seller, "xsfmc", name(seller), "gmfnsrsbh", buyer, "gmfmc", name(buyer),
                    "je", je, "se", se, "jshj", je.add(se), "fpztDm", "01", "fprzztDm", "01", "fpdkztDm", "0",
                    "cshcjbm", r.str("cshcjbm"), "gjbz", "N");
            invoices.put(invoice.getString("fphm"), invoice);
            fplist.add(invoice);
        }
        return obj("fplist", fplist, "dkdjlist", list(voucher("dkdjwspzh", "kjywrsbh", buyer, "bkjnsrsbh", newTaxNo(buyer))),
                "hgjkslist", list(voucher("hgjkshm", "jkdwrnsrsbh", buyer, null, null)));
    }

    /** Sandbox: collects the use unit's generated invoices into its incremental data. */
    private JSONObject collectInitData(Req r) {
        int count = 0;
        for (JSONObject invoice : invoices.values()) {
            if (r.taxNo().equals(invoice.getString("gmfnsrsbh")) && "N".equals(invoice.getString("gjbz"))) {
                invoice.put("gjbz", "Y");
                count++;
            }
        }
        return obj("gjsl", count);
    }

    /** A new withholding voucher (dkdjwspzh) or customs payment note (hgjkshm) with its parties. */
    private JSONObject voucher(String numberKey, String party1, String taxNo1, String party2, String taxNo2) {
        long n = ++serial;
        String number = ("dkdjwspzh".equals(numberKey) ? "33" : "22") + format(new Date(), "yy") + String.format("%014d", n);
        JSONObject voucher = obj(numberKey, number, "tfrq", format(daysAgo(n), "yyyy-MM-dd"), party1, taxNo1,
                "se", BigDecimal.valueOf(1000L * (n % 9 + 1), 2));
        if (party2 != null) {
            voucher.put(party2, taxNo2);
        }
        return voucher;
    }

    /** Sandbox: accounting test data, a withholding voucher and a customs note for the parties given (or the unit's). */
    private JSONObject initAccounting(Req r) {
        String taxNo = r.taxNo();
        return obj("dkdjwspzList", list(voucher("dkdjwspzh", "kjywrsbh", StringUtils.defaultIfBlank(r.str("kjywrsbh"), taxNo),
                        "bkjnsrsbh", StringUtils.defaultIfBlank(r.str("bkjnsrsbh"), newTaxNo(taxNo)))),
                "hgjksList", list(voucher("hgjkshm", "jkdwrnsrsbh", StringUtils.defaultIfBlank(r.str("jkdwrnsrsbh"), taxNo), null, null)));
    }

    /** Sandbox: a new vehicle certificate of the taxpayer in the given status. */
    private JSONObject vehicleCertificate(Req r) {
        if (r.str("hgzztDm").isEmpty()) {
            throw new Refused("01", "合格证状态代码不能为空");
        }
        long n = ++serial;
        JSONObject certificate = obj("clsbdh", "LSVSX" + format(new Date(), "yy") + String.format("%010d", n),
                "hgzbh", "WCA" + String.format("%011d", n), "hgzztDm", r.str("hgzztDm"), "kkjjdcfpbz", r.str("kkjjdcfpbz"),
                "nsrsbh", r.taxNo(), "scrq", format(new Date(), "yyyy-MM-dd"));
        return obj("clsbdhList", list(certificate));
    }

    // ---------------------------------------------------------------- enterprises, units, periods

    /** Sandbox: the access unit's virtual use unit, created on the first call with a new virtual taxpayer. */
    private JSONObject virtualUnit(Req r) {
        if (!r.str("nsrsbh").isEmpty()) {
            unitTaxNo.put(r.jrdw, r.str("nsrsbh"));
        }
        String id = virtualUnits.get(r.jrdw);
        if (id == null) {
            id = String.format("XNDW%012d", virtualUnits.size() + 1);
            String taxNo = newTaxNo(r.str("nsrsbh"));
            virtualUnits.put(r.jrdw, id);
            secrets.put(id, secrets.get(r.jrdw));
            unitTaxNo.put(id, taxNo);
            enterpriseInit.put(taxNo, obj("nsrsbh", taxNo, "nsrmc", "沙箱虚拟企业" + StringUtils.right(id, 4), "ssjswjgDm", r.str("ssjswjgDm")));
            enterprises.put(taxNo, (JSONObject) enterpriseInit.get(taxNo).clone());
        }
        String taxNo = unitTaxNo.get(id);
        return obj("lqxndwxx", list(obj("xndwLqdwid", id, "xndwNsrsbh", taxNo, "xndwNsrmc", name(taxNo))));
    }

    /** Sandbox: initialises the taxpayer's enterprise info (what a reset goes back to); the unit acts for it. */
    private JSONObject initEnterprise(Req r) {
        String taxNo = r.str("nsrsbh");
        if (taxNo.isEmpty() || r.str("ssjswjgDm").isEmpty()) {
            throw new Refused("01", "纳税人识别号和省市级税务机关代码不能为空");
        }
        unitTaxNo.put(r.sydw, taxNo);
        String name = enterprises.containsKey(taxNo) ? name(taxNo) : "沙箱企业" + StringUtils.right(taxNo, 4);
        enterpriseInit.put(taxNo, obj("nsrsbh", taxNo, "nsrmc", name, "ssjswjgDm", r.str("ssjswjgDm")));
        enterprises.put(taxNo, (JSONObject) enterpriseInit.get(taxNo).clone());
        return enterprises.get(taxNo);
    }

    /** Sandbox: changes the given (non-empty) items of the enterprise info. */
    private JSONObject changeEnterprise(Req r) {
        JSONObject ep = enterprises.get(r.taxNo());
        if (ep == null) {
            throw new Refused("01", "企业信息未初始化：" + r.taxNo());
        }
        for (Map.Entry<String, Object> e : r.body.entrySet()) {
            if (e.getValue() != null && !"".equals(e.getValue())) {
                ep.put(e.getKey(), e.getValue());
            }
        }
        return (JSONObject) ep.clone();
    }

    /** Sandbox: puts the enterprise info back as it was initialised. */
    private JSONObject resetEnterprise(Req r) {
        if (!enterpriseInit.containsKey(r.taxNo())) {
            throw new Refused("01", "企业信息未初始化：" + r.taxNo());
        }
        enterprises.put(r.taxNo(), (JSONObject) enterpriseInit.get(r.taxNo()).clone());
        return (JSONObject) enterprises.get(r.taxNo()).clone();
    }

    /** Sandbox: the taxpayer's current tax period (skssq yyyyMM) and its flag. */
    private JSONObject setTaxPeriod(Req r) {
        if (!r.str("skssq").matches("\\d{6}")) {
            throw new Refused("01", "税款所属期格式应为yyyyMM");
        }
        return obj("nsrsbh", r.taxNo(), "skssq", r.str("skssq"), "sqbz", r.str("sqbz"));
    }

    /** Sandbox: a cross-region tax matter, answered with its registration number. */
    private JSONObject initCrossRegion(Req r) {
        String bh = r.str("kqysssxbyglbh");
        if (bh.isEmpty()) {
            throw new Refused("01", "跨区域涉税事项报验管理编号不能为空");
        }
        return obj("kqysssxbyglbh", bh);
    }

    // ---------------------------------------------------------------- helpers

    /** A new 18-character taxpayer number in the region of the given one. */
    private String newTaxNo(String near) {
        return "91" + region(near) + "SX" + String.format("%08d", ++serial);
    }

    /** Six region digits: of the enterprise's tax office, else of the taxpayer number, else 310000. */
    private String region(String taxNo) {
        String office = enterprises.containsKey(taxNo) ? enterprises.get(taxNo).getString("ssjswjgDm") : null;
        if (office != null && office.matches("\\d{7,}")) {
            return office.substring(1, 3) + "0000";
        }
        return taxNo != null && taxNo.matches("\\d{2}\\d{6}.*") ? taxNo.substring(2, 8) : "310000";
    }

    private String name(String taxNo) {
        JSONObject ep = enterprises.get(taxNo);
        return ep != null && ep.getString("nsrmc") != null ? ep.getString("nsrmc") : "企业" + taxNo;
    }

    /** An ordered JSON object of key, value pairs. */
    private static JSONObject obj(Object... keyValues) {
        JSONObject o = new JSONObject(true);
        for (int i = 0; i < keyValues.length; i += 2) {
            o.put((String) keyValues[i], keyValues[i + 1]);
        }
        return o;
    }

    private static JSONArray list(JSONObject item) {
        JSONArray array = new JSONArray();
        array.add(item);
        return array;
    }

    private static String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    private static Date daysAgo(long n) {
        return new Date(System.currentTimeMillis() - 86400000L * (n % 5 + 1));
    }

    private static Date monthStart(String yyyyMM) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(Integer.parseInt(yyyyMM.substring(0, 4)), Integer.parseInt(yyyyMM.substring(4, 6)) - 1, 1);
        return c.getTime();
    }

    /** The last second of the month. */
    private static Date monthEnd(String yyyyMM) {
        Calendar c = Calendar.getInstance();
        c.setTime(monthStart(yyyyMM));
        c.add(Calendar.MONTH, 1);
        c.add(Calendar.SECOND, -1);
        return c.getTime();
    }
}
