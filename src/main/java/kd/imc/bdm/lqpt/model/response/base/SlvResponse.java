/*
 * Wraps the list of usable tax and levy rates returned by the rate query. The list stays null when
 * the message omits slzslList.
 */
package kd.imc.bdm.lqpt.model.response.base;

import java.util.List;

/**
 * 查询可用税率响应（CXKYSL），解密后的报文：
 * {"returncode": "00", "returnmsg": "...",
 *  "slzslList": [ SlvResponseItem 的字段, ... ]}
 */
public class SlvResponse {

    /**
     * 税率征收率列表
     */
    private List<SlvResponseItem> slzslList;

    public List<SlvResponseItem> getSlzslList() {
        return slzslList;
    }

    public void setSlzslList(List<SlvResponseItem> slzslList) {
        this.slzslList = slzslList;
    }
}
