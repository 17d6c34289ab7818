/*
 * Deletes old rows from several log and statistics entities on a schedule. The work runs only
 * while this node holds a distributed lock; if another node holds it, the run does nothing. Each
 * entity has its own age cutoff. deleteLog removes matching rows in batches and then writes a
 * cache marker that lasts until late in the day, so later runs that day skip that entity.
 */
package kd.imc.bdm.lqpt.schedule;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.ImcConfigUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 乐企及相关日志清理定时任务
 *
 */
public class LqptTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(LqptTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        //分布式锁
        try (DLock lock = DLock.create("bdm-clearLog" + LqptTask.class.getSimpleName())) {
            if (lock.tryLock()) {
                // getApiLogSaveDay returns a negative day count. With the default of 60, the
                // cutoff is 60 days ago, and rows created strictly before it are removed.
                Date deleteDay = DateUtils.addDay(new Date(), getApiLogSaveDay());
                deleteLog(deleteDay, "bdm_lqpt_log", "create_time");
                deleteLog(deleteDay, "bdm_api_log", "createdate");
                deleteLog(deleteDay, "sim_bill_process_log", "createdate");
                deleteLog(deleteDay, "invsm_botp_callback_log", "createtime");
                // These three entities use fixed retention periods of 90 and 3 days and ignore the
                // save_day setting.
                deleteLog(DateUtils.addDay(new Date(), -90), "sim_bill_batch", "createdate");
                deleteLog(DateUtils.addDay(new Date(), -3), "sim_bill_auto_statistic", "createdate");
                deleteLog(DateUtils.addDay(new Date(), -3), "sim_issue_fall_statistic", "createdate");
                if ("1".equals(ImcConfigUtil.getValue("invsm_callback_log", "clear"))) {
                    // This entity keeps 30 days more than the others: with the default of 60 it
                    // keeps 90 days. It is cleared only when the clear setting is exactly "1".
                    deleteLog(DateUtils.addDay(deleteDay, -30), "invsm_callback_log", "create_time");
                }
            }
        }
    }

    /**
     * Falls back to 60 when the configured value can't be parsed as an int. The value is negated
     * so the caller can pass it straight to addDay.
     */
    private int getApiLogSaveDay() {
        int saveDay = 60;
        try {
            saveDay = Integer.parseInt(ImcConfigUtil.getValue("api_log", "save_day"));
        } catch (Exception ignored) {
        }
        return 0 - saveDay;
    }

    private int getLogSingleDeleteCount() {
        int singleDeleteCount = 10000;
        try {
            singleDeleteCount = Integer.parseInt(ImcConfigUtil.getValue("api_log", "single_delete_count"));
        } catch (Exception ignored) {
        }
        return singleDeleteCount;
    }

    /**
     * Each call deletes at most 100 batches, so with the default batch size of 10000 that is one
     * million rows. Rows left over wait until the daily marker expires.
     */
    private void deleteLog(Date deleteDay, String formId, String createDateKey) {
        try {
            String cacheKey = formId + "imc_bdm_log_delte";
            if (StringUtils.isNotBlank(CacheHelper.get(cacheKey))) {
                return;
            }
            int deleteCount = getLogSingleDeleteCount();
            int index = 1;
            // The same filter is reused in every round; deleted rows no longer match, so each
            // query returns the next batch.
            QFilter[] qFilters = new QFilter(createDateKey, "<", deleteDay).toArray();
            while (index <= 100) {
                List<Object> idList = QueryServiceHelper.queryPrimaryKeys(formId, qFilters, "id", deleteCount);
                if (CollectionUtils.isEmpty(idList)) {
                    break;
                }
                DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(formId), idList.toArray());
                index++;
            }
            // If trunc gives the start of tomorrow, the marker expires at 23:50 today. After 23:50
            // the remaining time is not positive, so no marker is written.
            Date expireDate = DateUtils.addMinute(DateUtils.trunc(DateUtils.addDay(new Date(), 1)), -10);
            long remain = (expireDate.getTime() - System.currentTimeMillis()) / 1000L;
            if (remain > 0L) {
                CacheHelper.put(cacheKey, cacheKey, Integer.parseInt(String.valueOf(remain)));
            }
        } catch (Exception e) {
            // The marker is written only after the loop finishes, so a failure leaves no marker
            // and the next run retries this entity.
            LOGGER.error(String.format("删除日志记录表失败，表名[%s]", formId));
        }
    }

}
