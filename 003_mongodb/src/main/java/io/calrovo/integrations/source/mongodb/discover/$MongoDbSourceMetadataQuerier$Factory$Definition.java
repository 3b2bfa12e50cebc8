package io.calrovo.integrations.source.mongodb.discover;

import io.calrovo.integrations.source.mongodb.config.MongoDbSourceConfiguration;
import io.calrovo.protocol.models.v0.ConfiguredCalrovoCatalog;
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

@Generated(
        service="io.micronaut.inject.BeanDefinitionReference"
)
public class $MongoDbSourceMetadataQuerier$Factory$Definition extends AbstractInitializableBeanDefinitionAndReference {
    public  static final AnnotationMetadata $ANNOTATION_METADATA;

    private static Throwable $FAILURE;

    private static AbstractInitializableBeanDefinition.MethodOrFieldReference $CONSTRUCTOR;

    private static Map $TYPE_ARGUMENTS;

    private static final AbstractInitializableBeanDefinition.PrecalculatedInfo $INFO;

    static {
        $ANNOTATION_METADATA = new DefaultAnnotationMetadata(Map.of("io.micronaut.context.annotation.Primary", Map.of(), "jakarta.inject.Singleton", Map.of()), Map.of("jakarta.inject.Qualifier", Map.of(), "jakarta.inject.Scope", Map.of()), Map.of("jakarta.inject.Qualifier", Map.of(), "jakarta.inject.Scope", Map.of()), Map.of("io.micronaut.context.annotation.Primary", Map.of(), "jakarta.inject.Singleton", Map.of()), Map.of("jakarta.inject.Qualifier", List.of("io.micronaut.context.annotation.Primary"), "jakarta.inject.Scope", List.of("jakarta.inject.Singleton")), false, false);
        $INFO = new AbstractInitializableBeanDefinition.PrecalculatedInfo(Optional.of("jakarta.inject.Singleton"), false, false, true, true, false, false, false, false);
        try {
            $CONSTRUCTOR = new AbstractInitializableBeanDefinition.MethodReference(MongoDbSourceMetadataQuerier.Factory.class, "<init>", new Argument[]{Argument.of(String.class,"operation", new DefaultAnnotationMetadata(Map.of("io.micronaut.context.annotation.Value", Map.of("value", "${calrovo.connector.operation:discover}"), "jakarta.annotation.Nullable", Map.of()), Map.of("jakarta.inject.Qualifier", Map.of()), Map.of("jakarta.inject.Qualifier", Map.of()), Map.of("io.micronaut.context.annotation.Value", Map.of("value", "${calrovo.connector.operation:discover}"), "jakarta.annotation.Nullable", Map.of()), Map.of("jakarta.inject.Qualifier", List.of("io.micronaut.context.annotation.Value")), true, false), null), Argument.of(ConfiguredCalrovoCatalog.class,"configuredCatalog", new DefaultAnnotationMetadata(Map.of("jakarta.annotation.Nullable", Map.of()), Map.of(), Map.of(), Map.of("jakarta.annotation.Nullable", Map.of()), Map.of(), false, false), null)}, new DefaultAnnotationMetadata(Map.of("jakarta.annotation.Nonnull", Map.of(), "jakarta.inject.Inject", Map.of()), Map.of(), Map.of(), Map.of("jakarta.annotation.Nonnull", Map.of(), "jakarta.inject.Inject", Map.of()), Map.of(), false, false));
            $TYPE_ARGUMENTS = Map.of("io.calrovo.cdk.discover.MetadataQuerier$Factory", new Argument[]{Argument.of(MongoDbSourceConfiguration.class,"T")}, "io.calrovo.integrations.source.mongodb.discover.MongoDbSourceMetadataQuerier$Factory", new Argument[0]);
        } catch (Throwable e) {
            $FAILURE = e;
            $TYPE_ARGUMENTS = null;
        }
    }

    @Override
    public BeanDefinition load() {
        return new $MongoDbSourceMetadataQuerier$Factory$Definition();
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
        MongoDbSourceMetadataQuerier.Factory $instance = new MongoDbSourceMetadataQuerier.Factory((((String)super.getPropertyPlaceholderValueForConstructorArgument(resolutionContext, context, 0, "${calrovo.connector.operation:discover}")) != null) ? (String)super.getPropertyPlaceholderValueForConstructorArgument(resolutionContext, context, 0, "${calrovo.connector.operation:discover}") : null, ConfiguredCalrovoCatalog.class.cast(((ConfiguredCalrovoCatalog)super.getBeanForConstructorArgument(resolutionContext, context, 1, null)) != null ? super.getBeanForConstructorArgument(resolutionContext, context, 1, null) : null));
        return $instance;
    }

    protected $MongoDbSourceMetadataQuerier$Factory$Definition(Class $type,
                                                          AbstractInitializableBeanDefinition.MethodOrFieldReference constructorInjectionPoint) {
        super($type, constructorInjectionPoint, $ANNOTATION_METADATA, null, null, null, null, $TYPE_ARGUMENTS, $INFO, new Condition[0], new Condition[0], $FAILURE);
    }

    public $MongoDbSourceMetadataQuerier$Factory$Definition() {
        this(MongoDbSourceMetadataQuerier.Factory.class, $CONSTRUCTOR);
    }
}
