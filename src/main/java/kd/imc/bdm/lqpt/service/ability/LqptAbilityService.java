/*
 * Builds an encrypted request to a remote ability/service endpoint and turns its JSON reply into
 * an LqptResponse. The static factory newInstance checks the request and config, reads the ability
 * and service codes from the request class's LqAbilityAnnotation (with per-request overrides and a
 * channel-based swap), and may build a subclass named by the annotation through reflection.
 * doBusiness serializes the request, encrypts it with SM4 in ECB mode under the configured secret,
 * posts it with identifying headers, and then checks the reply in three stages: HTTP status, the
 * Error object, and the decrypted Data with its returncode. responseStr is overwritten by each
 * doBusiness call, and saveLog writes it into a bdm_lqpt_log record on a pool thread, so the log
 * holds the text of the most recent call.
 */
package kd.imc.bdm.lqpt.service.ability;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableMap;

import java.lang.reflect.Constructor;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.ThreadPoolsHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.HttpUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.lqpt.annotation.LqAbilityAnnotation;
import kd.imc.bdm.lqpt.constant.LqptErrorCode;
import kd.imc.bdm.lqpt.model.LqEpConfig;
import kd.imc.bdm.lqpt.model.request.LqptRequest;
import kd.imc.bdm.lqpt.model.response.LqptResponse;
import kd.imc.bdm.lqpt.unittest.LqptUnitTestService;
import kd.imc.bdm.lqpt.utils.SM4Util;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;

/**
 * lq 能力服务
 */
public class LqptAbilityService {

	static Log log = LogFactory.getLog(LqptAbilityService.class);

    /**
     * 能力Id
     */
    private String abilityId;
    /**
     * 服务Id
     */
    private String serviceId;

    /**
     * Null until doBusiness gets a reply. It then holds the raw wrapper JSON, and is replaced by
     * the decrypted Data text once the status and Error checks pass.
     */
    private String responseStr;

	protected LqptRequest request;
	/**
	 * Fully qualified response class name taken from the annotation; when it is empty,
	 * getResponseClass derives a name from the request class.
	 */
	private String responClass;

    private LqEpConfig lqEpConfig;

	/**
	 * newInstance looks up this exact five-parameter signature by reflection, so a subclass named
	 * in the annotation must declare a constructor with the same parameter types in the same
	 * order.
	 */
	public LqptAbilityService(LqptRequest request, LqEpConfig config, String abilityId, String serviceId,
			String responClass) {
		this.request = request;
        this.abilityId = abilityId;
        this.serviceId = serviceId;
        this.responClass = responClass;
        this.lqEpConfig = config;
	}

	/**
	 * When the issue channel is "1", newInstance replaces an ability code found here with the
	 * pair's right value; the left value is not read in this class. For example, "202007" on
	 * channel "1" becomes "202077".
	 */
	public static final ImmutableMap<String, Pair<String, String>> LQPT_OTHER = new ImmutableMap.Builder<String, Pair<String, String>>()
			.put("202007", Pair.of("202076", "202077"))
			.build();

	// 获取能力服务实例
	public static LqptAbilityService newInstance(LqptRequest request, LqEpConfig config) {

		// These checks throw KDBizException before any network work. Their order decides which
		// error code is reported when several values are missing.
		if (StringUtils.isEmpty(request.getNsrsbh())) {
			throw new KDBizException(LqptErrorCode.CONNECT_NSRSBH_EMPTY);
		}

        // The null check on config comes first, so the getters called after it never run on a null
        // config.
        if (config == null || StringUtils.isBlank(config.getBaseUrl())) {
			throw new KDBizException(LqptErrorCode.CONNECT_LQCONFIG_EMPTY);
		}

        if (StringUtils.isBlank(config.getLqSecret())) {
            throw new KDBizException(LqptErrorCode.CONNECT_SECRET_EMPTY);
        }

        if (StringUtils.isBlank(config.getJrdwptbh())) {
            throw new KDBizException(LqptErrorCode.CONNECT_JRQY_EMPTY);
        }

        if (StringUtils.isBlank(config.getSydwptbh())) {
            throw new KDBizException(LqptErrorCode.CONNECT_SYQY_EMPTY);
        }


        if (StringUtils.isBlank(config.getLqSecret())) {
            throw new KDBizException(LqptErrorCode.CONNECT_SECRET_EMPTY);
        }

		// 获取能力编码
		LqAbilityAnnotation ability = request.getClass().getAnnotation(LqAbilityAnnotation.class);
		if (ability == null) {
			throw new KDBizException(LqptErrorCode.CONNECT_ABILITY_EMPTY);
		}
		String abilityid = ability.ability();
		if (StringUtils.isEmpty(abilityid)) {
			throw new KDBizException(LqptErrorCode.CONNECT_ABILITY_EMPTY);
		}
		String serviceid = ability.service();
		if (StringUtils.isEmpty(serviceid)) {
			throw new KDBizException(LqptErrorCode.CONNECT_SERVICE_EMPTY);
		}

		// A code set on the request takes precedence over the annotation's code. The swap below is
		// applied to whichever code results.
		abilityid = StringUtils.isNotBlank(request.getAbilityId()) ? request.getAbilityId() : abilityid;

		Pair<String, String> pair = LQPT_OTHER.get(abilityid);
		if (pair != null) {
			log.info("开始替换联用，他用能力编码");
			// The log line is written for any mapped code, but the code is swapped only on channel
			// "1".
			if ("1".equals(config.getIssueChannel()))
				abilityid = pair.getValue();
		}

		// 获取服务编码
		serviceid = StringUtils.isNotBlank(request.getServiceId()) ? request.getServiceId() : serviceid;

		String abilityClass = ability.className();
		// 优先加载自定义类处理
		if (!StringUtils.isEmpty(abilityClass)) {
			// A failed class load or constructor lookup, or an exception thrown inside the
			// constructor (wrapped in InvocationTargetException), is logged and falls back to the
			// base class below. A loaded class that is not a LqptAbilityService throws
			// ClassCastException, which this catch does not handle.
			try {
				Class<?> cla = Class.forName(abilityClass);
				Constructor<?> cons = cla.getDeclaredConstructor(LqptRequest.class, LqEpConfig.class, String.class,
						String.class, String.class);
                return (LqptAbilityService) cons.newInstance(request, config, abilityid, serviceid, ability.response());
			} catch (ReflectiveOperationException e) {
				log.error("加载自定义能力类" + abilityClass + "失败", e);
			}
		}
        return new LqptAbilityService(request, config, abilityid, serviceid, ability.response());
	}

	/**
	 * Status codes in the non-200 branch that mark the reply as a business failure. Any other
	 * status gives an error response with businessFail left false.
	 */
	private static final ImmutableMap<String, String> BUSNESS_FAIL_CODE = new ImmutableMap.Builder<String, String>()
			.put("40322", "直连单位无资格")
			.put("40321", "使用单位无资格")
			.put("4055", "通过平台序号未查询到此使用单位信息")
			.put("4054", "通过平台序号未查询到此直连单位信息")
			.put("4047", "未查询到该单位的测试批次号")
			.put("4049", "未查询到该能力与对应服务的相关信息")
			.put("4032", "使用单位无授权服务")
			.put("4033", "使用单位未授权此服务")
			.put("4057", "报文解密失败")
			.build();

	// 能力请求逻辑方法
    public LqptResponse doBusiness(String body) {
        // Computed outside the try so that the MsgException handler can log the URL.
        String url = getInterfaceUrl();
        try {
			// 获取正文请求数据
			if (body == null) {
				// A null body means the request is serialized with getRequestContent; a body
				// passed in by the caller is sent unchanged apart from encryption.
				body = getRequestContent();
            }
			// 接受乐企平台响应数据类
			LqptResponse responseObject = new LqptResponse();
			// Starts as success; every branch that returns a reply sets the error code and
			// description again.
			responseObject.setErrcode("0000");
			responseObject.setDescription(ResManager.loadKDString("成功", "LqptAbilityService_0", "imc-bdm-lqpt"));

			// The same secret decrypts the Data field further down, so both directions use one
			// key.
			String content = SM4Util.encryptEcb(lqEpConfig.getLqSecret(), body);

			StringEntity httpEntity = new StringEntity(content,"UTF-8");

			Map<String, String> headers = new HashMap<String, String>(4);
			headers.put("Content-Type", "text/plain; charset=utf-8");
			headers.put("jrdwptbh", lqEpConfig.getJrdwptbh());
			headers.put("sydwptbh", lqEpConfig.getSydwptbh());
			Map<String, String> lqptMap = ImcConfigUtil.getValue("bdm_lqpt");
			// The nlbm and fwbm headers are sent only when the bdm_lqpt config value "headers"
			// equals "addNewheader".
			if ("addNewheader".equals(lqptMap.get("headers"))){
				headers.put("nlbm", abilityId);
				headers.put("fwbm", serviceId);
			}
			if (!StringUtils.isEmpty(lqEpConfig.getSxcsbz()))
				headers.put("sxcsbz", lqEpConfig.getSxcsbz());

			headers.put("redirectsEnabled", lqptMap.get("redirectsEnabled"));

			if(log.isInfoEnabled()){
				log.info(String.format("请求header为[%s]", JSONObject.toJSONString(headers)));
				log.info(String.format("请求乐企接入单位平台编号[%s]，使用单位平台编号[%s]，沙箱测试标志[%s]",
						lqEpConfig.getJrdwptbh(), lqEpConfig.getSydwptbh(), lqEpConfig.getSxcsbz()));
			}
			String result;
			// In unittest mode the test service answers first. A real post happens only when the
			// sandbox flag is not "unittest" and the test service returned a blank result.
			if ("unittest".equals(lqEpConfig.getTestFlag())) {
				result = new LqptUnitTestService().doPost(lqEpConfig, abilityId, serviceId, headers, content);
				if (!"unittest".equals(lqEpConfig.getSxcsbz()) && StringUtils.isBlank(result))
					result = HttpUtil.doPost(url, lqEpConfig.getProxy(), headers, httpEntity,
							lqEpConfig.getConnectTimeout(), lqEpConfig.getSocketTimeout());
			} else {
				result = HttpUtil.doPost(url, lqEpConfig.getProxy(), headers, httpEntity,
						lqEpConfig.getConnectTimeout(), lqEpConfig.getSocketTimeout());
			} 
			// Reached only when the post returned without throwing.
			responseObject.setRequestLq(true);
			// 无论成功与否，都保留乐企平台所返回的数据
			this.responseStr = result;
			// The result is a wrapper object with httpStatusCode and body fields, not the
			// endpoint's payload itself.
			JSONObject resultJson = JSONObject.parseObject(result);
			String httpStatusCode = resultJson.getString("httpStatusCode");
			// Example: status "4057" gives errcode "694057" with the body text as description and
			// businessFail true, since it is in the map; "500" gives "69500" with businessFail
			// false.
			if (!"200".equals(httpStatusCode)) { // 对接平台失败
				responseObject.setErrcode("69"+httpStatusCode);
				responseObject.setDescription(resultJson.getString("body"));
				if (StringUtils.isNotBlank(httpStatusCode) && BUSNESS_FAIL_CODE.containsKey(httpStatusCode)) {
					responseObject.setBusinessFail(true);// 4xx 业务错误
				}

				return responseObject;
			}

			JSONObject responseBody = resultJson.getJSONObject("body");
			JSONObject Response = responseBody.getJSONObject("Response");

			JSONObject error = Response.getJSONObject("Error");
			// An Error object with content makes a business failure whose errcode is "69" followed
			// by the Error's Code, with its Message placed in the description.
			if (error != null && !error.isEmpty()) {// 业务出错
				responseObject.setBusinessFail(true);
				responseObject.setErrcode("69" + error.getString("Code"));
				responseObject.setDescription(
						ResManager.loadKDString("乐企返回错误，错误信息：%s", "LqptAbilityService_1", "imc-bdm-lqpt", new Object[]{error.getString("Message")}));
				return responseObject;
			}

			//将多余Response外壳删除

			String Data = Response.getString("Data");
			String RequestId = Response.getString("RequestId");
			responseObject.setRequestId(RequestId);

			// Data is decrypted with the same secret. Storing the plaintext in responseStr makes
			// saveLog record the decrypted payload instead of the wrapper.
			result = SM4Util.decryptEcb(lqEpConfig.getLqSecret(), Data);

			this.responseStr = result;

			JSONObject dataJsonObject = JSONObject.parseObject(result);
			String returncode = dataJsonObject.getString("returncode");
			responseObject.setDescription(dataJsonObject.getString("returnmsg"));
            // returncode "00" maps to "0000". Any other value, such as "01", gives "6901" with
            // businessFail true, and the data is parsed in both cases.
            if ("00".equals(returncode)) {//业务成功
                responseObject.setErrcode("0000");
            } else { // 业务出错
                responseObject.setBusinessFail(true);
                responseObject.setErrcode("69" + returncode);
            }

			// 返回部分业务数据
			responseObject.setData(parseResult(dataJsonObject));
			return responseObject;
		} catch (MsgException e) {
			// Only timeout and protocol causes of a MsgException get their own error codes; any
			// other cause falls through to the generic SEND_ERROR response.
			LqptResponse res = getLqptResponse(e.getCause(), url);
			if (res != null)
				return res;
			log.info("请求乐企错误", e);
		} catch (Exception e) {
			log.info("请求乐企错误", e);
        }
		// Parse failures and missing fields in the reply also end here, through the general catch.
		return new LqptResponse(LqptErrorCode.SEND_ERROR, false);
	}

	private LqptResponse getLqptResponse(Throwable e, String url) {
		if (e instanceof ConnectTimeoutException) {
			log.info("连接超时{}", url);
			return new LqptResponse(LqptErrorCode.CONNECT_TIMEOUT, true);
		} else if (e instanceof SocketTimeoutException) {
			log.info("处理超时{}", url);
			return new LqptResponse(LqptErrorCode.SOCKET_TIMEOUT, true);
		} else if (e instanceof ClientProtocolException) {
			log.info("协议错误{}", url);
			return new LqptResponse(LqptErrorCode.PROTOCOL_ERROR, true);
		}
		return null;
	}

	public String getRequestContent() {
		return SerializationUtils.toJsonString(request);
    }

    /**
     * With a dataField, a JSON object gives one instance and an array gives a list of instances.
     * If the field is missing or holds a scalar, the whole data object is converted instead.
     * Without a response class the result is null.
     */
    protected Object parseResult(JSONObject data) {

        log.info("LqAbilitySerivce parseResult:{}", data);

        Class<?> resClass = getResponseClass();
        if (resClass != null) {
            LqAbilityAnnotation ability = resClass.getAnnotation(LqAbilityAnnotation.class);
            if (ability != null) {
                String dataField = ability.dataField();
                if (!StringUtils.isEmpty(dataField)) {
                    Object resultData = data.get(dataField);
                    if (resultData instanceof JSONObject) {
                        return ((JSONObject) resultData).toJavaObject(resClass);
                    } else if (resultData instanceof JSONArray) {
                        JSONArray array = (JSONArray) resultData;
                        List<Object> list = new ArrayList<>(array.size());
                        for (int i = 0; i < array.size(); i++) {
                            list.add(array.getJSONObject(i).toJavaObject(resClass));
                        }
                        return list;
                    }
                }
            }
            return data.toJavaObject(resClass);
        }
        return null;

    }

    /**
     * 获取能力请求连接 URL
     */
    protected String getInterfaceUrl() {
		String baseUrl = this.lqEpConfig.getBaseUrl();
		// Removes every trailing slash, so base "x//" with ability "A" and service "S" yields
		// "x/A/S".
		while (baseUrl.endsWith("/")) {
			baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
		}
		return baseUrl + "/" + abilityId + "/" + serviceId;
    }

    /**
     * 获取响应实体类
     */
    protected Class<?> getResponseClass() {
		String className = this.responClass;
        if (StringUtils.isEmpty(responClass)) {
			// Example: "p.request.FooRequest" becomes "p.response.FooResponse". Each replace acts
			// on every occurrence in the full class name.
			className = request.getClass().getName().replace(".request.", ".response.").replace("Request",
					"Response");
        }
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
			// A missing class is only logged; the null return makes parseResult return null data.
			log.info("响应实体类不存在{}", className);
        }
        return null;
    }

	public void saveLog(LqptRequest request, LqptResponse response, long takeTime) {
		// A null config makes the task take the tax number from the request.
		saveLog(request,null,response,takeTime);
	}

	public void saveLog(LqptRequest request, LqEpConfig lqEpConfig, LqptResponse response, long takeTime) {

        try {
            // The context is captured on the calling thread and copied into the pool thread. The
            // task reads responseStr and abilityId when it runs, not when it is submitted.
            RequestContext context = RequestContext.get();
			// The surrounding try only covers submitting the task; exceptions thrown while the
			// task runs are not caught here.
			ThreadPoolsHelper.addLqptLogExecutorService.execute(() -> {

				RequestContext.copyAndSet(context);
				DynamicObject logObject = BusinessDataServiceHelper.newDynamicObject("bdm_lqpt_log");
				if (null == lqEpConfig) {
					logObject.set("tax_no", request.getNsrsbh());
					logObject.set("org", TaxUtils.getOrgDynamicObjectByTaxNo(request.getNsrsbh()).getPkValue());
				} else {
					logObject.set("tax_no", lqEpConfig.getNsrsbh());
					logObject.set("org", TaxUtils.getOrgDynamicObjectByTaxNo(lqEpConfig.getNsrsbh()).getPkValue());
				}
                LqAbilityAnnotation ability = request.getClass().getAnnotation(LqAbilityAnnotation.class);
                if (ability == null) {
                    // The two codes are joined with no separator. When the request class has the
                    // annotation, the annotation's ability code is used rather than the possibly
                    // overridden or swapped abilityId.
                    logObject.set("service", abilityId + serviceId);
                } else {
                    logObject.set("service", ability.ability() + serviceId);
                }
                logObject.set("traceid", context.getTraceId());
                logObject.set("create_time", new Date());
                // StringUtils.substring handles null and limits the error code to 19 characters
                // and the keyword below to 49 characters.
                logObject.set("error_code", StringUtils.substring(response.getErrcode(), 0, 19));
                logObject.set("req_keyword", StringUtils.substring(request.GETReqKeyword(), 0, 49));
                logObject.set("error_msg", response.getDescription());
                logObject.set("request_tag", SerializationUtils.toJsonString(request));
                // The response column holds only the RequestId; the full reply text goes into
                // response_tag.
                logObject.set("response", response.getRequestId());
				logObject.set("response_tag", responseStr);
                logObject.set("creater", context.getUserId());
                logObject.set("take_time", takeTime);
                ImcSaveServiceHelper.save(new DynamicObject[] {logObject});
            });
        } catch (Throwable e) {
			log.info("记录日志失败" + e.getMessage());
        }
    }

    public String getAbilityId() {
        return abilityId;
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getResponseStr() {
        return responseStr;
    }

    public LqEpConfig getLqEpConfig() {
        return lqEpConfig;
    }
}
