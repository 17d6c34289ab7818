/*
 * Returns part of each direct-channel enterprise's downloaded-but-unused quota at month end. It
 * runs only on the last day of the month at 23:00 or later, unless the "unittest" parameter is
 * "1". For each tax number it reads a refund fraction, caps it at 1, and multiplies it by
 * yxzwsyed, rounding to two places. It then sends the amount through SxedService.requestApplySxed
 * and saves the quota record when the request succeeds. A cache marker keyed by tax number and
 * month stops repeat returns. The marker is written only on success or when there is nothing to
 * return, so failed tax numbers are retried by a later run the same day.
 */
package kd.imc.bdm.lqpt.schedule;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.constant.table.EnterPriseBaseInfoConstant;
import kd.imc.bdm.common.helper.SystemParameterHelper;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.lqpt.service.SxedService;

/**
 * 乐企额度月底自动退回定时任务
 * 每月最后一天23点后执行，根据配置的退回比例，退回已下载未使用的额度
 */
public class SxedMonthlyAutoReturnTask extends AbstractTask {
    private static final Log logger = LogFactory.getLog(SxedMonthlyAutoReturnTask.class);

    private static final String CACHE_KEY_PREFIX = "sxed_monthly_return_";

    private static final String SKIP_TIME_CHECK = "unittest";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        logger.info("乐企额度月底自动退回定时任务开始...");

        // A null params map is allowed. The value must be the string "1" to bypass the day and
        // hour checks below.
        boolean skipTimeCheck = params != null && "1".equals(params.get(SKIP_TIME_CHECK));

        // 判断当前时间，是否已经到月底23:00
        Calendar calendar = Calendar.getInstance();
        int today = calendar.get(Calendar.DAY_OF_MONTH);
        // getActualMaximum follows the real length of the month, for example 29 in a leap-year
        // February, so the check matches the true last day.
        int lastDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        if (!skipTimeCheck && today != lastDay) {
            logger.info("今天不是当月最后一天（今天{}号，本月最后一天{}号），不执行额度退回。", today, lastDay);
            return;
        }
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        // On the last day, only runs starting in hour 23 get past this point.
        if (!skipTimeCheck && hour < 23) {
            logger.info("当前时间{}点，未到23点，不执行额度退回。", hour);
            return;
        }

        // The year-and-month string keeps markers from different months apart, so next month's run
        // is not blocked.
        String monthKey = new SimpleDateFormat("yyyyMM").format(new Date());

        DynamicObjectCollection epInfoList = this.getAllLqptTaxNo();
        if (epInfoList == null || epInfoList.isEmpty()) {
            logger.info("乐企额度月底自动退回定时任务，未找到乐企企业");
            return;
        }

        // 计算缓存TTL：当天23:59:59到现在的秒数
        Calendar endOfDay = Calendar.getInstance();
        endOfDay.set(Calendar.HOUR_OF_DAY, 23);
        endOfDay.set(Calendar.MINUTE, 59);
        endOfDay.set(Calendar.SECOND, 59);
        // Seconds left until 23:59:59 today: at 23:10:00 this is 2999. It is raised to at least 1
        // because a non-positive TTL would not make a usable marker.
        long ttlSeconds = (endOfDay.getTimeInMillis() - System.currentTimeMillis()) / 1000;
        if (ttlSeconds <= 0) {
            ttlSeconds = 1;
        }

        SxedService sxedService = new SxedService();

        for (DynamicObject epInfo : epInfoList) {
            String taxNo = epInfo.getString("number");
            try {
                if (StringUtils.isBlank(taxNo)) {
                    continue;
                }

                // 缓存检查：同税号同月只执行一次
                String cacheKey = CACHE_KEY_PREFIX + taxNo + "_" + monthKey;
                // A marker exists only when this tax number was already refunded, or found to need
                // no refund, this month.
                if (StringUtils.isNotBlank(CacheHelper.get(cacheKey))) {
                    logger.info("税号{}当月已执行过额度退回，跳过", taxNo);
                    continue;
                }

                long orgId = DynamicObjectUtil.getDynamicObjectLongValue(epInfo.get("org"));
                // The value is read as a fraction of the unused quota, where 1 means the whole
                // amount.
                String monthlyRefundAmount = SystemParameterHelper.getBdmParameter(orgId, "monthlyrefundamount");

                // 配置为空或"0"不执行
                if (StringUtils.isBlank(monthlyRefundAmount) || "0".equals(monthlyRefundAmount)) {
                    logger.info("税号{}的monthlyrefundamount={}，不执行额度退回", taxNo, monthlyRefundAmount);
                    continue;
                }

                // 解析退回百分比
                BigDecimal refundPercent;
                try {
                    refundPercent = new BigDecimal(monthlyRefundAmount);
                } catch (NumberFormatException e) {
                    logger.info("税号{}的monthlyrefundamount={}格式异常，跳过", taxNo, monthlyRefundAmount);
                    continue;
                }

                // Catches values such as "0.00" or "-0.1" that pass the plain "0" string check
                // above.
                if (refundPercent.compareTo(BigDecimal.ZERO) <= 0) {
                    logger.info("税号{}的退回百分比<=0，不执行额度退回", taxNo);
                    continue;
                }

                // 上限为100%
                if (refundPercent.compareTo(BigDecimal.ONE) > 0) {
                    // For example, "1.5" is capped to 1, so at most the full unused amount is
                    // returned.
                    refundPercent = BigDecimal.ONE;
                }

                // 获取乐企额度信息
                DynamicObject sxedObject = sxedService.getDynamicObject(taxNo);
                if (sxedObject == null) {
                    logger.info("税号{}乐企额度信息为空，跳过", taxNo);
                    continue;
                }

                // 获取已下载未使用额度
                BigDecimal yxzwsyed = sxedObject.getBigDecimal("yxzwsyed");
                // There is nothing to return, so the marker is written anyway and later runs today
                // skip this tax number without querying again.
                if (yxzwsyed == null || yxzwsyed.compareTo(BigDecimal.ZERO) <= 0) {
                    // 额度为空、0或负数，标记为已处理
                    CacheHelper.put(cacheKey, "1", (int) ttlSeconds);
                    logger.info("税号{}已下载未使用额度为{}，无需退回", taxNo, yxzwsyed);
                    continue;
                }

                // 计算退回金额
                BigDecimal refundAmount = yxzwsyed.multiply(refundPercent).setScale(2, RoundingMode.HALF_UP);
                if (refundAmount.compareTo(BigDecimal.ZERO) <= 0) {
                    CacheHelper.put(cacheKey, "1", (int) ttlSeconds);
                    logger.info("税号{}计算退回金额为0，跳过", taxNo);
                    continue;
                }

                logger.info("税号{}开始退回额度，已下载未使用额度：{}，退回百分比：{}，退回金额：{}", taxNo, yxzwsyed, refundPercent, refundAmount);

                // 申请退回额度
                boolean success = sxedService.requestApplySxed(taxNo, sxedObject, refundAmount, "1");

                if (success) {
                    // 额度退回成功，保存本地额度信息
                    SaveServiceHelper.save(new DynamicObject[]{sxedObject});

                    // 写入缓存防重复
                    CacheHelper.put(cacheKey, "1", (int) ttlSeconds);
                    logger.info("税号{}额度退回成功，退回金额：{}", taxNo, refundAmount);
                } else {
                    // No marker is written, so the next qualifying run retries this tax number.
                    logger.info("税号{}额度退回失败", taxNo);
                }

            } catch (Exception e) {
                // The exception is caught for each tax number so the remaining enterprises are
                // still processed.
                logger.error("税号{}乐企额度月底自动退回执行异常", taxNo, e);
            }
        }

        logger.info("乐企额度月底自动退回定时任务结束...");
    }

    /**
     * Unlike the daily task's query, this one selects only number and org.
     */
    private DynamicObjectCollection getAllLqptTaxNo() {
        QFilter qFilter = new QFilter("issuechannel", "in", EnterPriseBaseInfoConstant.LQPT_CHANNEL_DIRECT);
        return QueryServiceHelper.query("bdm_enterprise_baseinfo",
                String.join(",", "number", "org"),
                qFilter.toArray());
    }
}
