/*
 * Turns a JSON request into the typed request class chosen by its api_type, validates it, takes a
 * rate-limit permit and sends it through LqptService, returning the response as a JSONObject. The
 * static block registers 20 calls per second for FPZTXXCX and FPZTXXCX_SIM before any send runs.
 * The two share that limit value but count in separate windows, because their keys differ.
 */
package kd.imc.bdm.lqpt.service.collect;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.lqpt.constant.LqptErrorCode;
import kd.imc.bdm.lqpt.enums.CollectApiRequestEnum;
import kd.imc.bdm.lqpt.model.request.LqptRequest;
import kd.imc.bdm.lqpt.model.response.LqptResponse;
import kd.imc.bdm.lqpt.service.LqptService;
import kd.imc.bdm.lqpt.utils.RequestValidateUtil;

public class InvoiceCollectionService{
    private static Log LOGGER = LogFactory.getLog(InvoiceCollectionService.class);

    /**
     * FPZTXXCX 接口最大请求数：20次/秒
     */
    private static final int FPZTXXCX_MAX_PERMITS_PER_SECOND = 20;

    static {
        // 注册分布式限流配置
        ApiRateLimiterManager.register("FPZTXXCX", FPZTXXCX_MAX_PERMITS_PER_SECOND);
        ApiRateLimiterManager.register("FPZTXXCX_SIM", FPZTXXCX_MAX_PERMITS_PER_SECOND);
    }

    public JSONObject send(JSONObject param) {
        LOGGER.info("InvoiceCollectionService send param:{}", param);
        if (param == null || param.isEmpty()) {
            throw new KDBizException(LqptErrorCode.PARAM_EMPTY);
        }
        //获取apiType
        String apiType = param.getString("api_type");
        //参数转换类型
        String paramStr = JSONObject.toJSONString(param);
        //获取相应实例
        Class clazz = null;
        try {
            // An unknown api_type is only logged, and clazz stays null, so no request is built,
            // validated, limited or sent, and a null response is converted.
            clazz = CollectApiRequestEnum.getClazzByType(apiType);
        } catch (Exception e) {
            LOGGER.info("InvoiceCollectionService Class Exception:{}", e);
        }
        LqptResponse response = null;
        if (clazz != null) {
            LqptRequest request = (LqptRequest) JSON.parseObject(paramStr, clazz);

            // Validation runs before acquire, so a rejected request uses no permit.
            if (!RequestValidateUtil.checkRequestParam(request)) {
                throw new KDBizException(LqptErrorCode.PARAM_EMPTY);
            }

            try {
                ApiRateLimiterManager.acquire(apiType);

            } catch (KDBizException e) {
                LOGGER.error("限流异常: apiType={}, errorCode={}", apiType, e.getErrorCode());
                // Limiter errors, whether the limit was exceeded or the wait was interrupted, come
                // back as a response carrying their error code instead of propagating.
                response = new LqptResponse(e.getErrorCode());
                return JSON.parseObject(JSON.toJSONString(response));
            }

            LqptService service = new LqptService();
            response = service.send(request);
            LOGGER.info("InvoiceCollectionService send response:{}",JSON.toJSON(response));
        }
        // Serialising and reparsing turns the LqptResponse bean into a JSONObject.
        return JSON.parseObject(JSON.toJSONString(response));
    }
}
