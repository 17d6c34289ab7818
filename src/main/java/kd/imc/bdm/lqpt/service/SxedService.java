/*
 * Keeps one credit-quota record per tax number and month in step with a remote platform reached
 * through LqptService, and tracks per-invoice reservations against it in a log entity. subtract
 * reserves an invoice amount by writing a log row tagged with the record's current version, first
 * downloading more quota when the free amount cannot cover it. updateSxed then releases the
 * reservation on failure, or deducts it from yxzwsyed and deletes the row on success. The locked
 * download paths refresh figures from the platform, request an amount computed by calculateSqed or
 * calculateSqedByScale, then save with a bumped version and delete log rows of older versions.
 * Every record lookup is limited to the current yyyyMM period.
 */
package kd.imc.bdm.lqpt.service;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.dto.allele.AllEleCreditQuotaResponseDTO;
import kd.imc.bdm.common.helper.SystemParameterHelper;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.lqpt.model.LqEpConfig;
import kd.imc.bdm.lqpt.model.request.base.sxed.SxedDownLoadRequest;
import kd.imc.bdm.lqpt.model.request.base.sxed.SxedQueryRequest;
import kd.imc.bdm.lqpt.model.request.base.sxed.SxedUpdateRequest;
import kd.imc.bdm.lqpt.model.response.LqptResponse;
import kd.imc.bdm.lqpt.model.response.base.sxed.SxedDownLoadResponse;
import kd.imc.bdm.lqpt.model.response.base.sxed.SxedQueryResponse;
import kd.imc.bdm.lqpt.model.response.base.sxed.SxedUpdateResponse;

import org.apache.commons.lang3.StringUtils;

public class SxedService {
    private static Log logger = LogFactory.getLog(SxedService.class);

    /**
     * 授信额度对象
     */
    public static final String SXED_ENTITY = "bdm_lqpt_sxed";
    /**
     * 授信额度流转信息
     */
    private static String SXED_LOG_ENTITY = "bdm_lqpt_sxed_log";

    /**
     * 授信额度查询
     */
    public AllEleCreditQuotaResponseDTO querySxed(String taxNo) {
        // Reads only the local current-month record and makes no platform call. With no record,
        // both figures are "0"; otherwise available is the downloaded-unused amount and total is
        // the downloaded total.
        DynamicObject sxedObject = getDynamicObject(taxNo);
        AllEleCreditQuotaResponseDTO dto = new AllEleCreditQuotaResponseDTO();
        if (null == sxedObject) {
            dto.setAvailableVolume("0");
            dto.setTotalVolume("0");
        } else {
            dto.setAvailableVolume(sxedObject.getBigDecimal("yxzwsyed").toString());
            dto.setTotalVolume(sxedObject.getBigDecimal("yxzed").toString());
        }
        return dto;
    }


    /**
     * 查询并下载授信额度.
     *
     * @param taxNo 纳税人识别号
     * @return true=已执行，false=未获取到锁
     */
    public boolean downLoadSxedFromLqpt(String taxNo) {
        // Passes the current-month record, or null so that the private overload creates one, and
        // no minimum. calculateSqed therefore applies only its ratio rules.
        DynamicObject sxedObject = getDynamicObject(taxNo);
        return downLoadSxedFromLqpt(taxNo, sxedObject, null);
    }

    /**
     * 查询并下载授信额度.
     *
     * @param taxNo 纳税人识别号
     * @return true=已执行，false=未获取到锁
     */
    private boolean downLoadSxedFromLqpt(String taxNo, DynamicObject sxedObject, BigDecimal minSqed) {
        // The lock name includes the tax number, so downloads for one taxpayer are serialized
        // while different taxpayers run in parallel. When tryLock reports failure, the method
        // returns false without calling the platform.
        try (DLock lock = DLock.create("lqpt_sxed" + taxNo, "lqpt_sxed_lock")) {
            if (!lock.tryLock()) {
                return false;
            }
            try {
                // A new record exists only in memory until afterQuerySxed saves it. The query must
                // run before applySxed because calculateSqed reads the fields querySxed sets.
                if (null == sxedObject) {
                    sxedObject = newDynamicObject(taxNo);
                }
                // 1.查询授信额度
                querySxed(taxNo, sxedObject);
                // 2.授信额度下载申请
                applySxed(taxNo, sxedObject, minSqed);
                // 3.保存授信额度
                afterQuerySxed(taxNo, sxedObject);
                // Returns true even when no download was needed or the platform refused it, since
                // the refreshed figures are still saved. A KDBizException from querySxed
                // propagates instead.
                return true;
            } finally {
                // Unlocking in finally releases the lock even when querySxed throws; the outer
                // try-with-resources then closes the handle.
                lock.unlock();
            }
        }
    }

    /**
     * Copies the platform's current quota figures and period into the object without saving;
     * callers save it. A failed response throws KDBizException carrying the platform error code
     * and description, and leaves the object untouched.
     */
    public void querySxed(String taxNo, DynamicObject sxedObject) {
        LqptService service = new LqptService();
        // 查询授信额度
        SxedQueryRequest queryRequest = new SxedQueryRequest();
        queryRequest.setNsrsbh(taxNo);
        LqptResponse queryResponse = service.send(queryRequest);
        // 查询授信额度成功
        if (queryResponse.success()) {
            SxedQueryResponse sxedQueryResponse = (SxedQueryResponse) queryResponse.getData();
            sxedObject.set("ztsxbz", sxedQueryResponse.getZtsxbz());
            sxedObject.set("bysxed", sxedQueryResponse.getBysxed());
            sxedObject.set("kysyed", sxedQueryResponse.getKysyed());
            sxedObject.set("yxzed", sxedQueryResponse.getYxzed());
            sxedObject.set("yxzwsyed", sxedQueryResponse.getYxzwsyed());
            // The period is parsed by DateUtils.handleDate and re-formatted as yyyyMM, the form
            // getDynamicObject filters on.
            sxedObject.set("sq", DateUtils.format(DateUtils.handleDate(sxedQueryResponse.getSq()), "yyyyMM"));
            sxedObject.set("update_time", new Date());

            String cacheKey = "lqpt_sxed_query" + taxNo;
            // Key and value are the same string, so the entry acts as a marker that the query
            // succeeded for this tax number.
            CacheHelper.put(cacheKey, cacheKey, 60 * 60);
        } else {
            throw new KDBizException(new ErrorCode(queryResponse.getErrcode(), queryResponse.getDescription()));
        }
    }

    /**
     * Saves the refreshed record and starts a new reservation generation. For example, version 5
     * becomes 6 and is saved, then log rows for this tax number with versions up to 5 are deleted,
     * so getUnCommitSxed stops counting them. The creditQuota_ and totalCreditQuota_ cache entries
     * for the taxpayer are dropped.
     */
    public void afterQuerySxed(String taxNo, DynamicObject sxedObject) {
        long oldVersion = sxedObject.getLong("version");
        sxedObject.set("version", oldVersion + 1L);
        SaveServiceHelper.save(new DynamicObject[]{sxedObject});
        QFilter filter1 = new QFilter("nsrsbh", "=", taxNo);
        QFilter filter2 = new QFilter("version", "<=", oldVersion);
        DeleteServiceHelper.delete(SXED_LOG_ENTITY, new QFilter[]{filter1, filter2});
        CacheHelper.remove("creditQuota_" + taxNo);
        CacheHelper.remove("totalCreditQuota_" + taxNo);
    }

    /**
     * Asks the platform to renew the validity period for the current month. Returns an empty
     * string on success, the platform's description on refusal, or a localized message when
     * skipped.
     */
    public String updateSxedTime(String taxNo, boolean isSchedule) {
        DynamicObject sxedObject = getDynamicObject(taxNo);
        if (sxedObject == null) {
            logger.info("授信额度信息不存在，不需要更新有效期。{}", taxNo);
            return ResManager.loadKDString("授信额度信息不存在，不需要更新有效期。", "SxedService_0", "imc-bdm-lqpt");
        }
        // 定时任务时，判断库里syqjz是否小于当前日期
        Date today = new Date();
        if (isSchedule) {
            Date syqjz = sxedObject.getDate("syqjz");
            // A null end date counts as still valid. An end date equal to or before now lets the
            // renewal proceed; one after now skips it.
            if (syqjz == null || syqjz.after(today)) {
                logger.info("授信额度未失效，不需要更新有效期。{}", taxNo);
                return ResManager.loadKDString("授信额度未失效，不需要更新有效期。", "SxedService_1", "imc-bdm-lqpt");
            }
        }
        // 按当前月份申请更新有效期
        SxedUpdateRequest request = new SxedUpdateRequest();
        request.setNsrsbh(taxNo);
        request.setXsfnsrsbh(taxNo);
        // Sent as yyyy-MM, unlike the yyyyMM kept in sq.
        request.setSxedsq(DateUtils.format(today, "yyyy-MM"));
        LqptService service = new LqptService();
        LqptResponse updateResponse = service.send(request);
        // 更新有效期成功
        if (updateResponse.success()) {
            SxedUpdateResponse sxedResponse = (SxedUpdateResponse) updateResponse.getData();
            // The dates and period are replaced only when the response carries a start date;
            // update_time is refreshed and the record saved on any success. If the returned period
            // is another month, sq changes and the current-month lookup no longer finds this
            // record.
            if (sxedResponse != null && sxedResponse.getSyqjq() != null) {
                sxedObject.set("syqjq", DateUtils.handleDate(sxedResponse.getSyqjq()));
                sxedObject.set("syqjz", DateUtils.handleDate(sxedResponse.getSyqjz()));
                sxedObject.set("sq", DateUtils.format(DateUtils.handleDate(sxedResponse.getSxedsq()), "yyyyMM"));
            }
            sxedObject.set("update_time", new Date());
            SaveServiceHelper.save(new DynamicObject[]{sxedObject});
            return "";
        } else {
            return updateResponse.getDescription();
        }
    }

    /**
     * 下载额度
     */
    public boolean downLoadSxed(String taxNo, BigDecimal minSqed) {
        // With no current-month record, this defers to the locked path, which creates and saves a
        // record with a fresh version. With an existing record, it refreshes and applies without
        // the lock and saves without bumping the version, so reservations at the current version
        // stay counted. Returns true only when a download request was accepted, or, in the null
        // case, when the lock was taken.
        DynamicObject sxedObject = getDynamicObject(taxNo);
        if (sxedObject == null) {
            return downLoadSxedFromLqpt(taxNo, sxedObject, minSqed);
        } else {
            querySxed(taxNo, sxedObject);
            if (applySxed(taxNo, sxedObject, minSqed)) {
                SaveServiceHelper.save(new DynamicObject[]{sxedObject});
                return true;
            }
            // Saved even without a download so the figures refreshed by querySxed are kept.
            SaveServiceHelper.save(new DynamicObject[]{sxedObject});
            return false;
        }
    }


    /**
     * 扣减授信额度
     *
     * @param taxNo
     * @param invoiceAmount
     */
    public boolean subtract(String taxNo, String invoiceNo, BigDecimal invoiceAmount) {
        // Reserves invoiceAmount by writing a log row; yxzwsyed itself is only reduced later by
        // updateSxed. Free quota is yxzwsyed minus the sum of reservations at the record's current
        // version.
        DynamicObject sxedObject = getDynamicObject(taxNo);
        BigDecimal yxzwsyed = BigDecimal.ZERO;
        BigDecimal unCommitSxed = BigDecimal.ZERO;
        if (sxedObject != null) {
            yxzwsyed = sxedObject.getBigDecimal("yxzwsyed");
            unCommitSxed = getUnCommitSxed(taxNo, sxedObject.getLong("version"));
        }
        // A download is attempted when there is no record, or when free quota is at most the
        // amount, so an exact fit still triggers one. Example: yxzwsyed 1000, reserved 300,
        // invoice 700 gives 700 <= 700, so a download is requested with a minimum of 1000.
        boolean downFlag = sxedObject == null || yxzwsyed.subtract(unCommitSxed).compareTo(invoiceAmount) <= 0;
        if (downFlag) {
            // 判断月末是否已执行额度退回，已退回则不再下载额度
            if (isMonthEndRefunded(taxNo)) {
                logger.info("税号{}月末已执行额度退回，不允许下载额度", taxNo);
            } else {
                // The minimum is the invoice plus existing reservations, so the downloaded-unused
                // amount can cover both. The result is ignored because the figures are re-read
                // below.
                downLoadSxed(taxNo, invoiceAmount.add(unCommitSxed));
            }
            // Reloaded because downLoadSxed saved a new or updated record. unCommitSxed is kept
            // from before, and it was zero when no record existed.
            sxedObject = getDynamicObject(taxNo);
            if (sxedObject != null) {
                yxzwsyed = sxedObject.getBigDecimal("yxzwsyed");
            }
        }
        logger.info("授信额度{},已下载未使用{},已占用{}", taxNo, yxzwsyed, unCommitSxed);
        // Passes when free quota covers the amount, with an exact fit allowed. Example: after a
        // download yxzwsyed is 1800 and 300 is reserved, so 1500 >= 700 and the reservation is
        // made.
        if (sxedObject != null && yxzwsyed.subtract(unCommitSxed).compareTo(invoiceAmount) >= 0) {
            // 保存流转日志
            QFilter filter1 = new QFilter("invoice_no", "=", invoiceNo);
            QFilter filter2 = new QFilter("version", "=", sxedObject.getLong("version"));
            DynamicObject logObject = BusinessDataServiceHelper.loadSingle(SXED_LOG_ENTITY, new QFilter[]{filter1, filter2});
            if (null == logObject) {
                logObject = BusinessDataServiceHelper.newDynamicObject(SXED_LOG_ENTITY);
            }
            logObject.set("create_time", new Date());
            logObject.set("nsrsbh", taxNo);
            logObject.set("org", TaxUtils.getOrgDynamicObjectByTaxNo(taxNo).getPkValue());
            logObject.set("invoice_no", invoiceNo);
            logObject.set("invoice_amount", invoiceAmount);
            // The version tag ties the row to the current generation, which afterQuerySxed
            // cleanup, getUnCommitSxed and updateSxed all filter on.
            logObject.set("version", sxedObject.getLong("version"));
            SaveServiceHelper.save(new DynamicObject[]{logObject});
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sums invoice_amount over the log rows for the tax number at the given version. An empty
     * result or any exception yields zero, which makes the caller treat all of yxzwsyed as free.
     */
    private BigDecimal getUnCommitSxed(String taxNo, Long version) {
        QFilter filter2 = new QFilter("version", "=", version);
        QFilter filter1 = new QFilter("nsrsbh", "=", taxNo);
        // try-with-resources closes the DataSet after it is copied into a plain collection.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), SXED_LOG_ENTITY, "invoice_amount", new QFilter[]{filter1, filter2}, null).groupBy().sum("invoice_amount").finish()) {
            ORM orm = ORM.create();
            DynamicObjectCollection dynamicObjects = orm.toPlainDynamicObjectCollection(dataSet);
            if (dynamicObjects == null || dynamicObjects.isEmpty()) {
                return BigDecimal.ZERO;
            }
            return dynamicObjects.get(0).getBigDecimal("invoice_amount");
        } catch (Exception e) {
            logger.info("授信额度查询失败", e);
            return BigDecimal.ZERO;
        }
    }

    /**
     * 后置处理
     *
     * @param taxNo
     * @param invoiceNo
     * @param invoiceSuccess
     */
    public void updateSxed(String taxNo, String invoiceNo, boolean invoiceSuccess) {
        // On failure, every log row with this invoice number is deleted whatever its version or
        // tax number, which releases the reservation.
        if (!invoiceSuccess) {
            logger.info("授信额度扣减{},开票失败", invoiceNo);
            QFilter filter1 = new QFilter("invoice_no", "=", invoiceNo);
            DeleteServiceHelper.delete(SXED_LOG_ENTITY, new QFilter[]{filter1});
            return;
        }
        // 更新剩余额度
        DynamicObject sxedObject = getDynamicObject(taxNo);
        if (sxedObject != null) {
            QFilter filter1 = new QFilter("invoice_no", "=", invoiceNo);
            QFilter filter2 = new QFilter("version", "=", sxedObject.getLong("version"));
            DynamicObject logObject = QueryServiceHelper.queryOne(SXED_LOG_ENTITY, "id,invoice_amount", new QFilter[]{filter1, filter2});
            if (logObject != null) {
                BigDecimal yxzwsyed = sxedObject.getBigDecimal("yxzwsyed");
                BigDecimal afteryxzwsyed = yxzwsyed.subtract(logObject.getBigDecimal("invoice_amount"));
                sxedObject.set("yxzwsyed", afteryxzwsyed);
                logger.info("授信额度扣减{},扣减前可用剩余额度{}扣减后{}", invoiceNo, yxzwsyed, afteryxzwsyed);
                SaveServiceHelper.save(new DynamicObject[]{sxedObject});
                DeleteServiceHelper.delete(SXED_LOG_ENTITY, new QFilter[]{new QFilter("id", "=", logObject.get("id"))});
            }
        }
    }

    /**
     * Returns the record with this tax number and sq equal to the current yyyyMM, or null. Only
     * the id is queried first, then loadSingle loads the full entity so it can be modified and
     * saved.
     */
    public DynamicObject getDynamicObject(String taxNo) {
        QFilter filter1 = new QFilter("nsrsbh", "=", taxNo);
        // 查询当前月额度
        String sq = DateUtils.format(new Date(), "yyyyMM");
        QFilter filter2 = new QFilter("sq", "=", sq);
        DynamicObject obj = QueryServiceHelper.queryOne(SXED_ENTITY, "id", new QFilter[]{filter1, filter2});
        DynamicObject sxedObject = null;
        if (obj != null) {
            sxedObject = BusinessDataServiceHelper.loadSingle(obj.get("id"), SXED_ENTITY);
        }
        return sxedObject;
    }

    /**
     * Builds an unsaved record. The version starts at the current time in milliseconds, and sq is
     * left for querySxed to fill before saving.
     */
    private DynamicObject newDynamicObject(String taxNo) {
        DynamicObject sxedObject = BusinessDataServiceHelper.newDynamicObject(SXED_ENTITY);
        sxedObject.set("create_time", new Date());
        sxedObject.set("update_time", new Date());
        sxedObject.set("nsrsbh", taxNo);
        sxedObject.set("org", TaxUtils.getOrgDynamicObjectByTaxNo(taxNo).getPkValue());
        sxedObject.set("version", System.currentTimeMillis());
        return sxedObject;
    }

    /**
     * 申请授信额度. 1. 已下载总额度为0 2.已下载未使用额度小于已下载总额度20% 3.已下载未使用额度小于指定值
     *
     * @param taxNo
     * @param sxedObject
     * @param minSqed
     */
    private boolean applySxed(String taxNo, DynamicObject sxedObject, BigDecimal minSqed) {
        // Maps calculateSqed's result to an action. Null means no rule applied, zero or less means
        // the platform balance is exhausted, and a positive amount is requested as type "0".
        // Returns true only when the platform accepts.
        BigDecimal sqEd = calculateSqed(sxedObject, minSqed);
        logger.info("授信额度-下载额度计算:{},minSqed:{},sqEd{}", taxNo, minSqed, sqEd);
        if (sqEd == null) {
            logger.info("授信额度-无需下载授信额度:{}", taxNo);
            return false;
        } else if (sqEd.compareTo(BigDecimal.ZERO) > 0) {
            logger.info("授信额度-下载授信额度:{}-{}", taxNo, sqEd);
            return requestApplySxed(taxNo, sxedObject, sqEd, "0");
        } else {
            logger.info("授信额度-没有剩余可用额度:{}", taxNo);
        }
        return false;
    }

    /**
     * Sends a request for sqEd and, on success, adjusts the in-memory figures without saving. Type
     * "0" adds quota; any other type negates sqEd and gives quota back. Example download of 500:
     * kysyed 2000 becomes 1500, yxzed 1000 becomes 1500, and yxzwsyed 200 becomes 700.
     */
    public boolean requestApplySxed(String taxNo, DynamicObject sxedObject, BigDecimal sqEd, String sqlx) {
        LqptService service = new LqptService();
        // 授信额度申请
        SxedDownLoadRequest request = new SxedDownLoadRequest();
        LqEpConfig lqEpConfig = service.getLqEpConfig(taxNo);
        request.setNsrsbh(taxNo);
        request.setPtbh(lqEpConfig.getSydwptbh());
        request.setSqed(sqEd);
        request.setSqlx(sqlx);
        // 判断是否是下载申请
        boolean isDown = "0".equals(sqlx);
        LqptResponse response = service.send(request);
        // 请求授信额度下载成功
        if (response.success()) {
            SxedDownLoadResponse sxedResponse = (SxedDownLoadResponse) response.getData();
            // Validity dates change only when the response has a start date. The JSONObject turns
            // the returned strings into Date values through fastjson's conversion.
            if (sxedResponse != null && StringUtils.isNotEmpty(sxedResponse.getSyqjq())) {
                // 把申请的额度和当前授信额度一块更新
                JSONObject dateJson = new JSONObject();
                dateJson.put("syqjq", sxedResponse.getSyqjq());
                dateJson.put("syqjz", sxedResponse.getSyqjz());
                sxedObject.set("syqjq", dateJson.getDate("syqjq"));
                sxedObject.set("syqjz", dateJson.getDate("syqjz"));
            }
            BigDecimal yxzwsyed = sxedObject.getBigDecimal("yxzwsyed");
            BigDecimal kysyed = sxedObject.getBigDecimal("kysyed");
            BigDecimal yxzed = sxedObject.getBigDecimal("yxzed");

            if (!isDown) {
                sqEd = sqEd.negate();
            }
            kysyed = kysyed.subtract(sqEd);
            yxzed = yxzed.add(sqEd);
            yxzwsyed = yxzwsyed.add(sqEd);

            sxedObject.set("yxzed", yxzed);
            sxedObject.set("kysyed", kysyed);
            sxedObject.set("yxzwsyed", yxzwsyed);
            return true;
        } else {
            // A refusal only logs and leaves the figures unchanged, with no exception, unlike
            // querySxed.
            logger.info("授信额度-下载授信额度失败:{}", taxNo);
        }
        return false;
    }

    /**
     * Any amount computed by calculateSqed above this bound is replaced by it.
     */
    private static final BigDecimal APPLY_MAX_SXED = new BigDecimal("999999999999999");

    /**
     * 申请授信额度: 1. 已下载总额度为0 2.已下载未使用额度小于已下载总额度20% 3.已下载未使用额度小于指定值
     *
     * @param sxedObject
     * @param minSqed
     */
    private BigDecimal calculateSqed(DynamicObject sxedObject, BigDecimal minSqed) {
        // Returns the amount to request, zero when the platform balance kysyed is exhausted, or
        // null when no rule calls for a download.
        BigDecimal yxzwsyed = sxedObject.getBigDecimal("yxzwsyed");
        BigDecimal kysyed = sxedObject.getBigDecimal("kysyed");
        BigDecimal bysxed = sxedObject.getBigDecimal("bysxed");
        BigDecimal yxzed = sxedObject.getBigDecimal("yxzed");
        logger.info("授信额度-下载额度计算:yxzwsyed:{},kysyed:{},bysxed:{},yxzed:{}", yxzwsyed, kysyed, bysxed, yxzed);

        // 可用余额小于等于0 不下载
        if (kysyed.compareTo(BigDecimal.ZERO) <= 0) {
            // Checked first, so an exhausted balance returns zero before any division by yxzed or
            // bysxed.
            return BigDecimal.ZERO;
        }
        // 1. 已下载总额度为0时按下载比例下载
        if (yxzed.compareTo(BigDecimal.ZERO) <= 0) {
            // With nothing downloaded yet, the request is the balance times the configured scale,
            // and minSqed is not considered. Example: kysyed 10000 with scale 0.8 gives 8000.
            BigDecimal sqed = kysyed.multiply(getDownloadScale(sxedObject));
            if(sqed.compareTo(APPLY_MAX_SXED)>0){
                return APPLY_MAX_SXED;
            }else{
                return sqed;
            }
        }
        // 2.已下载未使用额度小于已下载总额度20%时下载；可用余额与本月授信额度比例不超过5%则全部下载
        BigDecimal sqed = null;
        // Ratios are rounded to four places, and yxzed is positive here because the zero case
        // returned above. Example: yxzwsyed 150 and yxzed 1000 give 0.15 < 0.2, so a download is
        // due.
        if (yxzwsyed.divide(yxzed, 4, RoundingMode.HALF_UP).compareTo(new BigDecimal("0.2")) < 0) {
            // When the balance is at most 5% of the month's quota, the whole balance is requested.
            // Example: kysyed 400 and bysxed 10000 give 0.04, so 400 is requested. A zero bysxed
            // makes this division throw ArithmeticException.
            if (kysyed.divide(bysxed, 4, RoundingMode.HALF_UP).compareTo(new BigDecimal("0.05")) <= 0) {
                sqed = kysyed;
            } else {
                sqed = kysyed.multiply(getDownloadScale(sxedObject));
            }
        }
        // 3.已下载未使用额度小于指定值时，至少下载指定值，但不超过可用余额
        if(minSqed != null && yxzwsyed.compareTo(minSqed) < 0){
            if(sqed == null){
                sqed = kysyed.min(minSqed);
            }else{
                sqed = minSqed.max(sqed).min(kysyed);
            }
        }
        // Null tells applySxed that neither rule applied.
        if(sqed == null){
            return null;
        }
        if(sqed.compareTo(APPLY_MAX_SXED)>0){
            return APPLY_MAX_SXED;
        }
        return sqed;
    }

    /**
     * Reads sxeddownloadscale for the record's org and clamps it to the range 0 to 1: values above
     * one become one and negatives become zero. A null or non-numeric value throws and falls back
     * to 0.8.
     */
    private BigDecimal getDownloadScale(DynamicObject sxedObject) {
        try {
            String scaleStr = SystemParameterHelper.getBdmParameter(DynamicObjectUtil.getDynamicObjectLongValue(sxedObject.get("org")), "sxeddownloadscale");
            BigDecimal scale = new BigDecimal(scaleStr);
            if(scale.compareTo(BigDecimal.ONE)>0){
                return BigDecimal.ONE;
            } else if(scale.compareTo(BigDecimal.ZERO)>=0){
              return scale;
            }
            return BigDecimal.ZERO;
        } catch (Exception e) {
            return new BigDecimal("0.8");
        }
    }

    /**
     * 每日额度下载.根据传入比例计算下载比例
     */
    public boolean dailyDownLoadSxedFromLqpt(String taxNo, BigDecimal dailyScale) {
        // Runs the same locked sequence as the private download path, but takes the amount from
        // calculateSqedByScale with the caller's scale. Returns true whenever the lock is held and
        // no exception occurs.
        try (DLock lock = DLock.create("lqpt_sxed" + taxNo, "lqpt_sxed_lock")) {
            if (!lock.tryLock()) {
                return false;
            }
            try {
                DynamicObject sxedObject = getDynamicObject(taxNo);
                if (null == sxedObject) {
                    sxedObject = newDynamicObject(taxNo);
                }
                // 1.查询授信额度
                querySxed(taxNo, sxedObject);
                // 2.授信额度下载申请
                applySxedByScale(taxNo, sxedObject, dailyScale);
                // 3.保存授信额度
                afterQuerySxed(taxNo, sxedObject);
                return true;
            } finally {
                lock.unlock();
            }
        }
    }
    
    /**
     * 按比例计算下载额度
     * @param taxNo
     * @param sxedObject
     * @param dailyScale
     */
    private boolean applySxedByScale(String taxNo, DynamicObject sxedObject, BigDecimal dailyScale) {
        // calculateSqedByScale returns zero or a product and never null, so the outcome depends on
        // the sign of the result.
        BigDecimal sqEd = calculateSqedByScale(sxedObject, dailyScale);
        logger.info("授信额度-下载额度计算:{},minSqed:{},sqEd{}", taxNo, dailyScale, sqEd);
        if (sqEd == null) {
            logger.info("授信额度-无需下载授信额度:{}", taxNo);
            return false;
        } else if (sqEd.compareTo(BigDecimal.ZERO) > 0) {
            logger.info("授信额度-下载授信额度:{}-{}", taxNo, sqEd);
            return requestApplySxed(taxNo, sxedObject, sqEd, "0");
        } else {
            logger.info("授信额度-没有剩余可用额度:{}", taxNo);
        }
        return false;
    }
    
    /**
     * 按比例计算下载额度. 直接按照下载比例计算下载额度
     *
     * @param sxedObject
     * @param dailyScale
     */
    private BigDecimal calculateSqedByScale(DynamicObject sxedObject, BigDecimal dailyScale) {
        // No cap or clamping is applied here. Example: kysyed 10000 with dailyScale 0.3 requests
        // 3000. The other three figures are read only for logging.
        BigDecimal yxzwsyed = sxedObject.getBigDecimal("yxzwsyed");
        BigDecimal kysyed = sxedObject.getBigDecimal("kysyed");
        BigDecimal bysxed = sxedObject.getBigDecimal("bysxed");
        BigDecimal yxzed = sxedObject.getBigDecimal("yxzed");
        logger.info("授信额度-下载额度计算:yxzwsyed:{},kysyed:{},bysxed:{},yxzed:{}", yxzwsyed, kysyed, bysxed, yxzed);

        // 可用余额小于等于0 不下载
        if (kysyed.compareTo(BigDecimal.ZERO) <= 0) {
            return BigDecimal.ZERO;
        }
        return kysyed.multiply(dailyScale);
    }
    
    /**
     * 判断月末是否已执行额度退回
     *
     * @param taxNo 税号
     * @return 是否已退回
     */
    private boolean isMonthEndRefunded(String taxNo) {
        // Only during the 23:00 hour of the month's last day, and only with a non-blank
        // monthlyrefundamount other than "0" for the taxpayer's org, does it look for the month's
        // cache marker. Its presence means quota was refunded. Outside that window, or on any
        // exception, it returns false so downloads proceed.
        try {
            Calendar cal = Calendar.getInstance();
            int today = cal.get(Calendar.DAY_OF_MONTH);
            // getActualMaximum gives the month's real length. In a 30-day month, day 30 at 23:15
            // continues to the checks, while day 29 returns false.
            int lastDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            // 非月末23点，直接放行
            if (today != lastDay || hour < 23) {
                return false;
            }
            DynamicObject org = TaxUtils.getOrgDynamicObjectByTaxNo(taxNo);
            if (org == null) {
                return false;
            }
            long orgId = DynamicObjectUtil.getDynamicObjectLongValue(org);
            String monthlyRefund = SystemParameterHelper.getBdmParameter(orgId, "monthlyrefundamount");
            if (StringUtils.isBlank(monthlyRefund) || "0".equals(monthlyRefund)) {
                return false;
            }
            String monthKey = new SimpleDateFormat("yyyyMM").format(new Date());
            // The yyyyMM part keeps one month's marker from affecting the next month.
            String cacheKey = "sxed_monthly_return_" + taxNo + "_" + monthKey;
            return StringUtils.isNotBlank(CacheHelper.get(cacheKey));
        } catch (Exception e) {
            logger.error("判断月末额度退回状态异常", e);
            return false;
        }
    }
}
