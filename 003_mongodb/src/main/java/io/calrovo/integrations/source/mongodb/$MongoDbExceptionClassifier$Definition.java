package io.calrovo.integrations.source.mongodb;

import io.micronaut.context.AbstractInitializableBeanDefinition;
import io.micronaut.context.AbstractInitializableBeanDefinitionAndReference;
import io.micronaut.context.BeanContext;
import io.micronaut.context.BeanResolutionContext;
import io.micronaut.context.condition.Condition;
import io.micronaut.core.annotation.AnnotationMetadata;
import io.micronaut.core.annotation.Generated;
import io.micronaut.core.type.Argument;
import io.micronaut.inject.BeanDefinition;
import io.micronaut.inject.annotation.DefaultAnnotationMetadata;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Internal utility class to record the compile-time metadata for
 * {@link MongoDbExceptionClassifier}.
 */
@Generated(service = "io.micronaut.inject.BeanDefinitionReference")
public class $MongoDbExceptionClassifier$Definition extends AbstractInitializableBeanDefinitionAndReference {

    public static final AnnotationMetadata $ANNOTATION_METADATA = new DefaultAnnotationMetadata(
        Map.of("jakarta.inject.Singleton", Map.of()), Map.of("jakarta.inject.Scope",
        Map.of()), Map.of("jakarta.inject.Scope", Map.of()), Map.of("jakarta.inject.Singleton",
        Map.of()),
        Map.of("jakarta.inject.Scope", List.of("jakarta.inject.Singleton")), false, false);

    private static final Throwable $FAILURE;

    private static final AbstractInitializableBeanDefinition.MethodOrFieldReference $CONSTRUCTOR;

    private static final AbstractInitializableBeanDefinition.PrecalculatedInfo $INFO = new AbstractInitializableBeanDefinition.PrecalculatedInfo(Optional
        .of("jakarta.inject.Singleton"), false, false, true, false, false, false, false, false);

    static {
        AbstractInitializableBeanDefinition.MethodOrFieldReference constructor = null;
        Throwable failure = null;
        try {
            constructor = new AbstractInitializableBeanDefinition.MethodReference(MongoDbExceptionClassifier.class, "<init>",
                new Argument[] {
                    Argument.of(int.class, "orderValue",
                        new DefaultAnnotationMetadata(Map.of("io.micronaut.context.annotation.Value", Map
                            .of("value", "${calrovo.connector.exception-classifiers.mongodb.order:5}"),
                            "jakarta.annotation.Nonnull", Map.of()), Map
                            .of("jakarta.inject.Qualifier", Map.of()), Map
                            .of("jakarta.inject.Qualifier", Map.of()), Map
                            .of("io.micronaut.context.annotation.Value", Map
                            .of("value", "${calrovo.connector.exception-classifiers.mongodb.order:5}"),
                            "jakarta.annotation.Nonnull", Map.of()), Map
                            .of("jakarta.inject.Qualifier", List
                            .of("io.micronaut.context.annotation.Value")), true, false), null)
                },
                new DefaultAnnotationMetadata(Map.of("jakarta.annotation.Nonnull",
                    Map.of()), Map.of(), Map.of(), Map
                    .of("jakarta.annotation.Nonnull", Map.of()), Map.of(), false, false)
            );
        } catch (Throwable e) {
            failure = e;
        }
        $CONSTRUCTOR = constructor;
        $FAILURE = failure;
    }

    @Override
    public BeanDefinition load() {
        return new $MongoDbExceptionClassifier$Definition();
    }

    @Override
    public boolean isEnabled(BeanContext context) {
        return true;
    }

    @Override
    public boolean isEnabled(BeanContext context, BeanResolutionContext resolutionContext) {
        return true;
    }

    @Override
    public Object instantiate(BeanResolutionContext resolutionContext, BeanContext context) {
        int orderValue = ((Number) this.getPropertyPlaceholderValueForConstructorArgument(resolutionContext, context, 0,
            "${calrovo.connector.exception-classifiers.mongodb.order:5}")).intValue();
        return new MongoDbExceptionClassifier(orderValue);
    }

    protected $MongoDbExceptionClassifier$Definition(Class beanType,
            AbstractInitializableBeanDefinition.MethodOrFieldReference constructor) {
        super(beanType, constructor, $ANNOTATION_METADATA, null, null, null, null, null, $INFO, new Condition[0],
            new Condition[0], $FAILURE);
    }

    public $MongoDbExceptionClassifier$Definition() {
        this(MongoDbExceptionClassifier.class, $CONSTRUCTOR);
    }
}
