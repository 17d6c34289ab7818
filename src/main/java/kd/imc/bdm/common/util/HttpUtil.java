/*
 * Sends POST requests through a fresh HTTP client per call and packs the status and body into one
 * JSON string, so callers receive any status, not only 200. Only transport errors are thrown,
 * wrapped in MsgException with the original cause.
 */
package kd.imc.bdm.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.imc.bdm.common.message.exception.MsgException;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * HTTP 工具
 */
public class HttpUtil {

    /**
     * 请求头中的该项不发送，用于控制是否跟随重定向（true/1 跟随，false/0 不跟随，未配置按默认）
     */
    private static final String REDIRECTS_ENABLED = "redirectsEnabled";

    /**
     * POST 请求。返回 {"httpStatusCode": "状态码", "body": 响应体（JSON 时为对象，否则为文本）} 的 JSON 文本；
     * 连接/读取超时、协议错误等通讯异常以 MsgException 抛出，异常原因保留原始异常。
     *
     * @param proxy 代理，host:port 或 http://host:port，为空不使用代理
     */
    public static String doPost(String url, String proxy, Map<String, String> headers, HttpEntity entity,
            int connectTimeout, int socketTimeout) {
        // The connect timeout also limits the wait for a pooled connection.
        RequestConfig.Builder config = RequestConfig.custom()
                .setConnectTimeout(connectTimeout)
                .setConnectionRequestTimeout(connectTimeout)
                .setSocketTimeout(socketTimeout);
        if (StringUtils.isNotBlank(proxy)) {
            // HttpHost.create takes both the host:port form and a scheme-prefixed form.
            config.setProxy(HttpHost.create(proxy.trim()));
        }
        HttpPost post = new HttpPost(url);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                String value = header.getValue();
                // The redirectsEnabled entry is consumed and never sent. "true" in any case or "1"
                // enables redirects, any other non-blank text such as "yes" disables them, and a
                // blank value keeps the client default.
                if (REDIRECTS_ENABLED.equals(header.getKey())) {
                    if (StringUtils.isNotBlank(value)) {
                        config.setRedirectsEnabled("true".equalsIgnoreCase(value.trim()) || "1".equals(value.trim()));
                    }
                } else if (value != null) {
                    // Headers with null values are skipped rather than sent empty.
                    post.setHeader(header.getKey(), value);
                }
            }
        }
        post.setConfig(config.build());
        post.setEntity(entity);
        try (CloseableHttpClient client = HttpClients.createDefault();
                CloseableHttpResponse response = client.execute(post)) {
            int statusCode = response.getStatusLine().getStatusCode();
            // A response without an entity is treated as an empty body.
            String body = response.getEntity() == null ? ""
                    : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            JSONObject result = new JSONObject();
            result.put("httpStatusCode", String.valueOf(statusCode));
            // For example, status 500 with body "busy" yields
            // {"httpStatusCode":"500","body":"busy"}.
            result.put("body", parseBody(body));
            return result.toJSONString();
        } catch (IOException e) {
            // The URL and the exception message fill the two placeholders; keeping the cause lets
            // callers tell a timeout from other failures.
            throw new MsgException(ResManager.loadKDString("请求[%1$s]失败：%2$s", "HttpUtil_0", "imc-bdm-common",
                    url, e.getMessage()), e);
        }
    }

    private static Object parseBody(String body) {
        String text = body.trim();
        // Text starting with { or [ is parsed as JSON; if parsing fails the untrimmed original
        // text is returned, so a malformed body still reaches the caller.
        if (text.startsWith("{") || text.startsWith("[")) {
            try {
                return JSON.parse(text);
            } catch (RuntimeException e) {
                return body;
            }
        }
        return body;
    }
}
