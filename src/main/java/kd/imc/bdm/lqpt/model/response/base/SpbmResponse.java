/*
 * Carries the decrypted body of a tax classification code query. The entries are nested
 * SpbmResponseItem objects.
 */
package kd.imc.bdm.lqpt.model.response.base;

import java.util.List;

/**
 * 查询税收分类编码响应（CXSSFLBM / CXCPYKYSSFLBM / CXJYSSFLBM），解密后的报文：
 * {"returncode": "00", "returnmsg": "...",
 *  "ssbmList": [ SpbmResponseItem 的字段, ... ]}
 */
public class SpbmResponse {

    /**
     * 税收分类编码列表
     */
    private List<SpbmResponseItem> ssbmList;

    /**
     * Returns the list reference as stored, or null when the body had no ssbmList, so check it
     * before iterating.
     */
    public List<SpbmResponseItem> getSsbmList() {
        return ssbmList;
    }

    /**
     * Keeps the given list reference without copying it, so later changes to the caller's list
     * show through here.
     */
    public void setSsbmList(List<SpbmResponseItem> ssbmList) {
        this.ssbmList = ssbmList;
    }
}
