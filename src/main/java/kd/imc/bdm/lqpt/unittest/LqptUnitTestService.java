/*
 * Supplies test responses for LQ calls. doPost first asks getRespenseFormCache for a canned answer
 * cached under the serviceId. Only when that is empty does it pass the call, by reflection, to the
 * doPost of kd.imc.bdm.lqpttest.LqptUnitTestService. Any failure in either path yields an empty
 * string rather than an exception.
 */
package kd.imc.bdm.lqpt.unittest;

import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Method;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.UUID;
import kd.imc.bdm.lqpt.model.LqEpConfig;
import kd.imc.bdm.lqpt.utils.SM4Util;

public class LqptUnitTestService {

	static Log log = LogFactory.getLog(LqptUnitTestService.class);

	// 对接测试数据：优先取缓存中的模拟响应，否则反射调用测试实现
	public String doPost(LqEpConfig lqEpConfig, String abilityId, String serviceId, Map<String, String> headers,
                         String content) {
		try {
			String cache = getRespenseFormCache(lqEpConfig, abilityId, serviceId, content);
			if (StringUtils.isNotEmpty(cache)) {
				return cache;
			}
			Class<?> clazz = Class.forName("kd.imc.bdm.lqpttest.LqptUnitTestService");
			Method[] methods = clazz.getMethods();
			Method classMethod = null;
			// The first public method named doPost is taken, whatever its parameters, and invoke
			// then needs it to accept these five arguments.
			for (Method meth : methods) {
				if (meth.getName().equals("doPost")) {
					classMethod = meth;
					break;
				}
			}

			if (classMethod != null) {
				return (String) classMethod.invoke(clazz.newInstance(), lqEpConfig, abilityId, serviceId,
						headers,content);
			}
			// Empty when the test class has no doPost, the same result as the catch below.
			return "";
		} catch (Exception e) {
			if (log.isInfoEnabled()) {
				log.info("获取测试数据失败:" + e);
			}
			return "";
		}
	}

	/**
	 * 从缓存读取模拟响应，补全流水号等字段后加密包装返回；无缓存或出错时返回空串
	 */
	public String getRespenseFormCache(LqEpConfig lqEpConfig, String abilityId, String serviceId, String content) {
		try {
			// 获取key值
			String cache = CacheHelper.get("Lq-" + serviceId);
			if (StringUtils.isEmpty(cache)) {
				return "";
			}
			// 将请求密文解密
			SM4Util.decryptEcb(lqEpConfig.getLqSecret(), content);
			JSONObject responseJson = JSONObject.parseObject(cache);
			// One fresh UUID fills both lsh and pclsh, so every reply gets new serial numbers.
			String lsh = UUID.randomUUID();
			responseJson.put("lsh", lsh);
			responseJson.put("pclsh", lsh);
			// A cached reply without returncode is treated as success, "00"; an existing code and
			// message are kept.
			if (responseJson.getString("returncode") == null) {
				responseJson.put("returncode", "00");
				responseJson.put("returnmsg",
						ResManager.loadKDString("成功", "ElectInvoiceUploadService_0", "imc-bdm-lqpt", new Object[0]));
			}
			// 响应值加密后返回
			String afterEncrypt = SM4Util.encryptEcb(lqEpConfig.getLqSecret(), responseJson.toJSONString());
			// The encrypted payload is wrapped as {httpStatusCode:"200",
			// body:{Response:{RequestId, Data}}}, with RequestId copied from the cached JSON.
			JSONObject json = new JSONObject();
			json.put("httpStatusCode", "200");
			JSONObject body = new JSONObject();
			JSONObject Response = new JSONObject();
			Response.put("RequestId", responseJson.getString("RequestId"));
			Response.put("Data", afterEncrypt);
			body.put("Response", Response);
			json.put("body", body);
			return json.toJSONString();
		} catch (Exception e) {
			return "";
		}
	}
}
