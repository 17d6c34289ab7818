/*
 * Hands out invoice numbers per taxpayer tax number and two-digit year, and takes them back when a
 * number is returned or used. Ordinary numbers come first from a cache list keyed "taxNo-yy".
 * Otherwise a distributed lock is taken, unused rows are queried from bdm_lqpt_invoiceno, and when
 * none are left a batch is carved from the pre-assigned ranges in bdm_lqpt_yfm, asking LqptService
 * for a fresh range if needed. Every hand-out is claimed through a conditional status update from
 * "0" to "1", so the row table decides ownership while the cache only supplies candidates. Toll
 * invoices ("E08") use a separate per-year sequence that reserves 1000 numbers at a time.
 */
package kd.imc.bdm.lqpt.service;

import com.alibaba.fastjson.JSONObject;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.dto.aws.AwsConfigDTO;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.service.AwsFpyService;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.lqpt.model.request.base.InvoiceNoRequest;
import kd.imc.bdm.lqpt.model.response.LqptResponse;
import kd.imc.bdm.lqpt.model.response.base.InvoiceNoResponse;

import org.apache.commons.collections.CollectionUtils;

public class InvoiceNoService {

	private static Log logger = LogFactory.getLog(InvoiceNoService.class);

	private static final String yearFormat = "yy";

	private static final String monthDayFormat = "MMdd";

	private static String invoiceno_entity = "bdm_lqpt_invoiceno";

	private static String yfm_entity = "bdm_lqpt_yfm";

	private static final String TOLL_CODE_URL = "/m5/ismc/bill/create/toll/code";

	/**
	 * Reads config bdm_lqpt/yfm, defaulting to 400 and clamping to 100..5000, so "50" gives 100
	 * and "8000" gives 5000; a non-numeric value fails the parse and leaves 400.
	 */
	private static int getPreInvoiceSize(){
		int yfmSize = 400;
		try{
			String yfmSizeStr = ImcConfigUtil.getValue("bdm_lqpt","yfm");
			if (StringUtils.isNotBlank(yfmSizeStr)){
				yfmSize = Integer.parseInt(yfmSizeStr);
				if (yfmSize < 100){
					yfmSize = 100;
				}
				if (yfmSize > 5000){
					yfmSize = 5000;
				}
			}
		}catch (Exception e){
			logger.error("获取单次预赋码数量失败");
		}
		return yfmSize;
	}

	/**
	 * A quarter of the pre-assign size, using a right shift by 2: 400 gives 100, 5000 gives 1250,
	 * 100 gives 25. A null argument reads the size from config first.
	 */
	private static int getSplitInvoiceSize(Integer preInvoiceSize) {
		int invoiceNoSize = 100;
		try{
			if (null == preInvoiceSize){
				preInvoiceSize = getPreInvoiceSize();
			}
			invoiceNoSize = preInvoiceSize >> 2;
		}catch (Exception e){
			logger.error("获取拆分发票失败");
		}
		return invoiceNoSize;
	}

	public String getInvoiceNo(String nsrsbh,Date invoiceDate){
		return getInvoiceNo(nsrsbh,invoiceDate,1);
	}

	/**
	 * Only the special type "E08" takes the toll-number path; every other type, including null,
	 * takes the ordinary path.
	 */
	public String getInvoiceNo(String nsrsbh,Date invoiceDate,String specialType){
		if (null != specialType && "E08".equals(specialType)){
			return getInvoiceNoForToll(nsrsbh,invoiceDate,1);
		}
		return getInvoiceNo(nsrsbh,invoiceDate,1);
	}

	/**
	 * repeatTime counts attempts: a failed claim of the queried row retries once, and a second
	 * failure returns null.
	 */
	private String getInvoiceNo(String nsrsbh,Date invoiceDate,int repeatTime){
		long start = System.currentTimeMillis();
		// The year comes from the invoice date rather than today, and feeds both the cache key and
		// the "yy%" prefix filter on the number.
		String year = new SimpleDateFormat(yearFormat).format(invoiceDate);
		String invoiceNo = getFromRedis(nsrsbh,year,start);
		if (StringUtils.isNotEmpty(invoiceNo)){
			return invoiceNo;
		}
		try {
			// The lock is per taxpayer and waits up to 5000 ms; a caller that cannot get it
			// receives null rather than an error.
			try (DLock lock = DLock.create("lqpt_invoiceno" + nsrsbh, "getLqInvoiceNo")) {
				if(!lock.tryLock(5000L)){
					logger.info("赋码{}未获取到锁",nsrsbh);
					return null;
				}
				//再次判断一次，防止重复获取
				invoiceNo = getFromRedis(nsrsbh,year,start);
				if (StringUtils.isNotEmpty(invoiceNo)){
					return invoiceNo;
				}
				// Rows with collecttype "1" are excluded, so numbers collected through
				// collectInvoiceNoByHandler are never handed out here.
				QFilter[] qFilter = new QFilter("nsrsbh", "=", nsrsbh).and("status", "=", "0")
					.and("invoice_no", "like", year + "%")
					.and("collecttype","!=","1").toArray();
				List<Object> invoiceNoList = QueryServiceHelper.queryPrimaryKeys(invoiceno_entity, qFilter, "id", 1);
				if (CollectionUtils.isEmpty(invoiceNoList)) {
					// The split runs in its own new transaction, separate from any transaction the
					// caller holds.
					try (TXHandle tx = TX.requiresNew()) {
						splitInvoiceNo(nsrsbh,year);
					}
					invoiceNoList = QueryServiceHelper.queryPrimaryKeys(invoiceno_entity, qFilter, "id", 1);
				}
				if (CollectionUtils.isEmpty(invoiceNoList)) {
					return null;
				}
				// A successful split also pushed the new numbers to the cache, so the cache is
				// tried again before the queried row.
				invoiceNo = getFromRedis(nsrsbh,year,start);
				if (StringUtils.isNotEmpty(invoiceNo)){
					return invoiceNo;
				}
				// Row ids equal the invoice numbers themselves, because both split paths set id to
				// the number.
				invoiceNo = (String) invoiceNoList.get(0);
				// The conditional update fails when another caller has already claimed this row;
				// the retry then starts again from the cache.
				if(updateInvoiceNoStatus(invoiceNo,"1")){
					logger.info("赋码{}从号码列表获取-{}耗时{}",nsrsbh,invoiceNo,System.currentTimeMillis() - start);
					return invoiceNo;
				}else {
					if(repeatTime>1){
						return null;
					}
					repeatTime = repeatTime+1;
					return getInvoiceNo(nsrsbh, invoiceDate, repeatTime);
				}
			}
		}finally {
			// Logs whatever was resolved, including null on lock or claim failure.
			logger.info("获取到的发票号码是"+invoiceNo);
		}

	}

	/**
	 * Optimistic claim: the target "1" requires the current status "0", and the target "0"
	 * requires "1". Callers treat the boolean result as whether the claim took effect.
	 */
	private boolean updateInvoiceNoStatus(String invoiceNo,String status){
		try (TXHandle tx = TX.requiresNew()) {
			String beforeStatus = "0".equals(status) ? "1" : "0";
			return DB.execute(DBRoute.of("taxc"),
				"update t_bdm_lqpt_invoiceno set fstatus = ? where fid = ? and fstatus = ?",
				new Object[] { status, invoiceNo,beforeStatus });
		}
	}

	/**
	 * Numbers are pushed with lpush and taken with rpop, so they leave in the order they were
	 * pushed. A popped number that cannot be claimed in the table is dropped and is not pushed
	 * back.
	 */
	private String getFromRedis(String nsrsbh,String year,long start){
		String invoiceNo = CacheHelper.rpop(nsrsbh + '-' + year);
		if (StringUtils.isNotEmpty(invoiceNo)){
			if(updateInvoiceNoStatus(invoiceNo,"1")){
				logger.info("赋码{}从redis中获取-{}耗时{}",nsrsbh,invoiceNo,System.currentTimeMillis() - start);
			}else{
				invoiceNo = null;
			}
		}
		return invoiceNo;
	}

	/**
	 * Resets the status so the query path can hand the number out again; it is not pushed back
	 * into the cache. SxedService.updateSxed is then called with false.
	 */
	public void sendBack(String nsrsbh,String invoiceNo){
		if(StringUtils.isEmpty(invoiceNo)){
			return;
		}
		updateInvoiceNoStatus(invoiceNo,"0");
		SxedService sxedService = new SxedService();
		sxedService.updateSxed(nsrsbh,invoiceNo,false);
	}

	/**
	 * Deleting by primary key works because the id is the number itself, and once deleted the
	 * number cannot be handed out again.
	 */
	public void invoiceSuccess(String nsrsbh,String invoiceNo){
		if(StringUtils.isEmpty(invoiceNo)){
			return;
		}
		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(invoiceno_entity);
		DeleteServiceHelper.delete(mainEntityType, new Object[] { invoiceNo });
	}

	/**
	 * Loads up to five ranges of this taxpayer and year that still have numbers left. A fresh
	 * range is requested only when yy is the current year, so an earlier invoice year with no
	 * ranges left yields nothing.
	 */
	private void splitInvoiceNo(String nsrsbh,String yy) {
		QFilter[] qFilter = new QFilter("nsrsbh", "=", nsrsbh).and("year", "=", yy).and("sysl", ">",0)
			.and("collecttype","!=","1").toArray();
		DynamicObject[] yfmArr = BusinessDataServiceHelper.load(yfm_entity, "id,fpqshm,fpzzhm,lysl,sysl,update_time", qFilter,"id",5);
		SimpleDateFormat sdf = new SimpleDateFormat(yearFormat);
		String curryear = sdf.format(new Date());
		if ((null == yfmArr || yfmArr.length == 0) && curryear.equals(yy)) {
			logger.info("赋码{}预赋码全部用完，从税局申请预赋码",nsrsbh);
			yfmArr = getYfmInvoiceNo(nsrsbh,qFilter);
		}
		if (null == yfmArr || yfmArr.length == 0) {
			logger.info("赋码{}未查询到预赋码",nsrsbh);
			return;
		}
		// With default config the target is 100 numbers per split.
		int invoiceNoSize = getSplitInvoiceSize(null);
		List<String> allList = new ArrayList<String>(invoiceNoSize);
		List<DynamicObject> yfmList = new ArrayList<DynamicObject>(4);
		for (DynamicObject obj : yfmArr) {
			int sysl = obj.getInt("sysl");
			if (sysl <= 0) {
				continue;
			}
			// Each range supplies at most the part of the target still missing: with a target of
			// 100 and 30 left in the first range, the second range is asked for 70.
			List<String> list = getInvoiceNoList(obj.getString("fpzzhm"), sysl, invoiceNoSize - allList.size());
			sysl = sysl - list.size();
			allList.addAll(list);
			obj.set("sysl", sysl);
			yfmList.add(obj);
			if (allList.size() >= invoiceNoSize){
				break;
			}
		}
		// Remaining counts for every range touched are saved before the number rows are created.
		ImcSaveServiceHelper.update(yfmList);
		if (CollectionUtils.isEmpty(allList)) {
			logger.info("赋码{}拆分出的发票号码为空",nsrsbh);
			return;
		}
		List<DynamicObject> invoiceNoList = new ArrayList<DynamicObject>(4);
		logger.info("赋码{}拆分预赋码，拆分数量{}，起始号码{}，终止号码{}",nsrsbh,allList.size(),allList.get(0),allList.get(allList.size()-1));
		// The organisation is looked up once by tax number and shared by every new row.
		Object orgId = TaxUtils.getOrgDynamicObjectByTaxNo(nsrsbh).getPkValue();
		for (String invoiceNo : allList) {
			DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(invoiceno_entity);
			obj.set("id", invoiceNo);
			obj.set("nsrsbh", nsrsbh);
			obj.set("org",orgId);
			obj.set("invoice_no", invoiceNo);
			obj.set("status", "0");
			obj.set("collecttype","0");
			invoiceNoList.add(obj);
		}
		ImcSaveServiceHelper.save(invoiceNoList);
		// Numbers are pushed to the cache only after their rows are saved, so a popped number
		// always has a row to claim.
		for (String invoiceNo : allList) {
			CacheHelper.lpush(nsrsbh + '-' + yy,invoiceNo);
		}
	}

	/**
	 * A successful request saves a new range. Reloading with the same filter finds it only when
	 * the year taken from its start number matches yy.
	 */
	private DynamicObject[] getYfmInvoiceNo(String nsrsbh,QFilter[] qFilter){
		DynamicObject result = request(nsrsbh,null);
		if (null != result){
			return BusinessDataServiceHelper.load(yfm_entity, "id,fpqshm,fpzzhm,lysl,sysl,update_time", qFilter,"id",5);
		}
		return null;
	}

	/**
	 * A null count means an automatic request of the configured size tagged collecttype "0"; an
	 * explicit count is a handler request tagged "1". The remaining count starts equal to the
	 * count received.
	 */
	private DynamicObject request(String taxNo,Integer lysl){
		InvoiceNoRequest request = new InvoiceNoRequest();
		request.setNsrsbh(taxNo);
		if (null == lysl){
			request.setLysl(getPreInvoiceSize());
		}else{
			request.setLysl(lysl);
		}
		LqptService service = new LqptService();
		LqptResponse queryResponse = service.send(request);
		if (queryResponse.success()) {
			InvoiceNoResponse invoiceNoResponse = (InvoiceNoResponse) queryResponse.getData();
			DynamicObject updateObj = BusinessDataServiceHelper.newDynamicObject(yfm_entity);
			updateObj.set("fpqshm", invoiceNoResponse.getFpqshm());
			updateObj.set("fpzzhm", invoiceNoResponse.getFpzzhm());
			updateObj.set("lysl", invoiceNoResponse.getLysl());
			updateObj.set("sysl", invoiceNoResponse.getLysl());
			updateObj.set("create_time", new Date());
			updateObj.set("update_time", new Date());
			updateObj.set("year", invoiceNoResponse.getFpqshm().subSequence(0,2));
			updateObj.set("nsrsbh", taxNo);
			updateObj.set("org", TaxUtils.getOrgDynamicObjectByTaxNo(taxNo).getPkValue());
			if (null == lysl){
				updateObj.set("collecttype", "0");
			}else {
				updateObj.set("collecttype", "1");
			}
			SaveServiceHelper.save(new DynamicObject[] { updateObj });
			return updateObj;
		}
		return null;
	}

	/**
	 * The unused numbers are the last sysl of the range ending at fpzzhm. With end 1000 and sysl
	 * 300, start is 701; a size of 100 trims the end to 1000-200=800, giving 701..800. With sysl
	 * 30 the whole tail 971..1000 is returned, and the caller's next call starts after the last
	 * number taken.
	 */
	private List<String> getInvoiceNoList(String fpzzhm, int sysl, int size) {
		List<String> list = new ArrayList<String>(10);
		BigInteger endInvoiceNo = new BigInteger(fpzzhm);
		BigInteger remain = new BigInteger(String.valueOf(sysl));
		BigInteger startInvoiceNo = endInvoiceNo.subtract(remain).add(BigInteger.ONE);
		if (sysl >= size) {
			endInvoiceNo = endInvoiceNo.subtract(remain.subtract(new BigInteger(String.valueOf(size))));
		}
		while (startInvoiceNo.compareTo(endInvoiceNo) <= 0) {
			list.add(startInvoiceNo.toString());
			startInvoiceNo = startInvoiceNo.add(BigInteger.ONE);
		}
		return list;
	}

	/*
	查询并获取指定数量的可用号码。
	 */
	public boolean collectInvoiceNoByHandler(String nsrsbh,int collectSize){
		// This lock name differs from the hand-out lock and does not wait; a busy lock returns
		// false at once.
		try (DLock lock = DLock.create("lqpt_invoiceno_handle" + nsrsbh, "getLqInvoiceNoByHandle")) {
			if(!lock.tryLock()){
				return false;
			}
			DynamicObject result = request(nsrsbh,collectSize);
			if (null == result){
				return false;
			}
			// sysl starts equal to the count received, so with collectSize at or above it the
			// whole range is taken.
			int sysl = result.getInt("sysl");
			List<DynamicObject> updateList = new ArrayList<>(4);
			List<String> allList = new ArrayList<String>(collectSize);
			if (sysl <= 0) {
				return false;
			}
			List<String> list = getInvoiceNoList(result.getString("fpzzhm"), sysl, collectSize);
			sysl = sysl - list.size();
			allList.addAll(list);
			result.set("sysl",sysl);
			SaveServiceHelper.update(result);
			Object orgId = TaxUtils.getOrgDynamicObjectByTaxNo(nsrsbh).getPkValue();
			for (String invoiceNo : allList) {
				DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(invoiceno_entity);
				obj.set("id", invoiceNo);
				obj.set("nsrsbh", nsrsbh);
				obj.set("org",orgId);
				obj.set("invoice_no", invoiceNo);
				obj.set("status", "0");
				obj.set("collecttype","1");
				updateList.add(obj);
			}
			SaveServiceHelper.save(updateList.toArray(new DynamicObject[0]));
			return true;
		} finally {
			logger.info("获取到的发票号码是");
		}
	}

	/**
	 * Looks up the enterprise by tax number; characters 1 and 2 of its tax office code form the
	 * province code, so "A12345" gives "12".
	 */
	private String getInvoiceNoForToll(String nsrsbh,Date invoiceDate,int repeatTime){
		QFilter filter1 = new QFilter("number","=",nsrsbh);
		DynamicObject epBaseInfo = QueryServiceHelper.queryOne("bdm_enterprise_baseinfo","id",filter1.toArray());
		QFilter filter2 = new QFilter("epinfo","=",epBaseInfo.get("id"));
		DynamicObject epInfo = QueryServiceHelper.queryOne("bdm_enterprise_info","zgswskfjdm",filter2.toArray());
		if (StringUtils.isEmpty(epInfo.getString("zgswskfjdm"))){
			throw new RuntimeException(ResManager.loadKDString("主管税务所科分局为空，请在企业信息中维护。","InvoiceNoService_1","imc-bdm-lqpt"));
		}
		String sfDm = epInfo.getString("zgswskfjdm").substring(1,3);
		// The mapping code comes from the config cache. When it is blank it is fetched from the
		// remote service and saved as config, and the config cache is cleared so the next read
		// sees it; any failure in the fetch becomes a RuntimeException.
		String tollcode = ImcConfigUtil.getValue("bdm_lqpt_tollcode",nsrsbh);
		if (StringUtils.isEmpty(tollcode)){
			try{
				AwsFpyService awsFpyService = AwsFpyService.newInstance();
				AwsConfigDTO awsConfig = AwsFpyService.getAwsConfigByTaxNo(nsrsbh);
				String accessToken = awsFpyService.getAccessToken(awsConfig.getClientId(),
					awsConfig.getClientSecret());
				String url = awsConfig.getUrl() + TOLL_CODE_URL + "?access_token=" + accessToken + "&provinceCode=" + sfDm + "&accountId=" + RequestContext.get().getAccountId();
				JSONObject tollResult = awsFpyService.getAppJson(url, null);
				if (ErrorType.SUCCESS.getCode().equals(tollResult.getString("errcode"))) {
					JSONObject data = tollResult.getJSONObject("data");
					if (data != null && !data.isEmpty()) {
						tollcode = data.getString("tollFeeCode");
						if (StringUtils.isNotBlank(tollcode)){
							DynamicObject configuration = BusinessDataServiceHelper.newDynamicObject("invsm_param_configuration");
							configuration.set("config_type", "bdm_lqpt_tollcode");
							configuration.set("config_key", nsrsbh);
							configuration.set("config_value", tollcode);
							SaveServiceHelper.save(new DynamicObject[]{configuration});
							ImcConfigUtil.removeCache("bdm_lqpt_tollcode");
						}
					}
				}
			}catch (Exception e){
				logger.error("调用发票云服务失败",e);
				throw new RuntimeException(ResManager.loadKDString("从发票云获取通行费发票号码映射编码失败，请联系客服人工维护。","InvoiceNoService_2","imc-bdm-lqpt"));
			}
		}
		//号码组成：年份 + 省份代码 + 79 + 通行费映射编码 + 10位序列号
		if (null != tollcode && tollcode.length() == 4){
			String year = new SimpleDateFormat(yearFormat).format(invoiceDate);
			// The cache key is per taxpayer and year, but the lock and the sequence record are per
			// year only and so are shared by all taxpayers.
			String key = "toll-invoiceno-" + nsrsbh + "-" + year;
			String invoiceNo = CacheHelper.rpop(key);
			if (StringUtils.isNotEmpty(invoiceNo)) {
				return invoiceNo;
			}
			try (DLock lock = DLock.create("lqpt_toll_invoiceno" + year, "getLqTollInvoiceNo")) {
				if(!lock.tryLock(5000L)){
					logger.info("赋码{}未获取到锁",nsrsbh);
					return null;
				}
				QFilter qFilter = new QFilter("year","=",year);
				DynamicObject tollSequence = BusinessDataServiceHelper.loadSingle("bdm_lqpt_toll_sequence",
					"currentmaxid", new QFilter[] {qFilter});
				if (null == tollSequence){
					tollSequence = BusinessDataServiceHelper.newDynamicObject("bdm_lqpt_toll_sequence");
					tollSequence.set("year",year);
					tollSequence.set("currentmaxid",0);
					ImcSaveServiceHelper.save(new DynamicObject[]{tollSequence});
				}
				try {
					// Reserves a block of 1000 by saving the raised maximum before pushing. With a
					// current maximum of 2000, 3000 is saved and sequences 2000..2999 are pushed,
					// padded to 10 digits such as "0000002000".
					tollSequence.set("currentmaxid",tollSequence.getLong("currentmaxid")+1000L);
					ImcSaveServiceHelper.save(new DynamicObject[]{tollSequence});
					for(int i=0;i<1000;i++){
						Long tollSequenceId = tollSequence.getLong("currentmaxid")-1000L;
						String tollSequenceStr = String.format("%010d", tollSequenceId+i);
						CacheHelper.lpush(key, year + sfDm + "79" +tollcode + tollSequenceStr);
					}
				}catch (Exception saveError){
					logger.error("通行费发票号码最大序列号保存失败：",saveError);
				}
				if (null == tollSequence){
					return null;
				}
				// An empty cache after the refill retries the whole toll path once, then returns
				// null.
				invoiceNo = CacheHelper.rpop(key);
				if (StringUtils.isNotEmpty(invoiceNo)){
					return invoiceNo;
				}else{
					if(repeatTime>1){
						return null;
					}
					repeatTime = repeatTime+1;
					return getInvoiceNoForToll(nsrsbh, invoiceDate, repeatTime);
				}

			} catch (Exception e){
				logger.error("通行费发票号码获取失败：",e);
				return null;
			}
			finally {
				logger.info("获取到的发票号码是"+invoiceNo);
			}
		}else{
			throw new RuntimeException(ResManager.loadKDString("通行费发票号码映射编码长度异常，请联系客服人工维护。","InvoiceNoService_3","imc-bdm-lqpt"));
		}

	}

}
