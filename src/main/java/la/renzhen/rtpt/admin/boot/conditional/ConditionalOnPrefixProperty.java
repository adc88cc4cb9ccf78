package la.renzhen.rtpt.admin.boot.conditional;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Conditional;

/**
 * Matches when the Environment holds any property under the prefix {@link #value()}, in any of
 * Spring Boot's relaxed forms.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
@Documented
@Conditional(OnPrefixPropertyCondition.class)
public @interface ConditionalOnPrefixProperty {
    /**
     * 属性前缀，如 rtpt.admin.jdbc
     */
    String value();
}
