/*
 * Carries the data of a motor vehicle sale invoice for an upload request that builds on
 * ElectInvoiceUploadRequest. LqAbilityAnnotation ties the class to ability 202081, service
 * JDCXSTYFPSC and the ElectInvoiceUploadAbilityService class. Most fields have a
 * BeanFieldAnnotation whose dynamicFiled names the source field they match, for example
 * vehicleidcode for clsbdh and totalamount for jshj. The accessors for jshj and gmfdh override the
 * parent's, so this class's own fields back them. No method checks, converts or derives a value,
 * so amounts and codes stay exactly as they were set.
 */
package kd.imc.bdm.lqpt.model.request.base.electinvoiceupload;

import java.math.BigDecimal;

import kd.imc.bdm.common.annotation.BeanFieldAnnotation;
import kd.imc.bdm.lqpt.annotation.LqAbilityAnnotation;

/**
 * 机动车发票同步实体类（销售方）
 */
@LqAbilityAnnotation(ability = "202081",service = "JDCXSTYFPSC", className = "kd.imc.bdm.lqpt.service.ability.ElectInvoiceUploadAbilityService")
public class ElectInvoiceUploadVehicleSaleRequest extends ElectInvoiceUploadRequest {

    //自然人证件类型代码                ZRRZJLXDM
    @BeanFieldAnnotation(dynamicFiled = "buyercardtype")
    private String zrrzjlxDm;

    //自然人证件号码                     ZRRZJHM
    @BeanFieldAnnotation(dynamicFiled = "buyercardno")
    private String zrrzjhm;

    //自然人国家代码                     ZRRGJDM
    @BeanFieldAnnotation(dynamicFiled = "buyernation")
    private String zrrgjDm;
    //购买方电话号码
    @BeanFieldAnnotation(dynamicFiled = "buyerphone")
    private String gmfdh;
    /**
     * This field has no BeanFieldAnnotation, unlike the buyer fields above it, so no dynamicFiled
     * source name is declared for it. It stays null unless setJazslxDm or other code sets it.
     */
    private String jazslxDm;
    //税率确认ID                        SLQRID
    private String slqrID;
    //车辆类型
    @BeanFieldAnnotation(dynamicFiled = "vehicletype")
    private String cllx;
    //商品和服务税收分类合并编码
    @BeanFieldAnnotation(dynamicFiled = "goodscode")
    private String
            sphfwssflhbbm;
    /**
     * Like slqrID, this field and spfwjc below it have no BeanFieldAnnotation, so no source field
     * is named for them here. Both stay null until their setters are called.
     */
    private String hwhyslwfwmc;
    private String spfwjc;
    //车辆识别代号
    @BeanFieldAnnotation(dynamicFiled = "vehicleidcode")
    private String clsbdh;
    //厂牌型号                          CPXH
    @BeanFieldAnnotation(dynamicFiled = "brandmodel")
    private String cpxh;
    //产地                              CD
    @BeanFieldAnnotation(dynamicFiled = "producingarea")
    private String cd;
    //合格证编号                        HGZBH
    @BeanFieldAnnotation(dynamicFiled = "certificatenum")
    private String hgzbh;
    //进口证明书号                      JKZMSH
    @BeanFieldAnnotation(dynamicFiled = "importcertificate")
    private String jkzmsh;
    //商检单号                          SJDH
    @BeanFieldAnnotation(dynamicFiled = "commodityinspectionnum")
    private String sjdh;

    //发动机号码
    @BeanFieldAnnotation(dynamicFiled = "enginenum")
    private String fdjhm;
    //生产企业名称                      SCQYMC
    @BeanFieldAnnotation(dynamicFiled = "producingname")
    private String scqymc;
    /**
     * This is held as a String, not a date type, and has no BeanFieldAnnotation. Whatever text is
     * set is stored as given, and nothing parses or checks it.
     */
    private String zzhjkrq;
    //价税合计
    @BeanFieldAnnotation(dynamicFiled = "totalamount")
    private BigDecimal jshj;
    //税率
    @BeanFieldAnnotation(dynamicFiled = "taxrate")
    private BigDecimal slv;
    //税额                               se
    @BeanFieldAnnotation(dynamicFiled = "totaltax")
    private BigDecimal se;
    //不含税价
    @BeanFieldAnnotation(dynamicFiled = "invoiceamount")
    private BigDecimal bhsj;
    //完税凭证号码                      WSPZHM
    @BeanFieldAnnotation(dynamicFiled = "overtaxcode")
    private String wspzhm;
    //车辆吨位                          CLDW
    @BeanFieldAnnotation(dynamicFiled = "totalton")
    private String cldw;
    //限乘人数                          XCRS
    @BeanFieldAnnotation(dynamicFiled = "limitepeople")
    private String xcrs;
    //优惠政策标识                       YHZCBS
    @BeanFieldAnnotation(dynamicFiled = "zzstsgl")
    private String yhzcbs;

    public String getSlqrID() {
        return slqrID;
    }

    public void setSlqrID(String slqrID) {
        this.slqrID = slqrID;
    }

    public String getCllx() {
        return cllx;
    }

    public void setCllx(String cllx) {
        this.cllx = cllx;
    }

    public String getSphfwssflhbbm() {
        return sphfwssflhbbm;
    }

    public void setSphfwssflhbbm(String sphfwssflhbbm) {
        this.sphfwssflhbbm = sphfwssflhbbm;
    }

    public String getHwhyslwfwmc() {
        return hwhyslwfwmc;
    }

    public void setHwhyslwfwmc(String hwhyslwfwmc) {
        this.hwhyslwfwmc = hwhyslwfwmc;
    }

    public String getSpfwjc() {
        return spfwjc;
    }

    public void setSpfwjc(String spfwjc) {
        this.spfwjc = spfwjc;
    }

    public String getClsbdh() {
        return clsbdh;
    }

    public void setClsbdh(String clsbdh) {
        this.clsbdh = clsbdh;
    }

    public String getCpxh() {
        return cpxh;
    }

    public void setCpxh(String cpxh) {
        this.cpxh = cpxh;
    }

    public String getCd() {
        return cd;
    }

    public void setCd(String cd) {
        this.cd = cd;
    }

    public String getHgzbh() {
        return hgzbh;
    }

    public void setHgzbh(String hgzbh) {
        this.hgzbh = hgzbh;
    }

    public String getJkzmsh() {
        return jkzmsh;
    }

    public void setJkzmsh(String jkzmsh) {
        this.jkzmsh = jkzmsh;
    }

    public String getSjdh() {
        return sjdh;
    }

    public void setSjdh(String sjdh) {
        this.sjdh = sjdh;
    }

    public String getFdjhm() {
        return fdjhm;
    }

    public void setFdjhm(String fdjhm) {
        this.fdjhm = fdjhm;
    }

    public String getScqymc() {
        return scqymc;
    }

    public void setScqymc(String scqymc) {
        this.scqymc = scqymc;
    }

    public String getZzhjkrq() {
        return zzhjkrq;
    }

    public void setZzhjkrq(String zzhjkrq) {
        this.zzhjkrq = zzhjkrq;
    }

    /**
     * This override means code holding an ElectInvoiceUploadRequest reads this class's jshj, the
     * field bound to totalamount, rather than any value the parent class keeps.
     */
    @Override
    public BigDecimal getJshj() {
        return jshj;
    }

    /**
     * This setter writes only this class's jshj and does not call the parent's setter, so any
     * value the parent keeps is left untouched.
     */
    @Override
    public void setJshj(BigDecimal jshj) {
        this.jshj = jshj;
    }

    /**
     * The tax rate is stored as given. No scale, rounding or range is applied, and nothing checks
     * it against se, bhsj or jshj.
     */
    public BigDecimal getSlv() {
        return slv;
    }

    public void setSlv(BigDecimal slv) {
        this.slv = slv;
    }

    public BigDecimal getSe() {
        return se;
    }

    public void setSe(BigDecimal se) {
        this.se = se;
    }

    public BigDecimal getBhsj() {
        return bhsj;
    }

    public void setBhsj(BigDecimal bhsj) {
        this.bhsj = bhsj;
    }

    public String getWspzhm() {
        return wspzhm;
    }

    public void setWspzhm(String wspzhm) {
        this.wspzhm = wspzhm;
    }

    /**
     * The tonnage and, further down, the passenger limit are kept as text, not numbers, so no
     * parsing or range check happens in this class.
     */
    public String getCldw() {
        return cldw;
    }

    public void setCldw(String cldw) {
        this.cldw = cldw;
    }

    public String getXcrs() {
        return xcrs;
    }

    public void setXcrs(String xcrs) {
        this.xcrs = xcrs;
    }

    public String getYhzcbs() {
        return yhzcbs;
    }

    public void setYhzcbs(String yhzcbs) {
        this.yhzcbs = yhzcbs;
    }

    public String getZrrzjlxDm() {
        return zrrzjlxDm;
    }

    public void setZrrzjlxDm(String zrrzjlxDm) {
        this.zrrzjlxDm = zrrzjlxDm;
    }

    public String getZrrzjhm() {
        return zrrzjhm;
    }

    public void setZrrzjhm(String zrrzjhm) {
        this.zrrzjhm = zrrzjhm;
    }

    public String getZrrgjDm() {
        return zrrgjDm;
    }

    public void setZrrgjDm(String zrrgjDm) {
        this.zrrgjDm = zrrgjDm;
    }

    /**
     * This override makes the parent's accessor return this class's gmfdh, the field bound to
     * buyerphone, for any caller that goes through the parent type.
     */
    @Override
    public String getGmfdh() {
        return gmfdh;
    }

    /**
     * This setter writes only the field declared here and does not call the parent's setter.
     */
    @Override
    public void setGmfdh(String gmfdh) {
        this.gmfdh = gmfdh;
    }

    public String getJazslxDm() {
        return jazslxDm;
    }

    public void setJazslxDm(String jazslxDm) {
        this.jazslxDm = jazslxDm;
    }
}
