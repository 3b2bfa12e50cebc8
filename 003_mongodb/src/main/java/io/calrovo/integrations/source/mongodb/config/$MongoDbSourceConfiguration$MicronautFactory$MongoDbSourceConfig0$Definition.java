package io.calrovo.integrations.source.mongodb.config;

import io.calrovo.cdk.command.ConfigurationSpecificationSupplier;
import io.calrovo.cdk.command.SourceConfigurationFactory;
import io.micronaut.context.AbstractInitializableBeanDefinition;
import io.micronaut.context.AbstractInitializableBeanDefinitionAndReference;
import io.micronaut.context.BeanContext;
import io.micronaut.context.BeanResolutionContext;
import io.micronaut.context.DefaultBeanContext;
import io.micronaut.context.condition.Condition;
import io.micronaut.core.annotation.AnnotationClassValue;
import io.micronaut.core.annotation.AnnotationMetadata;
import io.micronaut.core.annotation.Generated;
import io.micronaut.core.type.Argument;
import io.micronaut.inject.BeanDefinition;
import io.micronaut.inject.annotation.AnnotationMetadataHierarchy;
import io.micronaut.inject.annotation.DefaultAnnotationMetadata;

import jakarta.inject.Singleton;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Internal utility class to record the compile-time metadata for
 * {@link MongoDbSourceConfiguration.MicronautFactory#mongoDbSourceConfig}.
 */
@Generated(service = "io.micronaut.inject.BeanDefinitionReference")
public class $MongoDbSourceConfiguration$MicronautFactory$MongoDbSourceConfig0$Definition
        extends AbstractInitializableBeanDefinitionAndReference {

    public static final AnnotationMetadata $ANNOTATION_METADATA = new AnnotationMetadataHierarchy(
        new AnnotationMetadata[] { new DefaultAnnotationMetadata(Map
        .of("io.micronaut.context.annotation.Factory", Map.of(),
            "jakarta.inject.Singleton", Map.of()), Map
        .of("io.micronaut.context.annotation.DefaultScope", Map
            .of("value", loadClassValue_0())), Map
        .of("io.micronaut.context.annotation.DefaultScope", Map
            .of("value", loadClassValue_0())), Map
        .of("io.micronaut.context.annotation.Factory", Map.of(),
            "jakarta.inject.Singleton", Map.of()), Map
        .of("io.micronaut.context.annotation.DefaultScope", List
            .of("io.micronaut.context.annotation.Factory")), false, false),
            new DefaultAnnotationMetadata(Map
        .of("jakarta.annotation.Nonnull", Map.of(),
            "jakarta.inject.Singleton", Map.of()), Map
        .of("jakarta.inject.Scope", Map.of()), Map
        .of("jakarta.inject.Scope", Map.of()), Map
        .of("jakarta.annotation.Nonnull", Map.of(),
            "jakarta.inject.Singleton", Map.of()), Map
        .of("jakarta.inject.Scope", List
            .of("jakarta.inject.Singleton")), false, false) });

    private static final Throwable $FAILURE;

    private static final AbstractInitializableBeanDefinition.MethodOrFieldReference $CONSTRUCTOR;

    private static final AbstractInitializableBeanDefinition.PrecalculatedInfo $INFO = new AbstractInitializableBeanDefinition.PrecalculatedInfo(Optional
        .of("jakarta.inject.Singleton"), false, false, true, false, false, false, false, false);

    static {
        AbstractInitializableBeanDefinition.MethodOrFieldReference constructor = null;
        Throwable failure = null;
        try {
            constructor = new AbstractInitializableBeanDefinition.MethodReference(MongoDbSourceConfiguration.MicronautFactory.class, "mongoDbSourceConfig",
                new Argument[] {
                    Argument.of(SourceConfigurationFactory.class, "factory", new DefaultAnnotationMetadata(Map
                        .of("jakarta.annotation.Nonnull", Map
                            .of()), Map.of(), Map.of(), Map
                        .of("jakarta.annotation.Nonnull", Map
                            .of()), Map.of(), false, false), Argument
                        .of(MongoDbSourceConfigurationSpecification.class, "I"), Argument
                        .of(MongoDbSourceConfiguration.class, "O")),
                    Argument.of(ConfigurationSpecificationSupplier.class, "supplier", new DefaultAnnotationMetadata(Map
                        .of("jakarta.annotation.Nonnull", Map
                            .of()), Map.of(), Map.of(), Map
                        .of("jakarta.annotation.Nonnull", Map
                            .of()), Map.of(), false, false), Argument
                        .of(MongoDbSourceConfigurationSpecification.class, "T"))
                },
                new DefaultAnnotationMetadata(Map.of("io.micronaut.context.annotation.Factory",
                    Map.of(), "jakarta.annotation.Nonnull", Map
                    .of(), "jakarta.inject.Singleton", Map.of()), Map
                    .of("io.micronaut.context.annotation.DefaultScope", Map
                        .of("value", loadClassValue_0()), "jakarta.inject.Scope", Map
                        .of()), Map.of("io.micronaut.context.annotation.DefaultScope", Map
                    .of("value", loadClassValue_0()), "jakarta.inject.Scope", Map
                    .of()), Map.of("io.micronaut.context.annotation.Factory", Map
                    .of(), "jakarta.annotation.Nonnull", Map
                    .of(), "jakarta.inject.Singleton", Map.of()), Map
                    .of("io.micronaut.context.annotation.DefaultScope", List
                        .of("io.micronaut.context.annotation.Factory"), "jakarta.inject.Scope", List
                        .of("jakarta.inject.Singleton")), false, false));
        } catch (Throwable e) {
            failure = e;
        }
        $CONSTRUCTOR = constructor;
        $FAILURE = failure;
    }

    @Override
    public BeanDefinition load() {
        return new $MongoDbSourceConfiguration$MicronautFactory$MongoDbSourceConfig0$Definition();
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
        MongoDbSourceConfiguration.MicronautFactory factoryBean = ((DefaultBeanContext) context)
            .getBean(resolutionContext, MongoDbSourceConfiguration.MicronautFactory.class, null);
        resolutionContext.markDependentAsFactory();
        SourceConfigurationFactory factory = (SourceConfigurationFactory) super.getBeanForConstructorArgument(resolutionContext, context,
            0, null);
        ConfigurationSpecificationSupplier supplier = (ConfigurationSpecificationSupplier) super
            .getBeanForConstructorArgument(resolutionContext, context, 1, null);
        return factoryBean.mongoDbSourceConfig(factory, supplier);
    }

    protected $MongoDbSourceConfiguration$MicronautFactory$MongoDbSourceConfig0$Definition(Class beanType,
            AbstractInitializableBeanDefinition.MethodOrFieldReference constructor) {
        super(beanType, constructor, $ANNOTATION_METADATA, null, null, null, null, null, $INFO, new Condition[0],
            new Condition[0], $FAILURE);
    }

    public $MongoDbSourceConfiguration$MicronautFactory$MongoDbSourceConfig0$Definition() {
        this(MongoDbSourceConfiguration.class, $CONSTRUCTOR);
    }

    private static final AnnotationClassValue loadClassValue_0() {
        try {
            return new AnnotationClassValue(Singleton.class);
        } catch (Throwable e) {
            return new AnnotationClassValue("jakarta.inject.Singleton");
        }
    }
}
