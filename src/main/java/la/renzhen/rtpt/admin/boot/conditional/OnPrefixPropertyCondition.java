package la.renzhen.rtpt.admin.boot.conditional;

import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * The condition behind {@link ConditionalOnPrefixProperty}: the prefix is bound as a map, which
 * succeeds only when some property lies under it.
 */
class OnPrefixPropertyCondition implements Condition {
    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        String prefix = (String) metadata.getAnnotationAttributes(ConditionalOnPrefixProperty.class.getName()).get("value");
        return Binder.get(context.getEnvironment())
                .bind(prefix, Bindable.mapOf(String.class, String.class))
                .isBound();
    }
}
