package kd.imc.bdm.common.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 请求实体字段与单据字段的映射
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface BeanFieldAnnotation {

    /**
     * 单据（动态对象）上的字段标识
     */
    String dynamicFiled();

    /**
     * 分录字段对应的明细实体类型
     */
    Class<?> classType() default Object.class;
}
