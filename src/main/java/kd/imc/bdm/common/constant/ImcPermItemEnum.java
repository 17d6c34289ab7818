/*
 * Pairs each permission item's id, which permission checks use, with a display name that appears
 * in the message when the current user lacks that permission.
 */
package kd.imc.bdm.common.constant;

/**
 * 发票云权限项
 */
public enum ImcPermItemEnum {

    /**
     * 查看
     */
    ITEM_VIEW("view", "查看"),

    /**
     * 乐企号段领用
     */
    LQPT_COLLECT_INVOICENO("lqpt_collect_invoiceno", "号段领用");

    private final String permId;

    private final String permName;

    ImcPermItemEnum(String permId, String permName) {
        this.permId = permId;
        this.permName = permName;
    }

    public String getPermId() {
        return permId;
    }

    public String getPermName() {
        return permName;
    }
}
