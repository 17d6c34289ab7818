/*
 * Input to OpenInvoiceService.queryGoodsInfoByFpyAndEpInfoRule. A blank optional field adds no
 * condition, and a non-blank goods name also triggers the smart code request.
 */
package kd.imc.bdm.common.model;

/**
 * 开票项（商品信息）查询请求：组织编码必填，商品名称、商品编码、税率为可选的匹配条件。
 */
public class GoodsInfoRuquest {

    private String orgNumber;

    private String goodsName;

    private String spbm;

    /**
     * Either a plain decimal or a value ending in "%", which the service converts before
     * comparing.
     */
    private String taxRate;

    public String getOrgNumber() {
        return orgNumber;
    }

    public void setOrgNumber(String orgNumber) {
        this.orgNumber = orgNumber;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    public String getSpbm() {
        return spbm;
    }

    public void setSpbm(String spbm) {
        this.spbm = spbm;
    }

    public String getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(String taxRate) {
        this.taxRate = taxRate;
    }
}
