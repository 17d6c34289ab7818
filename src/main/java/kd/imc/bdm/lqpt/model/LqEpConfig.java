/*
 * A mutable holder for connection settings used to reach the platform: base URL, two platform ids,
 * secret, tax number, proxy, timeouts, issue channel and two flags. Getters return exactly what
 * was set, with no validation or derived values.
 */
package kd.imc.bdm.lqpt.model;

public class LqEpConfig {
    private String baseUrl;
    private String jrdwptbh;
    private String sydwptbh;
    private String lqSecret;
    private String nsrsbh;
    private String proxy;
    /**
     * These two defaults stand unless a setter replaces them, and the setters accept any int,
     * including zero or negatives.
     */
    private int connectTimeout = 60000;
    private int socketTimeout = 120000;
    /**
     * Defaults to "2" unless set, unlike the other String fields, which start as null.
     */
    private String issueChannel = "2";
    /**
     * Like testFlag, this stays null until its setter is called.
     */
    private String sxcsbz;
    //测试标识
    private String testFlag;

    public String getTestFlag() {
        return testFlag;
    }

    public void setTestFlag(String testFlag) {
        this.testFlag = testFlag;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getNsrsbh() {
        return nsrsbh;
    }

    public void setNsrsbh(String nsrsbh) {
        this.nsrsbh = nsrsbh;
    }

    public String getProxy() {
        return proxy;
    }

    public void setProxy(String proxy) {
        this.proxy = proxy;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public int getSocketTimeout() {
        return socketTimeout;
    }

    public void setSocketTimeout(int socketTimeout) {
        this.socketTimeout = socketTimeout;
    }

    public String getJrdwptbh() {
        return jrdwptbh;
    }

    public void setJrdwptbh(String jrdwptbh) {
        this.jrdwptbh = jrdwptbh;
    }

    public String getSydwptbh() {
        return sydwptbh;
    }

    public void setSydwptbh(String sydwptbh) {
        this.sydwptbh = sydwptbh;
    }

    public String getLqSecret() {
        return lqSecret;
    }

    public void setLqSecret(String lqSecret) {
        this.lqSecret = lqSecret;
    }

    public String getSxcsbz() {
        return sxcsbz;
    }

    public void setSxcsbz(String sxcsbz) {
        this.sxcsbz = sxcsbz;
    }

    public String getIssueChannel() {
        return issueChannel;
    }

    public void setIssueChannel(String issueChannel) {
        this.issueChannel = issueChannel;
    }

}
