/*
 * Validates the tax number, builds a request body and hands it to AwsFpyService.post, turning
 * every failure into an errcode "9999" answer instead of an exception. Full and single syncs share
 * one path and differ only in the query filter and in the full flag sent along with the accounts
 * read from bdm_einvoice_account.
 */
package kd.imc.bdm.common.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.message.constant.ErrorType;

/**
 * 全电账号同步：把企业的全电账号（bdm_einvoice_account）同步到发票云，并从发票云查询同步结果。
 * 入参 {"taxNo": 企业税号, "account": 账号（单个同步时）}，返回发票云的应答
 * {"errcode", "description", "data"}，失败时 errcode 为 ErrorType.FAIL 的编码。
 */
public class AllEleAccountSyncServiceImpl {

    private static final Log logger = LogFactory.getLog(AllEleAccountSyncServiceImpl.class);

    private static final String SYNC_URL = "/m5/ismc/account/sync";

    private static final String QUERY_URL = "/m5/ismc/account/query";

    /**
     * Column names read from each account row; split on commas, they also become the keys of each
     * account object sent.
     */
    private static final String FIELDS = "account,channeltype,isdefault,defaultbusiness";

    public JSONObject querySyncResult(JSONObject param) {
        // A null param is treated like a missing tax number, so the call fails without any remote
        // request.
        String taxNo = param == null ? null : param.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return fail(ResManager.loadKDString("企业税号不能为空。", "AllEleAccountSyncServiceImpl_0", "imc-bdm-common"));
        }
        JSONObject body = new JSONObject();
        body.put("taxNo", taxNo);
        return call(taxNo, QUERY_URL, body);
    }

    /**
     * 全量同步：企业的全部账号覆盖发票云上该企业的账号
     */
    public JSONObject syncAccount(JSONObject param) {
        String taxNo = param == null ? null : param.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return fail(ResManager.loadKDString("企业税号不能为空。", "AllEleAccountSyncServiceImpl_0", "imc-bdm-common"));
        }
        return sync(taxNo, new QFilter("taxno", "=", taxNo), true);
    }

    /**
     * 单个同步：只新增或更新发票云上该企业的一个账号
     */
    public JSONObject syncSingleAccount(JSONObject param) {
        String taxNo = param == null ? null : param.getString("taxNo");
        String account = param == null ? null : param.getString("account");
        if (StringUtils.isBlank(taxNo) || StringUtils.isBlank(account)) {
            return fail(ResManager.loadKDString("企业税号和账号不能为空。", "AllEleAccountSyncServiceImpl_1", "imc-bdm-common"));
        }
        // Narrowing to one account, with full set to false, sends only that row.
        return sync(taxNo, new QFilter("taxno", "=", taxNo).and("account", "=", account), false);
    }

    private JSONObject sync(String taxNo, QFilter filter, boolean full) {
        JSONArray accounts = new JSONArray();
        // Each row becomes an object keyed by the four column names, with every value read as
        // text.
        for (DynamicObject row : QueryServiceHelper.query("bdm_einvoice_account", FIELDS, filter.toArray())) {
            JSONObject account = new JSONObject();
            for (String field : FIELDS.split(",")) {
                account.put(field, row.getString(field));
            }
            accounts.add(account);
        }
        // With no matching rows the method fails before any remote call, so an empty account list
        // is never sent.
        if (accounts.isEmpty()) {
            return fail(String.format(ResManager.loadKDString("税号%s没有可同步的全电账号。", "AllEleAccountSyncServiceImpl_2", "imc-bdm-common"), taxNo));
        }
        JSONObject body = new JSONObject();
        body.put("taxNo", taxNo);
        body.put("full", full);
        body.put("accounts", accounts);
        return call(taxNo, SYNC_URL, body);
    }

    private JSONObject call(String taxNo, String path, JSONObject body) {
        try {
            return AwsFpyService.newInstance().post(taxNo, path, body);
        } catch (Exception e) {
            // Any exception, including a missing configuration, a failed token or a non-200
            // status, is logged and its message returned as the description.
            logger.error("全电账号同步调用发票云失败", e);
            return fail(e.getMessage());
        }
    }

    /**
     * Failure answers carry only errcode and description, with no data key.
     */
    private static JSONObject fail(String description) {
        JSONObject result = new JSONObject();
        result.put("errcode", ErrorType.FAIL.getCode());
        result.put("description", description);
        return result;
    }
}
