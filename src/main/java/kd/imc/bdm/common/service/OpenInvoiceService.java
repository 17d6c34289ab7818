/*
 * Finds billing items for an organization and, when a goods name is given, asks the invoice cloud
 * to suggest tax codes for that name. The organization is resolved by number, its items are
 * filtered by the optional request fields, and the matches are copied into plain maps. The remote
 * step then uses the organization's seller tax number. Validation and remote failures return
 * errcode "9999" with a description rather than throwing.
 */
package kd.imc.bdm.common.service;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.model.GoodsInfoResponse;
import kd.imc.bdm.common.model.GoodsInfoRuquest;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.TaxRateUtil;
import kd.imc.bdm.common.util.TaxUtils;

/**
 * 开放的开票项查询服务：按组织的开票项（bdm_goods_info）匹配请求，并取发票云对商品名称的智能赋码结果。
 */
public class OpenInvoiceService {

    private static final Log logger = LogFactory.getLog(OpenInvoiceService.class);

    private static final String SMART_CODE_URL = "/m5/ismc/goods/smart/code";

    /**
     * The tax code is read through the taxcode reference and aliased to spbm, the key used in the
     * returned maps.
     */
    private static final String GOODS_FIELDS = "id,number,name,taxcode.mergecode as spbm,taxrate";

    public GoodsInfoResponse queryGoodsInfoByFpyAndEpInfoRule(GoodsInfoRuquest request) {
        if (request == null || StringUtils.isBlank(request.getOrgNumber())) {
            return new GoodsInfoResponse(ErrorType.FAIL.getCode(),
                    ResManager.loadKDString("组织编码不能为空。", "OpenInvoiceService_0", "imc-bdm-common"));
        }
        // Only the id is needed, to filter billing items by organization.
        DynamicObject org = QueryServiceHelper.queryOne("bdm_org", "id",
                new QFilter("number", "=", request.getOrgNumber()).toArray());
        if (org == null) {
            return new GoodsInfoResponse(ErrorType.FAIL.getCode(), String.format(
                    ResManager.loadKDString("组织%s不存在。", "OpenInvoiceService_1", "imc-bdm-common"), request.getOrgNumber()));
        }
        // 组织下按商品名称（模糊）、税收分类编码、税率匹配的开票项
        QFilter filter = new QFilter("org", "=", org.get("id"));
        if (StringUtils.isNotBlank(request.getGoodsName())) {
            // The name is wrapped in % on both sides, so "pen" also matches "ballpen".
            filter.and("name", "like", "%" + request.getGoodsName() + "%");
        }
        if (StringUtils.isNotBlank(request.getSpbm())) {
            filter.and("taxcode.mergecode", "=", request.getSpbm());
        }
        if (StringUtils.isNotBlank(request.getTaxRate())) {
            String taxRate = request.getTaxRate().trim();
            // A rate ending in % goes through TaxRateUtil.percent2Point first; any other text is
            // parsed as it is, so "0.13" compares as 0.13. Text that is not a number throws
            // NumberFormatException out of this method.
            filter.and("taxrate", "=", new BigDecimal(taxRate.endsWith("%") ? TaxRateUtil.percent2Point(taxRate) : taxRate));
        }
        List<Map<String, Object>> goodsInfos = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bdm_goods_info", GOODS_FIELDS, filter.toArray())) {
            // Insertion order keeps the keys as id, number, name, spbm, taxrate.
            Map<String, Object> goodsInfo = new LinkedHashMap<>(8);
            goodsInfo.put("id", row.get("id"));
            goodsInfo.put("number", row.getString("number"));
            goodsInfo.put("name", row.getString("name"));
            goodsInfo.put("spbm", row.getString("spbm"));
            goodsInfo.put("taxrate", row.getBigDecimal("taxrate"));
            goodsInfos.add(goodsInfo);
        }
        GoodsInfoResponse response = new GoodsInfoResponse(ErrorType.SUCCESS.getCode(), null);
        response.setGoodsInfos(goodsInfos);
        // Without a goods name there is nothing to code, so the local matches return with no
        // remote call.
        if (StringUtils.isBlank(request.getGoodsName())) {
            return response;
        }
        // 发票云按商品名称智能赋码
        String taxNo = TaxUtils.getSaleInfoByOrg(DynamicObjectUtil.getDynamicObjectLongValue(org.get("id"))).getSaleTaxNo();
        JSONObject param = new JSONObject();
        param.put("taxNo", taxNo);
        param.put("goodsName", request.getGoodsName());
        try {
            JSONObject result = AwsFpyService.newInstance().post(taxNo, SMART_CODE_URL, param);
            // A non-success answer replaces the whole response, dropping the local matches and
            // using the cloud's description.
            if (!ErrorType.SUCCESS.getCode().equals(result.getString("errcode"))) {
                return new GoodsInfoResponse(ErrorType.FAIL.getCode(), result.getString("description"));
            }
            // The data part is stored as JSON text; a missing data key gives the text null.
            response.setSmartInfos(JSONObject.toJSONString(result.get("data")));
        } catch (Exception e) {
            // Exceptions from configuration, token or HTTP likewise discard the local matches.
            logger.error("发票云智能赋码失败", e);
            return new GoodsInfoResponse(ErrorType.FAIL.getCode(), e.getMessage());
        }
        return response;
    }
}
