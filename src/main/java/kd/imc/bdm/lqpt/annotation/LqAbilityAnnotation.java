package kd.imc.bdm.lqpt.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 乐企能力注解：标在请求类上给出能力编码、服务编码，可选的能力服务实现类与响应类；
 * 标在响应类上时 dataField 指出响应报文中承载业务数据的字段。
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface LqAbilityAnnotation {

    /**
     * 能力编码，如 202007
     */
    String ability();

    /**
     * 服务编码，如 CXSXED
     */
    String service();

    /**
     * 自定义能力服务类（LqptAbilityService 子类）全名，空时用 LqptAbilityService
     */
    String className() default "";

    /**
     * 响应类全名，空时按请求类名推导（.request. -> .response.，Request -> Response）
     */
    String response() default "";

    /**
     * 响应报文中业务数据所在字段，空时整个报文转为响应类
     */
    String dataField() default "";
}
