/*
 * Carries the credit quota returned by the full e-invoice quota query as text. The figures are
 * kept exactly as received rather than converted to numbers.
 */
package kd.imc.bdm.common.dto.allele;

import java.io.Serializable;

/**
 * 全电授信额度查询结果
 */
public class AllEleCreditQuotaResponseDTO implements Serializable {

    /**
     * 可用额度（已下载未使用）
     */
    private String availableVolume;

    /**
     * 总额度（已下载总额度）
     */
    private String totalVolume;

    public String getAvailableVolume() {
        return availableVolume;
    }

    public void setAvailableVolume(String availableVolume) {
        this.availableVolume = availableVolume;
    }

    public String getTotalVolume() {
        return totalVolume;
    }

    public void setTotalVolume(String totalVolume) {
        this.totalVolume = totalVolume;
    }
}
