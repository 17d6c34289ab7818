/*
 * Sends one LQPT request and returns its response. send first resolves the requesting taxpayer's
 * configuration with getLqEpConfig, then builds an LqptAbilityService from the request and that
 * configuration. It runs doBusiness and saves a log entry with the elapsed milliseconds. The
 * configuration always carries the shared settings, while the platform numbers and secret are
 * added only for an enterprise found on a direct LQPT channel.
 */
package kd.imc.bdm.lqpt.service;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.table.EnterPriseBaseInfoConstant;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.lqpt.model.LqEpConfig;
import kd.imc.bdm.lqpt.model.request.LqptRequest;
import kd.imc.bdm.lqpt.model.response.LqptResponse;
import kd.imc.bdm.lqpt.service.ability.LqptAbilityService;

import org.apache.commons.lang3.StringUtils;

/**
 * 乐企请求入口：取企业的乐企配置，经能力服务发送，记录日志。
 * <p>
 * 配置来源：
 * <ul>
 * <li>企业（bdm_enterprise_baseinfo，乐企开票通道）：leqiid、leqisecret、enterpriserole、accessepinfo、issuechannel。
 * 接入单位（角色 1）以自身乐企ID为接入与使用单位平台编号、用自身密钥；使用单位（角色 2）以关联接入单位
 * （accessepinfo）的乐企ID为接入单位平台编号、用其密钥，自身乐企ID为使用单位平台编号。</li>
 * <li>参数配置 invsm_param_configuration 类型 bdm_lqpt：url（乐企服务地址）、sxcsbz（沙箱测试标识）、
 * testflag（测试标识，unittest 时走 LqptUnitTestService）、proxy（代理）；headers、redirectsEnabled
 * 由 LqptAbilityService 直接读取。</li>
 * </ul>
 */
public class LqptService {

    private static final Log logger = LogFactory.getLog(LqptService.class);

    private static final String EP_ENTITY = "bdm_enterprise_baseinfo";

    /**
     * 单位角色：2 使用单位
     */
    private static final String ROLE_USE = "2";

    /**
     * The timer starts before the configuration lookup, so the logged duration includes the
     * database queries as well as the remote call.
     */
    public LqptResponse send(LqptRequest request) {
        long start = System.currentTimeMillis();
        LqEpConfig config = getLqEpConfig(request.getNsrsbh());
        LqptAbilityService abilityService;
        // newInstance rejects an incomplete configuration with KDBizException. That is turned into
        // a response carrying the error code, and no log entry is saved for it.
        try {
            abilityService = LqptAbilityService.newInstance(request, config);
        } catch (KDBizException e) {
            logger.info("乐企请求配置校验不通过:{}", e.getMessage());
            return new LqptResponse(e.getErrorCode());
        }
        // doBusiness runs only after validation succeeded. saveLog gets the same request, config
        // and response, plus the time elapsed since the timer started.
        LqptResponse response = abilityService.doBusiness(null);
        abilityService.saveLog(request, config, response, System.currentTimeMillis() - start);
        return response;
    }

    /**
     * 取税号对应企业的乐企配置；企业不存在或非乐企通道时只带地址等公共配置，由能力服务报出缺失项
     */
    public LqEpConfig getLqEpConfig(String taxNo) {
        LqEpConfig config = new LqEpConfig();
        config.setNsrsbh(taxNo);
        // Shared settings are read before any taxpayer check, so even a blank tax number gets a
        // config with the URL, sandbox flag, test flag and proxy.
        Map<String, String> lqptMap = ImcConfigUtil.getValue("bdm_lqpt");
        config.setBaseUrl(lqptMap.get("url"));
        config.setSxcsbz(lqptMap.get("sxcsbz"));
        config.setTestFlag(lqptMap.get("testflag"));
        config.setProxy(lqptMap.get("proxy"));
        // A blank tax number returns only the shared settings. The platform numbers and secret
        // stay unset, and LqptAbilityService reports them as missing.
        if (StringUtils.isBlank(taxNo)) {
            return config;
        }
        DynamicObject ep = QueryServiceHelper.queryOne(EP_ENTITY,
                String.join(",", "leqiid", "leqisecret", "enterpriserole", "accessepinfo", "issuechannel"),
                new QFilter("number", "=", taxNo)
                        .and("issuechannel", "in", EnterPriseBaseInfoConstant.LQPT_CHANNEL_DIRECT).toArray());
        // No enterprise matched the tax number on a direct LQPT channel, so the taxpayer-specific
        // values stay unset.
        if (ep == null) {
            return config;
        }
        config.setIssueChannel(ep.getString("issuechannel"));
        String leqiId = ep.getString("leqiid");
        // The enterprise's own LQPT id is always the using unit number, whatever its role.
        config.setSydwptbh(leqiId);
        // Only role "2" borrows the access enterprise's id and secret. Any other value, including
        // null and "1", falls to the else branch and uses the enterprise's own values.
        if (ROLE_USE.equals(ep.getString("enterpriserole"))) {
            long accessId = DynamicObjectUtil.getDynamicObjectLongValue(ep.get("accessepinfo"));
            // An access reference of 0 means none is set, so no query is made. In that case, and
            // when the referenced row is missing, the access number and secret stay unset. For
            // example, a role 2 row pointing at id 1 takes id 1's leqiid as jrdwptbh and id 1's
            // leqisecret as the secret.
            DynamicObject access = accessId == 0L ? null : QueryServiceHelper.queryOne(EP_ENTITY, "leqiid,leqisecret",
                    new QFilter("id", "=", accessId).toArray());
            if (access != null) {
                config.setJrdwptbh(access.getString("leqiid"));
                config.setLqSecret(access.getString("leqisecret"));
            }
        } else {
            config.setJrdwptbh(leqiId);
            config.setLqSecret(ep.getString("leqisecret"));
        }
        return config;
    }
}
