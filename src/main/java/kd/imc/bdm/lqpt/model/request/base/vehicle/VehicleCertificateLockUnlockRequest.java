/*
 * Request for service JDCHGZSDJS of ability 202081, handled by LqptAbilityService, with
 * VehicleCertificateLockUnlockResponse as the reply type. The outer object holds invoice-level
 * data: the business serial number and type, the invoice kind, number and date, the issuer and
 * their ID, the buyer and seller identities, and an ewmid string. Each vehicle on the invoice is
 * one VehicleInvoiceDetail in fpmxList. Every value, amounts included, is a String, and no
 * accessor checks, trims or copies anything.
 */
package kd.imc.bdm.lqpt.model.request.base.vehicle;

import java.io.Serializable;
import java.util.List;

import kd.imc.bdm.lqpt.annotation.LqAbilityAnnotation;
import kd.imc.bdm.lqpt.model.request.LqptRequest;

/***
 * 机动车合格证锁定解锁
 */
@LqAbilityAnnotation(ability = "202081", service = "JDCHGZSDJS", className = "kd.imc.bdm.lqpt.service.ability.LqptAbilityService"
        , response = "kd.imc.bdm.lqpt.model.response.base.vehicle.VehicleCertificateLockUnlockResponse")
public class VehicleCertificateLockUnlockRequest extends LqptRequest {
    // 业务流水号
    private String ywlsh;
    // 业务类型
    private String ywlxDm;
    // 票种
    private String fppz;
    // 发票号码
    private String fphm;
    // 开票日期
    private String fpkprq;
    // 开票人
    private String kpr;
    // 开票人证件号码
    private String kprzjhm;
    // 开票人证件类型
    private String kprzjlx;
    // 购货方自然人标识
    private String gmfzrrbz;
    // 购货方纳税人识别号
    private String gmfnsrsbh;
    // 购货方名称
    private String gmfmc;
    // 自然人证件类型代码
    private String zrrzjlxDm;
    // 自然人证件号码
    private String zrrzjhm;
    // 自然人国家代码
    private String zrrgjDm;
    // 销售方纳税人识别号
    private String xsfnsrsbh;
    // 销售方登记序号
    private String xsfdjxh;
    // 销售方名称
    private String xsfmc;
    /**
     * This is stored and returned as given, and nothing in this class relates it to the other
     * fields.
     */
    private String ewmid;

    /**
     * Holds one entry per vehicle, in the order and with the duplicates the caller supplies. The
     * field is null until setFpmxList is called.
     */
    private List<VehicleInvoiceDetail> fpmxList;


    public String getYwlsh() {
        return ywlsh;
    }

    public void setYwlsh(String ywlsh) {
        this.ywlsh = ywlsh;
    }

    public String getYwlxDm() {
        return ywlxDm;
    }

    public void setYwlxDm(String ywlxDm) {
        this.ywlxDm = ywlxDm;
    }

    public String getFppz() {
        return fppz;
    }

    public void setFppz(String fppz) {
        this.fppz = fppz;
    }

    public String getFphm() {
        return fphm;
    }

    public void setFphm(String fphm) {
        this.fphm = fphm;
    }

    /**
     * The invoice date is a String, so no date format is parsed or enforced here.
     */
    public String getFpkprq() {
        return fpkprq;
    }

    public void setFpkprq(String fpkprq) {
        this.fpkprq = fpkprq;
    }

    public String getKpr() {
        return kpr;
    }

    public void setKpr(String kpr) {
        this.kpr = kpr;
    }

    public String getKprzjhm() {
        return kprzjhm;
    }

    public void setKprzjhm(String kprzjhm) {
        this.kprzjhm = kprzjhm;
    }

    public String getKprzjlx() {
        return kprzjlx;
    }

    public void setKprzjlx(String kprzjlx) {
        this.kprzjlx = kprzjlx;
    }

    /**
     * This flag is free text. The class does not tie it to which buyer fields are filled,
     * gmfnsrsbh or the natural-person zrr fields.
     */
    public String getGmfzrrbz() {
        return gmfzrrbz;
    }

    public void setGmfzrrbz(String gmfzrrbz) {
        this.gmfzrrbz = gmfzrrbz;
    }

    public String getGmfnsrsbh() {
        return gmfnsrsbh;
    }

    public void setGmfnsrsbh(String gmfnsrsbh) {
        this.gmfnsrsbh = gmfnsrsbh;
    }

    public String getGmfmc() {
        return gmfmc;
    }

    public void setGmfmc(String gmfmc) {
        this.gmfmc = gmfmc;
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

    public String getXsfnsrsbh() {
        return xsfnsrsbh;
    }

    public void setXsfnsrsbh(String xsfnsrsbh) {
        this.xsfnsrsbh = xsfnsrsbh;
    }

    public String getXsfdjxh() {
        return xsfdjxh;
    }

    public void setXsfdjxh(String xsfdjxh) {
        this.xsfdjxh = xsfdjxh;
    }

    public String getXsfmc() {
        return xsfmc;
    }

    public void setXsfmc(String xsfmc) {
        this.xsfmc = xsfmc;
    }

    public String getEwmid() {
        return ewmid;
    }

    public void setEwmid(String ewmid) {
        this.ewmid = ewmid;
    }

    /**
     * Returns the stored list itself, not a copy, so changes made through it alter this request.
     */
    public List<VehicleInvoiceDetail> getFpmxList() {
        return fpmxList;
    }

    /**
     * Keeps the given reference, null included, so the caller's later edits to that list also show
     * up in this request.
     */
    public void setFpmxList(List<VehicleInvoiceDetail> fpmxList) {
        this.fpmxList = fpmxList;
    }

    /**
     * This class is static, so each vehicle line can be built on its own and added to fpmxList. It
     * implements Serializable and holds a ledger UUID, the identification code and two amounts.
     */
    public static class VehicleInvoiceDetail implements Serializable {
        // 机动车台账车辆识别代号UUID
        private String jdctzclsbdhuuid;
        // 车辆识别代号
        private String clsbdh;
        // 单价
        private String dj;
        // 不含税金额
        private String bhsje;

        public String getJdctzclsbdhuuid() {
            return jdctzclsbdhuuid;
        }

        public void setJdctzclsbdhuuid(String jdctzclsbdhuuid) {
            this.jdctzclsbdhuuid = jdctzclsbdhuuid;
        }

        public String getClsbdh() {
            return clsbdh;
        }

        public void setClsbdh(String clsbdh) {
            this.clsbdh = clsbdh;
        }

        /**
         * The unit price is kept as text. No parsing or scale is applied, so the format that is
         * set is the format that is returned.
         */
        public String getDj() {
            return dj;
        }

        public void setDj(String dj) {
            this.dj = dj;
        }

        /**
         * The net amount is also text. Nothing here derives it from dj or checks that the two
         * agree.
         */
        public String getBhsje() {
            return bhsje;
        }

        public void setBhsje(String bhsje) {
            this.bhsje = bhsje;
        }
    }
}
