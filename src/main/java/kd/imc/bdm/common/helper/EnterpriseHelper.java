/*
 * Decides from bdm_enterprise_baseinfo whether the enterprise with a given tax number issues
 * invoices through one of the channel codes in LQPT_CHANNEL_DIRECT.
 */
package kd.imc.bdm.common.helper;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.table.EnterPriseBaseInfoConstant;

import org.apache.commons.lang3.StringUtils;

/**
 * 企业信息
 */
public class EnterpriseHelper {

    /**
     * 税号对应的企业是否为乐企开票通道
     */
    public static boolean isLqptChannel(String taxNo) {
        // A blank tax number answers false without querying.
        if (StringUtils.isBlank(taxNo)) {
            return false;
        }
        QFilter filter = new QFilter("number", "=", taxNo)
                .and("issuechannel", "in", EnterPriseBaseInfoConstant.LQPT_CHANNEL_DIRECT);
        return QueryServiceHelper.exists("bdm_enterprise_baseinfo", filter.toArray());
    }
}
