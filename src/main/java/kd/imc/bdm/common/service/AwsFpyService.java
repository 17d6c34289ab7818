/*
 * Sends requests to the invoice cloud. For each post it reads the global bdm_aws configuration,
 * exchanges the client id and secret for an access token at the token endpoint, then POSTs the
 * body to the base address plus path with the token as a query parameter. All transport goes
 * through getAppJson. That method opens and closes its own HTTP client per request and turns a
 * non-200 status or an I/O failure into KDBizException.
 */
package kd.imc.bdm.common.service;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.dto.aws.AwsConfigDTO;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.util.ImcConfigUtil;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * 发票云（AWS）接口客户端。服务地址与客户端凭证取自参数配置 invsm_param_configuration 中
 * 类型 bdm_aws 的 url、client_id、client_secret。发票云的应答为
 * {"errcode": ..., "description": ..., "data": ...}，errcode 与 ErrorType 的编码一致。
 */
public class AwsFpyService {

    private static final Log logger = LogFactory.getLog(AwsFpyService.class);

    public static final String CONFIG_TYPE = "bdm_aws";

    private static final String TOKEN_URL = "/m5/oauth/token";

    private static final int TIMEOUT = 15000;

    public static AwsFpyService newInstance() {
        return new AwsFpyService();
    }

    /**
     * The configuration is not keyed by tax number: taxNo only appears in the error message, so
     * passing null, as getAccessToken does, prints "null" there.
     */
    public static AwsConfigDTO getAwsConfigByTaxNo(String taxNo) {
        Map<String, String> config = ImcConfigUtil.getValue(CONFIG_TYPE);
        String url = config.get("url");
        String clientId = config.get("client_id");
        String clientSecret = config.get("client_secret");
        if (StringUtils.isBlank(url) || StringUtils.isBlank(clientId) || StringUtils.isBlank(clientSecret)) {
            throw new KDBizException(String.format(ResManager.loadKDString("税号%s未配置发票云服务参数（bdm_aws：url、client_id、client_secret）。",
                    "AwsFpyService_0", "imc-bdm-common"), taxNo));
        }
        AwsConfigDTO dto = new AwsConfigDTO();
        // One trailing slash is removed, so a base ending in "/" joined with "/m5/oauth/token"
        // yields a single slash; a doubled trailing slash keeps one.
        dto.setUrl(url.endsWith("/") ? url.substring(0, url.length() - 1) : url);
        dto.setClientId(clientId);
        dto.setClientSecret(clientSecret);
        return dto;
    }

    public String getAccessToken(String clientId, String clientSecret) {
        // Only the address is taken from the configuration; the credentials come from the
        // arguments.
        AwsConfigDTO config = getAwsConfigByTaxNo(null);
        JSONObject param = new JSONObject();
        param.put("client_id", clientId);
        param.put("client_secret", clientSecret);
        JSONObject result = getAppJson(config.getUrl() + TOKEN_URL, param);
        JSONObject data = result.getJSONObject("data");
        // The token is accepted only when errcode is "0000" and data holds a non-blank
        // access_token; otherwise the answer's description goes into the exception.
        if (!ErrorType.SUCCESS.getCode().equals(result.getString("errcode")) || data == null
                || StringUtils.isBlank(data.getString("access_token"))) {
            throw new KDBizException(String.format(ResManager.loadKDString("获取发票云访问令牌失败：%s",
                    "AwsFpyService_1", "imc-bdm-common"), result.getString("description")));
        }
        return data.getString("access_token");
    }

    /**
     * param 为空时以 GET 请求 url，否则以 JSON 报文 POST；返回应答的 JSON。
     */
    public JSONObject getAppJson(String url, JSONObject param) {
        HttpRequestBase request;
        // A null param selects GET; an empty JSON object still POSTs the text {}.
        if (param == null) {
            request = new HttpGet(url);
        } else {
            HttpPost post = new HttpPost(url);
            post.setEntity(new StringEntity(param.toJSONString(), ContentType.APPLICATION_JSON));
            request = post;
        }
        // Both the connect timeout and the socket timeout are 15000 ms.
        request.setConfig(RequestConfig.custom().setConnectTimeout(TIMEOUT).setSocketTimeout(TIMEOUT).build());
        // Try-with-resources closes the response and then the client on every path.
        try (CloseableHttpClient client = HttpClients.createDefault();
             CloseableHttpResponse response = client.execute(request)) {
            int status = response.getStatusLine().getStatusCode();
            // The body is read as UTF-8 before the status check, so it can be quoted in the error.
            String body = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            logger.info("发票云请求{}返回{}", request.getURI().getPath(), status);
            if (status != 200) {
                throw new KDBizException(String.format(ResManager.loadKDString("发票云服务返回异常状态%1$s：%2$s",
                        "AwsFpyService_2", "imc-bdm-common"), status, body));
            }
            // A 200 body that is not a JSON object makes parseObject throw a runtime exception
            // that passes straight to the caller.
            return JSONObject.parseObject(body);
        } catch (IOException e) {
            throw new KDBizException(String.format(ResManager.loadKDString("调用发票云服务失败：%s",
                    "AwsFpyService_3", "imc-bdm-common"), e.getMessage()));
        }
    }

    /**
     * 按税号取配置和令牌，向发票云接口 path POST 报文。
     */
    JSONObject post(String taxNo, String path, JSONObject param) {
        AwsConfigDTO config = getAwsConfigByTaxNo(taxNo);
        // A new token is requested on every post; none is cached between calls.
        String accessToken = getAccessToken(config.getClientId(), config.getClientSecret());
        return getAppJson(config.getUrl() + path + "?access_token=" + accessToken, param);
    }
}
