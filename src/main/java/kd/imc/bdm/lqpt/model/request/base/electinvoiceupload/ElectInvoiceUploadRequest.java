/*
 * Holds one invoice upload request as a bean of private fields with plain getters and setters,
 * extending LqptRequest. Each field marked with BeanFieldAnnotation names the dynamicFiled key it
 * corresponds to, and the list fields also name their element class in classType. Fields with
 * JsonIgnore stay out of Jackson input and output. The class annotation ties the request to
 * ability 202007, service QDFPSC and the given className. Two bank-label getters turn blank values
 * into "N", and GETReqKeyword joins orderNo and fphm into one key.
 */
package kd.imc.bdm.lqpt.model.request.base.electinvoiceupload;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.imc.bdm.common.annotation.BeanFieldAnnotation;
import kd.imc.bdm.lqpt.annotation.LqAbilityAnnotation;
import kd.imc.bdm.lqpt.model.request.LqptRequest;
import kd.imc.bdm.lqpt.model.request.base.electinvoiceupload.tdys.ElectInvoiceUploadAddition;

import org.apache.commons.lang3.StringUtils;

/**
 * Subclasses in this package repeat LqAbilityAnnotation with other ability and service codes but
 * the same className, and inherit every field and accessor declared here.
 */
@LqAbilityAnnotation(ability = "202007", service = "QDFPSC", className = "kd.imc.bdm.lqpt.service.ability.ElectInvoiceUploadAbilityService")
public class ElectInvoiceUploadRequest extends LqptRequest {

	/**
	 * orderNo still maps to the orderno key and is half of the key from GETReqKeyword. Because of
	 * JsonIgnore it is left out when Jackson writes this bean, and Jackson never sets it when
	 * reading one.
	 */
	@JsonIgnore
	@BeanFieldAnnotation(dynamicFiled = "orderno")
	private String orderNo;

	/**
	 * fphm maps to the invoiceno key and forms the part after the underscore in GETReqKeyword.
	 */
	@BeanFieldAnnotation(dynamicFiled = "invoiceno")
	private String fphm;

	// 蓝字发票标志
	@BeanFieldAnnotation(dynamicFiled = "issuetype")
	private String lzfpbz;

	/**
	 * ptbh, like every field here without BeanFieldAnnotation, names no dynamicFiled key. Within
	 * this class it changes only through setPtbh.
	 */
	private String ptbh;

	// 发票种类代码
	@BeanFieldAnnotation(dynamicFiled = "invoicetype")
	private String fppz;

	/**
	 * Filled from buyerproperty.
	 */
	@BeanFieldAnnotation(dynamicFiled = "buyerproperty")
	private String gmfzrrbz;

	/**
	 * 特定要素
	 */
	@BeanFieldAnnotation(dynamicFiled = "specialtype")
	private String tdys;

	// 区域代码
	private String qyDm;

	/**
	 * 差额征税类型代码
	 */
	private String cezslxDm;

	private String sgfplxDm;

	// 出口业务适用政策代码
	@BeanFieldAnnotation(dynamicFiled = "applypolicy")
	private String ckywsyzcDm;

	// 增值税即征即退代码
	private String zzsjzjtDm;

	// 销方纳税人识别号
	@BeanFieldAnnotation(dynamicFiled = "salertaxno")
	private String xsfnsrsbh;

	// 销方名称
	@BeanFieldAnnotation(dynamicFiled = "salername")
	private String xsfmc;

	// 销方地址
	@BeanFieldAnnotation(dynamicFiled = "saleraddr")
	private String xsfdz;

	// 销方电话
	@BeanFieldAnnotation(dynamicFiled = "salertelno")
	private String xsfdh;

	// 销方开户行
	@BeanFieldAnnotation(dynamicFiled = "salerbank")
	private String xsfkhh;

	// 销方账号
	@BeanFieldAnnotation(dynamicFiled = "salerbankacc")
	private String xsfzh;

	// 购方纳税人识别号
	@BeanFieldAnnotation(dynamicFiled = "buyertaxno")
	private String gmfnsrsbh;

	// 购方名称
	@BeanFieldAnnotation(dynamicFiled = "buyername")
	private String gmfmc;

	// 购方地址
	@BeanFieldAnnotation(dynamicFiled = "buyeraddr")
	private String gmfdz;

	// 购方电话
	@BeanFieldAnnotation(dynamicFiled = "buyertelno")
	private String gmfdh;

	// 购方开户行
	@BeanFieldAnnotation(dynamicFiled = "buyerbank")
	private String gmfkhh;

	// 购方账号
	@BeanFieldAnnotation(dynamicFiled = "buyerbankacc")
	private String gmfzh;

	// 购方经办人
	private String gmfjbr;

	// 经办人身份证号码
	private String jbrsfzhm;

	// 购方经办人联系电话
	private String gmfjbrlxdh;

	// 是否展示销方银行账户标签，不填则默认为否
	private String sfzsxsfyhzhbq;

	// 是否展示购方银行账户标签，不填则默认为否
	private String sfzsgmfyhzhbq;

	// 是否展示销方地址电话
	private String sfzsxsfdzdh;

	// 是否展示购方地址电话
	private String sfzsgmfdzdh;

	// 合计金额(不含税)
	@BeanFieldAnnotation(dynamicFiled = "invoiceamount")
	private BigDecimal hjje;

	// 合计税额
	@BeanFieldAnnotation(dynamicFiled = "totaltax")
	private BigDecimal hjse;

	// 价税合计
	@BeanFieldAnnotation(dynamicFiled = "totalamount")
	private BigDecimal jshj;

	// 收款银行名称
	private String skyhmc;

	// 收款银行账号
	private String skyhzh;

	// 结算方式
	private String jsfs;

	// 应税行为发生地
	private String ysxwfsd;

	// 开票人
	@BeanFieldAnnotation(dynamicFiled = "drawer")
	private String kpr;

	// 开票人证件号码
	private String kprzjhm;

	// 开票人证件类型
	private String kprzjlx;

	// 收款人姓名
	@BeanFieldAnnotation(dynamicFiled = "payee")
	private String skrxm;

	// 复核人姓名
	@BeanFieldAnnotation(dynamicFiled = "reviewer")
	private String fhrxm;

	// 原蓝字发票号码
	@BeanFieldAnnotation(dynamicFiled = "originalinvoiceno")
	private String dylzfphm;

	/**
	 * 原发票开票时间
	 */
	@JsonIgnore
	@BeanFieldAnnotation(dynamicFiled = "originalissuetime")
	private Date originalIssueTime;

	/**
	 * 红字确认信息单编号
	 */
	@BeanFieldAnnotation(dynamicFiled = "infocode")
	private String hzqrxxdbh;

	// 红字确认单uuid
	@BeanFieldAnnotation(dynamicFiled = "govuuid")
	private String hzqrduuid;

	// 备注
	@BeanFieldAnnotation(dynamicFiled = "remark")
	private String bz;

	// IP
	private String ip;

	// MAC地址
	private String macdz;

	// cpuid
	private String cpuid;

	// 主板序列号
	private String zbxlh;

	// 开票日期
	@BeanFieldAnnotation(dynamicFiled = "issuetime")
	private Date kprq;

	// 发票开具方式代码
	private String fpkjfsDm;

	// 乐企开票模式代码
	private String lqkpmsDm;

	// 项目代码
	private String xmDm;

	// 发票明细
	@BeanFieldAnnotation(dynamicFiled = "items", classType = ElectInvoiceUploadItem.class)
	private List<ElectInvoiceUploadItem> fpmxList;

	/**
	 * 附加要素信息
	 */
	@BeanFieldAnnotation(dynamicFiled = "extra", classType = ElectInvoiceUploadAddition.class)
	private List<ElectInvoiceUploadAddition> fjysList;

	/**
	 * 差额扣除
	 */
	private List<ElectInvoiceUpladDeducItemNew> cekcList;

	/**
	 * mtpzxx has no BeanFieldAnnotation and no JsonIgnore, so it names no dynamicFiled key, but
	 * Jackson still writes and reads it.
	 */
	private String mtpzxx;

	public String getOrderNo() {
		return orderNo;
	}

	public void setOrderNo(String orderNo) {
		this.orderNo = orderNo;
	}

	public String getFphm() {
		return fphm;
	}

	public void setFphm(String fphm) {
		this.fphm = fphm;
	}

	public String getLzfpbz() {
		return lzfpbz;
	}

	public void setLzfpbz(String lzfpbz) {
		this.lzfpbz = lzfpbz;
	}

	public String getPtbh() {
		return ptbh;
	}

	public void setPtbh(String ptbh) {
		this.ptbh = ptbh;
	}

	public String getFppz() {
		return fppz;
	}

	public void setFppz(String fppz) {
		this.fppz = fppz;
	}

	public String getGmfzrrbz() {
		return gmfzrrbz;
	}

	public void setGmfzrrbz(String gmfzrrbz) {
		this.gmfzrrbz = gmfzrrbz;
	}

	public String getTdys() {
		return tdys;
	}

	public void setTdys(String tdys) {
		this.tdys = tdys;
	}

	public String getQyDm() {
		return qyDm;
	}

	public void setQyDm(String qyDm) {
		this.qyDm = qyDm;
	}

	public String getCezslxDm() {
		return cezslxDm;
	}

	public void setCezslxDm(String cezslxDm) {
		this.cezslxDm = cezslxDm;
	}

	public String getSgfplxDm() {
		return sgfplxDm;
	}

	public void setSgfplxDm(String sgfplxDm) {
		this.sgfplxDm = sgfplxDm;
	}

	public String getCkywsyzcDm() {
		return ckywsyzcDm;
	}

	public void setCkywsyzcDm(String ckywsyzcDm) {
		this.ckywsyzcDm = ckywsyzcDm;
	}

	public String getZzsjzjtDm() {
		return zzsjzjtDm;
	}

	public void setZzsjzjtDm(String zzsjzjtDm) {
		this.zzsjzjtDm = zzsjzjtDm;
	}

	public String getXsfnsrsbh() {
		return xsfnsrsbh;
	}

	public void setXsfnsrsbh(String xsfnsrsbh) {
		this.xsfnsrsbh = xsfnsrsbh;
	}

	public String getXsfmc() {
		return xsfmc;
	}

	public void setXsfmc(String xsfmc) {
		this.xsfmc = xsfmc;
	}

	public String getXsfdz() {
		return xsfdz;
	}

	public void setXsfdz(String xsfdz) {
		this.xsfdz = xsfdz;
	}

	public String getXsfdh() {
		return xsfdh;
	}

	public void setXsfdh(String xsfdh) {
		this.xsfdh = xsfdh;
	}

	public String getXsfkhh() {
		return xsfkhh;
	}

	public void setXsfkhh(String xsfkhh) {
		this.xsfkhh = xsfkhh;
	}

	public String getXsfzh() {
		return xsfzh;
	}

	public void setXsfzh(String xsfzh) {
		this.xsfzh = xsfzh;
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

	public String getGmfdz() {
		return gmfdz;
	}

	public void setGmfdz(String gmfdz) {
		this.gmfdz = gmfdz;
	}

	public String getGmfdh() {
		return gmfdh;
	}

	public void setGmfdh(String gmfdh) {
		this.gmfdh = gmfdh;
	}

	public String getGmfkhh() {
		return gmfkhh;
	}

	public void setGmfkhh(String gmfkhh) {
		this.gmfkhh = gmfkhh;
	}

	public String getGmfzh() {
		return gmfzh;
	}

	public void setGmfzh(String gmfzh) {
		this.gmfzh = gmfzh;
	}

	public String getGmfjbr() {
		return gmfjbr;
	}

	public void setGmfjbr(String gmfjbr) {
		this.gmfjbr = gmfjbr;
	}

	public String getJbrsfzhm() {
		return jbrsfzhm;
	}

	public void setJbrsfzhm(String jbrsfzhm) {
		this.jbrsfzhm = jbrsfzhm;
	}

	public String getGmfjbrlxdh() {
		return gmfjbrlxdh;
	}

	public void setGmfjbrlxdh(String gmfjbrlxdh) {
		this.gmfjbrlxdh = gmfjbrlxdh;
	}

	/**
	 * StringUtils.isBlank treats null, "" and whitespace-only text as blank, and each of these
	 * reads back as "N". For example, a stored " " returns "N", while "Y" comes back unchanged.
	 * The setter keeps the raw value, so the field itself can still hold a blank.
	 */
	public String getSfzsxsfyhzhbq() {
		if (StringUtils.isBlank(sfzsxsfyhzhbq)) {
			return "N";
		}
		return sfzsxsfyhzhbq;
	}

	public void setSfzsxsfyhzhbq(String sfzsxsfyhzhbq) {
		this.sfzsxsfyhzhbq = sfzsxsfyhzhbq;
	}

	/**
	 * Applies the same blank-to-"N" default as getSfzsxsfyhzhbq, but to sfzsgmfyhzhbq.
	 */
	public String getSfzsgmfyhzhbq() {
		if (StringUtils.isBlank(sfzsgmfyhzhbq)) {
			return "N";
		}
		return sfzsgmfyhzhbq;
	}

	public void setSfzsgmfyhzhbq(String sfzsgmfyhzhbq) {
		this.sfzsgmfyhzhbq = sfzsgmfyhzhbq;
	}

	/**
	 * Unlike the two bank-label flags, this getter applies no default, so it returns null when the
	 * flag was never set.
	 */
	public String getSfzsxsfdzdh() {
		return sfzsxsfdzdh;
	}

	public void setSfzsxsfdzdh(String sfzsxsfdzdh) {
		this.sfzsxsfdzdh = sfzsxsfdzdh;
	}

	public String getSfzsgmfdzdh() {
		return sfzsgmfdzdh;
	}

	public void setSfzsgmfdzdh(String sfzsgmfdzdh) {
		this.sfzsgmfdzdh = sfzsgmfdzdh;
	}

	/**
	 * The three totals hjje, hjse and jshj are returned as the stored BigDecimal objects, with no
	 * rounding or scale applied here.
	 */
	public BigDecimal getHjje() {
		return hjje;
	}

	public void setHjje(BigDecimal hjje) {
		this.hjje = hjje;
	}

	public BigDecimal getHjse() {
		return hjse;
	}

	public void setHjse(BigDecimal hjse) {
		this.hjse = hjse;
	}

	public BigDecimal getJshj() {
		return jshj;
	}

	public void setJshj(BigDecimal jshj) {
		this.jshj = jshj;
	}

	public String getSkyhmc() {
		return skyhmc;
	}

	public void setSkyhmc(String skyhmc) {
		this.skyhmc = skyhmc;
	}

	public String getSkyhzh() {
		return skyhzh;
	}

	public void setSkyhzh(String skyhzh) {
		this.skyhzh = skyhzh;
	}

	public String getJsfs() {
		return jsfs;
	}

	public void setJsfs(String jsfs) {
		this.jsfs = jsfs;
	}

	public String getYsxwfsd() {
		return ysxwfsd;
	}

	public void setYsxwfsd(String ysxwfsd) {
		this.ysxwfsd = ysxwfsd;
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

	public String getSkrxm() {
		return skrxm;
	}

	public void setSkrxm(String skrxm) {
		this.skrxm = skrxm;
	}

	public String getFhrxm() {
		return fhrxm;
	}

	public void setFhrxm(String fhrxm) {
		this.fhrxm = fhrxm;
	}

	public String getDylzfphm() {
		return dylzfphm;
	}

	public void setDylzfphm(String dylzfphm) {
		this.dylzfphm = dylzfphm;
	}

	/**
	 * originalIssueTime maps to originalissuetime but, being JsonIgnore, stays out of Jackson
	 * output. This getter hands back the stored Date object itself, not a copy.
	 */
	public Date getOriginalIssueTime() {

		return originalIssueTime;
	}

	public void setOriginalIssueTime(Date originalIssueTime) {
		this.originalIssueTime = originalIssueTime;
	}

	public String getHzqrxxdbh() {
		return hzqrxxdbh;
	}

	public void setHzqrxxdbh(String hzqrxxdbh) {
		this.hzqrxxdbh = hzqrxxdbh;
	}

	public String getHzqrduuid() {
		return hzqrduuid;
	}

	public void setHzqrduuid(String hzqrduuid) {
		this.hzqrduuid = hzqrduuid;
	}

	public String getBz() {
		return bz;
	}

	public void setBz(String bz) {
		this.bz = bz;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getMacdz() {
		return macdz;
	}

	public void setMacdz(String macdz) {
		this.macdz = macdz;
	}

	public String getCpuid() {
		return cpuid;
	}

	public void setCpuid(String cpuid) {
		this.cpuid = cpuid;
	}

	public String getZbxlh() {
		return zbxlh;
	}

	public void setZbxlh(String zbxlh) {
		this.zbxlh = zbxlh;
	}

	/**
	 * kprq maps to the issuetime key and, unlike originalIssueTime, carries no JsonIgnore, so
	 * Jackson writes it.
	 */
	public Date getKprq() {
		return kprq;
	}

	public void setKprq(Date kprq) {
		this.kprq = kprq;
	}

	public String getFpkjfsDm() {
		return fpkjfsDm;
	}

	public void setFpkjfsDm(String fpkjfsDm) {
		this.fpkjfsDm = fpkjfsDm;
	}

	public String getLqkpmsDm() {
		return lqkpmsDm;
	}

	public void setLqkpmsDm(String lqkpmsDm) {
		this.lqkpmsDm = lqkpmsDm;
	}

	public String getXmDm() {
		return xmDm;
	}

	public void setXmDm(String xmDm) {
		this.xmDm = xmDm;
	}

	/**
	 * Returns the list held by the field, so changes made through it show up in this request. It
	 * is null until setFpmxList supplies a list.
	 */
	public List<ElectInvoiceUploadItem> getFpmxList() {
		return fpmxList;
	}

	/**
	 * Stores the caller's list as is. Later changes the caller makes to that list are therefore
	 * seen by this request.
	 */
	public void setFpmxList(List<ElectInvoiceUploadItem> fpmxList) {
		this.fpmxList = fpmxList;
	}

	/**
	 * fjysList maps to the extra key with ElectInvoiceUploadAddition as element class. Like
	 * fpmxList, the getter returns the held list itself.
	 */
	public List<ElectInvoiceUploadAddition> getFjysList() {
		return fjysList;
	}

	public void setFjysList(List<ElectInvoiceUploadAddition> fjysList) {
		this.fjysList = fjysList;
	}

	/**
	 * cekcList has no BeanFieldAnnotation, so unlike fpmxList and fjysList it names neither a
	 * dynamicFiled key nor an element class.
	 */
	public List<ElectInvoiceUpladDeducItemNew> getCekcList() {
		return cekcList;
	}

	public void setCekcList(List<ElectInvoiceUpladDeducItemNew> cekcList) {
		this.cekcList = cekcList;
	}

	/**
	 * Overrides the LqptRequest method and builds the string anew on each call, so calling
	 * setOrderNo or setFphm changes every key produced afterwards.
	 */
	@Override
	public String GETReqKeyword() {
		// String concatenation turns a null into the text "null". For example, orderNo "A1" and
		// fphm "0012" give "A1_0012", and both unset give "null_null".
		return this.orderNo + "_" + this.fphm;
	}

	public String getMtpzxx() {
		return mtpzxx;
	}

	public void setMtpzxx(String mtpzxx) {
		this.mtpzxx = mtpzxx;
	}

}
