/*
 * Base class for LQPT requests. It carries the taxpayer number shared by all request bodies, plus
 * per-instance overrides of the annotation's ability and service codes. Subclasses add body fields
 * and choose a log keyword.
 */
package kd.imc.bdm.lqpt.model.request;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

/**
 * 乐企请求基类。请求体由 SerializationUtils（Jackson）按属性生成：nsrsbh 进入请求体，
 * abilityId / serviceId 只用于覆盖注解上的能力、服务编码，不进入请求体。
 */
public class LqptRequest implements Serializable {

    /**
     * 纳税人识别号
     */
    private String nsrsbh;

    /**
     * 能力编码，非空时替代 LqAbilityAnnotation.ability
     */
    @JsonIgnore
    private String abilityId;

    /**
     * 服务编码，非空时替代 LqAbilityAnnotation.service
     */
    @JsonIgnore
    private String serviceId;

    public String getNsrsbh() {
        return nsrsbh;
    }

    public void setNsrsbh(String nsrsbh) {
        this.nsrsbh = nsrsbh;
    }

    public String getAbilityId() {
        return abilityId;
    }

    public void setAbilityId(String abilityId) {
        this.abilityId = abilityId;
    }

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    /**
     * 日志中的请求关键字（bdm_lqpt_log.req_keyword），子类按业务单号覆盖；基类无关键字
     */
    public String GETReqKeyword() {
        // The name lacks a lowercase get prefix, so Jackson's default bean detection ignores it
        // and the keyword stays out of the body.
        return "";
    }
}
