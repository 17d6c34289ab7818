/*
 * Result of OpenInvoiceService's billing item lookup. The constructor fixes the code and
 * description, and the matched items and smart code text are set afterwards, only on success.
 */
package kd.imc.bdm.common.model;

import java.util.List;
import java.util.Map;

/**
 * 开票项查询结果：errorCode 为 ErrorType 编码；goodsInfos 为组织下匹配的开票项；
 * smartInfos 为发票云按商品名称智能赋码的结果（JSON 文本）。
 */
public class GoodsInfoResponse {

    private String errorCode;

    private String description;

    private List<Map<String, Object>> goodsInfos;

    private String smartInfos;

    /**
     * Failure responses are built with this constructor alone, so their item list and smart code
     * text stay null.
     */
    public GoodsInfoResponse(String errorCode, String description) {
        this.errorCode = errorCode;
        this.description = description;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getDescription() {
        return description;
    }

    public List<Map<String, Object>> getGoodsInfos() {
        return goodsInfos;
    }

    public void setGoodsInfos(List<Map<String, Object>> goodsInfos) {
        this.goodsInfos = goodsInfos;
    }

    public String getSmartInfos() {
        return smartInfos;
    }

    public void setSmartInfos(String smartInfos) {
        this.smartInfos = smartInfos;
    }
}
