/*
 * Holds the service address and client credentials built by AwsFpyService.getAwsConfigByTaxNo,
 * which strips a trailing slash from the address before storing it here.
 */
package kd.imc.bdm.common.dto.aws;

/**
 * 发票云接入配置：服务地址与客户端凭证（来自 invsm_param_configuration 的 bdm_aws 类型参数）。
 */
public class AwsConfigDTO {

    /**
     * Base address without a trailing slash, so request paths that begin with "/" join to it
     * directly.
     */
    private String url;

    private String clientId;

    private String clientSecret;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }
}
