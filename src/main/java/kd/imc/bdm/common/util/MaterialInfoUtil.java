/*
 * Loads a material's unit conversions from bd_material_unit and turns one conversion row into a
 * plain decimal rate string.
 */
package kd.imc.bdm.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 物料信息
 */
public class MaterialInfoUtil {

    /**
     * 物料计量单位换算：物料 materialid 的 numerator 个 measureunitid 折合 denominator 个基本单位
     */
    private static final String MATERIAL_UNIT_ENTITY = "bd_material_unit";

    /**
     * 查询物料的计量单位换算（按 id 排序），measureUnitId 不为空时只查该计量单位
     */
    public static DynamicObject[] querySourceUnitByMater(Object materialId, Object measureUnitId) {
        QFilter filter = new QFilter("materialid", "=", materialId);
        // With a null measureUnitId, every unit row of the material is loaded, ordered by id.
        if (measureUnitId != null) {
            filter = filter.and("measureunitid", "=", measureUnitId);
        }
        return BusinessDataServiceHelper.load(MATERIAL_UNIT_ENTITY, "id,materialid,measureunitid,numerator,denominator",
                filter.toArray(), "id");
    }

    /**
     * 计量单位换算率：分子 / 分母，如 1 箱 = 12 个 为 "12"；分母为空或 0 时取分子
     */
    public static String getModelNumRate(DynamicObject unit) {
        BigDecimal numerator = unit.getBigDecimal("numerator");
        BigDecimal denominator = unit.getBigDecimal("denominator");
        if (numerator == null) {
            numerator = BigDecimal.ZERO;
        }
        // The division keeps ten decimal places, rounding half-up, so 1/3 gives 0.3333333333. A
        // null or zero denominator returns the numerator undivided.
        BigDecimal rate = denominator == null || denominator.compareTo(BigDecimal.ZERO) == 0 ? numerator
                : numerator.divide(denominator, 10, RoundingMode.HALF_UP);
        // stripTrailingZeros alone would render 120 as 1.2E+2; toPlainString turns that back into
        // 120, and 12.0000000000 becomes 12.
        return rate.stripTrailingZeros().toPlainString();
    }
}
