/*
 * Runs as a scheduled job that downloads the tax classification codes once and syncs them into
 * base data. It skips itself when the daily flag is in CacheHelper. Otherwise it lists enterprises
 * on the LQPT direct channels and tries them one at a time through
 * SpbmAndSlvService.querySpbmFromLq. The first non-empty download is passed to syncTaxCode2Base,
 * and the job then stops. A failure for one tax number is logged and the next enterprise is tried.
 */
package kd.imc.bdm.lqpt.schedule;

import java.util.List;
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
import kd.imc.bdm.common.constant.table.EnterPriseBaseInfoConstant;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.lqpt.model.response.base.SpbmResponseItem;
import kd.imc.bdm.lqpt.service.SpbmAndSlvService;

import org.apache.commons.collections.CollectionUtils;

/**
 * 税收分类编码更新定时任务：从乐企下载税收分类编码并同步到基础资料 er_taxclasscode。
 * 同步后 SpbmAndSlvService.syncTaxCode2Base 缓存当天的同步标记（"bdm" + 本类简单类名），标记存在时不再执行。
 * 税收分类编码全国统一，按乐企通道企业逐个尝试下载，取第一个下载成功的结果同步。
 */
public class TaxCodeUpdateTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(TaxCodeUpdateTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // The key is "bdm" plus the simple class name, e.g. "bdmTaxCodeUpdateTask". Renaming the
        // class changes the key, so an existing flag would no longer be seen.
        String flagKey = "bdm" + TaxCodeUpdateTask.class.getSimpleName();
        // Any non-blank cached value counts as already synced. A blank or missing value lets the
        // run go ahead.
        if (StringUtils.isNotBlank(CacheHelper.get(flagKey))) {
            logger.info("税收分类编码今日已同步，不再执行");
            return;
        }
        DynamicObjectCollection epList = QueryServiceHelper.query("bdm_enterprise_baseinfo", "number",
                new QFilter("issuechannel", "in", EnterPriseBaseInfoConstant.LQPT_CHANNEL_DIRECT).toArray());
        if (CollectionUtils.isEmpty(epList)) {
            logger.info("税收分类编码更新，未找到乐企企业");
            return;
        }
        SpbmAndSlvService service = new SpbmAndSlvService();
        // Enterprises are tried in query order. Only one successful download is needed, since
        // every enterprise would receive the same nationwide code list.
        for (DynamicObject ep : epList) {
            String taxNo = ep.getString("number");
            // Enterprises without a tax number are skipped, because a request without nsrsbh
            // cannot be sent.
            if (StringUtils.isBlank(taxNo)) {
                continue;
            }
            try {
                List<SpbmResponseItem> itemList = service.querySpbmFromLq(taxNo);
                // An empty or null list moves on to the next enterprise, without syncing and
                // without ending the loop.
                if (CollectionUtils.isNotEmpty(itemList)) {
                    service.syncTaxCode2Base(null, itemList);
                    // Returning right after the first sync keeps later enterprises from
                    // downloading and syncing the same codes again.
                    return;
                }
            } catch (Exception e) {
                // The exception is caught per enterprise, so one enterprise's bad configuration or
                // network error does not stop the others from being tried.
                logger.error("税号" + taxNo + "税收分类编码更新异常", e);
            }
        }
        // Reached only when every enterprise was skipped, returned nothing or failed. In that case
        // no sync ran, so the next run tries again.
        logger.info("税收分类编码更新，未下载到税收分类编码");
    }
}
