/*
 * Returns localized message texts for the error codes in LqptErrorCode. Each method calls
 * ResManager.loadKDString with a default Chinese text, a resource key and the imc-bdm-lqpt
 * project. Nothing is cached here; LqptErrorCode calls these once and keeps the result. Keys run
 * from LqptErrorCodeLanguage_0 to _23, with _7 used twice.
 */
package kd.imc.bdm.lqpt.constant;

import kd.bos.dataentity.resource.ResManager;

public class LqptErrorCodeLanguage {

    public static final String SUCCESS() {
        return ResManager.loadKDString("成功", "LqptErrorCodeLanguage_0", "imc-bdm-lqpt", new Object[]{});
    }

    public static final String PARAM_EMPTY() {
        return ResManager.loadKDString("参数为空", "LqptErrorCodeLanguage_1", "imc-bdm-lqpt", new Object[]{});
    }

    /**
     * The default text reports an incorrect interface type.
     */
    public static final String SERVICE_ERROR() {
        return ResManager.loadKDString("接口类型错误", "LqptErrorCodeLanguage_2", "imc-bdm-lqpt", new Object[]{});
    }

    /**
     * The two timeouts differ in advice: a socket timeout asks the user to retry later, while a
     * connect timeout (next method) asks them to check the network.
     */
    public static final String SOCKET_TIMEOUT() {
        return ResManager.loadKDString("请求乐企超时，请稍后重试。", "LqptErrorCodeLanguage_3", "imc-bdm-lqpt", new Object[]{});
    }

    public static final String CONNECT_TIMEOUT() {
        return ResManager.loadKDString("连接乐企超时，请检查网络", "LqptErrorCodeLanguage_4", "imc-bdm-lqpt", new Object[]{});
    }

    public static final String PROTOCOL_ERROR() {
        return ResManager.loadKDString("接口协议错误", "LqptErrorCodeLanguage_5", "imc-bdm-lqpt", new Object[]{});
    }

    public static final String CONNECT_NSRSBH_EMPTY() {
        return ResManager.loadKDString("“纳税人识别号”为空。", "LqptErrorCodeLanguage_6", "imc-bdm-lqpt", new Object[]{});
    }

    /**
     * Shares key LqptErrorCodeLanguage_7 with CONNECT_SERVICE_EMPTY, so editing that resource
     * entry changes both messages; neither text says which parameter was empty.
     */
    public static final String CONNECT_ABILITY_EMPTY() {
        return ResManager.loadKDString("接口参数错误", "LqptErrorCodeLanguage_7", "imc-bdm-lqpt", new Object[]{});
    }

    public static final String CONNECT_SERVICE_EMPTY() {
        return ResManager.loadKDString("接口参数错误", "LqptErrorCodeLanguage_7", "imc-bdm-lqpt", new Object[]{});
    }

    /**
     * Keys _8 to _11 cover a missing accessing enterprise, using enterprise, secret and access
     * configuration, in that order.
     */
    public static final String CONNECT_JRQY_EMPTY() {
        return ResManager.loadKDString("接入企业为空", "LqptErrorCodeLanguage_8", "imc-bdm-lqpt", new Object[]{});
    }

    public static final String CONNECT_SYQY_EMPTY() {
        return ResManager.loadKDString("使用企业为空", "LqptErrorCodeLanguage_9", "imc-bdm-lqpt", new Object[]{});
    }

    public static final String CONNECT_SECRET_EMPTY() {
        return ResManager.loadKDString("乐企密钥不能为空。", "LqptErrorCodeLanguage_10", "imc-bdm-lqpt", new Object[]{});
    }

    public static final String CONNECT_LQCONFIG_EMPTY() {
        return ResManager.loadKDString("接入配置错误", "LqptErrorCodeLanguage_11", "imc-bdm-lqpt", new Object[]{});
    }

    /**
     * Generic interface-processing failure text, used by code 6099.
     */
    public static final String SEND_ERROR() {
        return ResManager.loadKDString("接口处理错误", "LqptErrorCodeLanguage_12", "imc-bdm-lqpt", new Object[]{});
    }

    /**
     * Credit-quota texts: not yet downloaded, suspended, then insufficient, in the order of codes
     * 6100 to 6102.
     */
    public static final String SXED_EMPTY() {
        return ResManager.loadKDString("授信额度未下载。", "LqptErrorCodeLanguage_13", "imc-bdm-lqpt", new Object[]{});
    }

    public static final String SXED_STATUS_ERROR() {
        return ResManager.loadKDString("授信额度暂停", "LqptErrorCodeLanguage_14", "imc-bdm-lqpt", new Object[]{});
    }

    public static final String SXED_LESS() {
        return ResManager.loadKDString("授信额度不够", "LqptErrorCodeLanguage_15", "imc-bdm-lqpt", new Object[]{});
    }

    /**
     * The next two report that no taxpayer risk or basic information is held locally, as opposed
     * to a risk verdict.
     */
    public static final String RISK_EMPTY() {
        return ResManager.loadKDString("本地无纳税人风险信息", "LqptErrorCodeLanguage_16", "imc-bdm-lqpt", new Object[]{});
    }

    public static final String BASE_EMPTY() {
        return ResManager.loadKDString("本地无纳税人基本信息", "LqptErrorCodeLanguage_17", "imc-bdm-lqpt", new Object[]{});
    }

    /**
     * Risk verdict texts: credit category I, red warning level, flagged as a risk taxpayer, and
     * status neither normal nor inspection-registered.
     */
    public static final String RISK_TAXPAYER_I() {
        return ResManager.loadKDString("风险纳税人-授信类别为I类", "LqptErrorCodeLanguage_18", "imc-bdm-lqpt", new Object[]{});
    }

    public static final String RISK_TAXPAYER_REDLEVEL() {
        return ResManager.loadKDString("风险纳税人-纳税人预警级别为红色预警", "LqptErrorCodeLanguage_19", "imc-bdm-lqpt", new Object[]{});
    }

    public static final String RISK_TAXPAYER_Y() {
        return ResManager.loadKDString("该纳税人为风险纳税人", "LqptErrorCodeLanguage_20", "imc-bdm-lqpt", new Object[]{});
    }

    public static final String RISK_TAXPAYER_UNNORMAL() {
        return ResManager.loadKDString("风险纳税人-纳税人状态非正常与非报验", "LqptErrorCodeLanguage_21", "imc-bdm-lqpt", new Object[]{});
    }

    /**
     * Rate-limit texts: the wait was interrupted, or requests were too frequent and the retry
     * count was exceeded.
     */
    public static final String RATE_LIMIT_INTERRUPTED() {
        return ResManager.loadKDString("限流等待被中断", "LqptErrorCodeLanguage_22", "imc-bdm-lqpt", new Object[]{});
    }
    public static final String RATE_LIMIT_EXCEEDED() {
        return ResManager.loadKDString("接口请求过于频繁，超出重试次数", "LqptErrorCodeLanguage_23", "imc-bdm-lqpt", new Object[]{});
    }



}
