/*
 * Records a download task started from a form as a new bdm_download_center object holding the task
 * id, row count and start time, and saves it through ImcSaveServiceHelper, so each call stores a
 * separate entry.
 */
package kd.imc.bdm.common.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 下载中心
 */
public class DownLoadCenterHelper {

    private static final String ENTITY = "bdm_download_center";

    /**
     * 记录当前界面发起的下载任务
     *
     * @param taskId 任务标识
     * @param count 数据条数
     * @param startTime 发起时间
     */
    public static void saveDownLoadCenter(IFormView view, String taskId, int count, Date startTime) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        record.set("taskid", taskId);
        record.set("count", count);
        record.set("starttime", startTime);
        ImcSaveServiceHelper.save(record);
    }
}
