package io.calrovo.integrations.source.mongodb.config;

import io.micronaut.context.AbstractInitializableBeanDefinition;
import io.micronaut.context.AbstractInitializableBeanDefinitionAndReference;
import io.micronaut.context.BeanContext;
import io.micronaut.context.BeanResolutionContext;
import io.micronaut.context.condition.Condition;
import io.micronaut.core.annotation.AnnotationClassValue;
import io.micronaut.core.annotation.AnnotationMetadata;
import io.micronaut.core.annotation.Generated;
import io.micronaut.inject.BeanDefinition;
import io.micronaut.inject.annotation.DefaultAnnotationMetadata;

import jakarta.inject.Singleton;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Internal utility class to record the compile-time metadata for
 * {@link MongoDbSourceConfiguration.MicronautFactory}.
 */
@Generated(service = "io.micronaut.inject.BeanDefinitionReference")
public class $MongoDbSourceConfiguration$MicronautFactory$Definition
        extends AbstractInitializableBeanDefinitionAndReference {

    public static final AnnotationMetadata $ANNOTATION_METADATA = new DefaultAnnotationMetadata(
        Map.of("io.micronaut.context.annotation.Factory", Map.of(),
            "jakarta.inject.Singleton", Map.of()), Map.of("io.micronaut.context.annotation.DefaultScope",
        Map.of("value", loadClassValue_0())), Map.of("io.micronaut.context.annotation.DefaultScope",
        Map.of("value", loadClassValue_0())), Map.of("io.micronaut.context.annotation.Factory",
        Map.of(), "jakarta.inject.Singleton", Map.of()),
        Map.of("io.micronaut.context.annotation.DefaultScope", List.of("io.micronaut.context.annotation.Factory")),
        false, false);

    private static final Throwable $FAILURE;

    private static final AbstractInitializableBeanDefinition.MethodOrFieldReference $CONSTRUCTOR;

    private static final AbstractInitializableBeanDefinition.PrecalculatedInfo $INFO = new AbstractInitializableBeanDefinition.PrecalculatedInfo(Optional
        .empty(), false, false, true, false, false, false, false, false);

    static {
        AbstractInitializableBeanDefinition.MethodOrFieldReference constructor = null;
        Throwable failure = null;
        try {
            constructor = new AbstractInitializableBeanDefinition.MethodReference(MongoDbSourceConfiguration.MicronautFactory.class, "<init>",
                null, new DefaultAnnotationMetadata(Map.of("jakarta.annotation.Nonnull",
                Map.of()), Map.of(), Map.of(), Map
                .of("jakarta.annotation.Nonnull", Map.of()), Map.of(), false, false));
        } catch (Throwable e) {
            failure = e;
        }
        $CONSTRUCTOR = constructor;
        $FAILURE = failure;
    }

    @Override
    public BeanDefinition load() {
        return new $MongoDbSourceConfiguration$MicronautFactory$Definition();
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
        return new MongoDbSourceConfiguration.MicronautFactory();
    }

    protected $MongoDbSourceConfiguration$MicronautFactory$Definition(Class beanType,
            AbstractInitializableBeanDefinition.MethodOrFieldReference constructor) {
        super(beanType, constructor, $ANNOTATION_METADATA, null, null, null, null, null, $INFO, new Condition[0],
            new Condition[0], $FAILURE);
    }

    public $MongoDbSourceConfiguration$MicronautFactory$Definition() {
        this(MongoDbSourceConfiguration.MicronautFactory.class, $CONSTRUCTOR);
    }

    private static final AnnotationClassValue loadClassValue_0() {
        try {
            return new AnnotationClassValue(Singleton.class);
        } catch (Throwable e) {
            return new AnnotationClassValue("jakarta.inject.Singleton");
        }
    }
}
