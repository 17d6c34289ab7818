/*
 * Runs a daily quota download for each enterprise whose issue channel is the direct platform
 * channel. For each tax number it reads a per-organization download ratio, limited to the range 0
 * to 1. Tax numbers with a ratio of zero, or with no local quota record from SxedService, are
 * skipped. The rest are passed to dailyDownLoadSxedFromLqpt. An exception for one tax number is
 * logged and does not stop the others.
 */
package kd.imc.bdm.lqpt.schedule;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.table.EnterPriseBaseInfoConstant;
import kd.imc.bdm.common.helper.SystemParameterHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.lqpt.service.SxedService;

import org.apache.commons.collections.CollectionUtils;

/**
 * 额度每日自动下载定时任务
 */
public class SxedDailyAutoDownScaleTask extends AbstractTask {
    private static final Log logger = LogFactory.getLog(SxedDailyAutoDownScaleTask.class);

    /**
     * Delegates to AbstractTask unchanged.
     */
    @Override
    public MessageHandler getMessageHandle() {
        return super.getMessageHandle();
    }

    @Override
    public boolean isSupportReSchedule() {
        return super.isSupportReSchedule();
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        logger.info("乐企每天自动下载剩余额度比例定时任务开始...");
        // Each row holds the tax number, the owning org, and enterpriserole.
        DynamicObjectCollection epInfoList = this.getAllTaxNo();
        if (CollectionUtils.isEmpty(epInfoList)) {
            logger.info("乐企每天自动下载剩余额度比例定时任务，未找到税号");
            return;
        }
        SxedService sxedService = new SxedService();
        for (DynamicObject epInfo : epInfoList) {
            String taxNo = epInfo.getString("number");
            try {
                if (StringUtils.isBlank(taxNo)) {
                    continue;
                }
                BigDecimal dailyScale = this.getDailyDownloadScale(DynamicObjectUtil.getDynamicObjectLongValue(epInfo.get("org")));
                // getDailyDownloadScale never returns a negative value, so this skips a ratio of
                // zero, which is also the result of a missing or unparseable parameter.
                if (BigDecimal.ZERO.compareTo(dailyScale) >= 0) {
                    logger.info("税号{}每天自动下载剩余额度比例为{}定时任务不执行", taxNo, dailyScale.toPlainString());
                    continue;
                }
                //额度初始化
                DynamicObject sxedObject = sxedService.getDynamicObject(taxNo);
                // A null record means the quota for this tax number was never initialized locally,
                // so there is nothing to download against.
                if (sxedObject == null) {
                    logger.info("税号{}乐企额度初始化为空，乐企每天自动下载剩余额度比例定时任务不执行", taxNo, dailyScale.toPlainString());
                    continue;
                }
                // The ratio passed here is a fraction greater than 0 and at most 1.
                sxedService.dailyDownLoadSxedFromLqpt(taxNo, dailyScale);
            } catch (Exception e) {
                // The exception is caught for each tax number so the loop continues with the next
                // enterprise.
                logger.error("税号{}乐企每天自动下载剩余额度比例定时任务执行异常{}", taxNo, e);

            }

        }
        logger.info("乐企每天自动下载剩余额度比例定时任务结束...");
    }

    /**
     * Uses the same channel filter as the monthly return task, but also selects enterpriserole.
     */
    private DynamicObjectCollection getAllTaxNo() {
        QFilter qFilter = new QFilter("issuechannel", "in", EnterPriseBaseInfoConstant.LQPT_CHANNEL_DIRECT);
        return QueryServiceHelper.query("bdm_enterprise_baseinfo",
                String.join(",", "number", "org", "enterpriserole"),
                qFilter.toArray());

    }

    /**
     * Limits the parameter to the range 0 to 1: "1.5" becomes 1, "0.3" stays 0.3, and "-0.2"
     * becomes 0. A blank, missing or non-numeric value throws, and the method returns 0.0, which
     * turns off the download for that org.
     */
    private BigDecimal getDailyDownloadScale(Long orgId) {
        try {
            String scaleStr = SystemParameterHelper.getBdmParameter(orgId, "dailydownloadscale");
            BigDecimal scale = new BigDecimal(scaleStr);
            if (scale.compareTo(BigDecimal.ONE) > 0) {
                return BigDecimal.ONE;
            } else if (scale.compareTo(BigDecimal.ZERO) >= 0) {
                return scale;
            } else {
                return BigDecimal.ZERO;
            }
        } catch (Exception e) {
            return new BigDecimal("0.0");
        }
    }

}
