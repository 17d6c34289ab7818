/*
 * Holds the field list for querying billing items together with their detail entries, and the
 * codes that mark where a detail entry came from.
 */
package kd.imc.bdm.common.constant.table;

/**
 * 开票项（商品信息）bdm_goods_info
 */
public class GoodsInfoConstant {

    /**
     * 开票项及其开票明细（bdm_goods_info_item）更新单位换算率所需的字段
     */
    public static final String SELECT_PROPERTIES = String.join(",", "id", "org",
            "bdm_goods_info_item.sourcetype", "bdm_goods_info_item.material_no",
            "bdm_goods_info_item.baseunit", "bdm_goods_info_item.modelnum_rate");

    /**
     * 开票明细来源类型
     */
    public enum SourceTypeEnum {

        /**
         * 物料
         */
        MATERIAL("1");

        /**
         * Stored code of the source type; material is "1".
         */
        private final String code;

        SourceTypeEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}
