package io.calrovo.integrations.source.mongodb.config;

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
 * {@link MongoDbSourceConfigurationFactory}.
 */
@Generated(service = "io.micronaut.inject.BeanDefinitionReference")
public class $MongoDbSourceConfigurationFactory$Definition extends AbstractInitializableBeanDefinitionAndReference {

    public static final AnnotationMetadata $ANNOTATION_METADATA = new DefaultAnnotationMetadata(
        Map.of("jakarta.inject.Singleton", Map.of()), Map.of("jakarta.inject.Scope",
        Map.of()), Map.of("jakarta.inject.Scope", Map.of()), Map.of("jakarta.inject.Singleton",
        Map.of()),
        Map.of("jakarta.inject.Scope", List.of("jakarta.inject.Singleton")), false, false);

    private static final Throwable $FAILURE;

    private static final AbstractInitializableBeanDefinition.MethodOrFieldReference $CONSTRUCTOR;

    private static Map $TYPE_ARGUMENTS;

    private static final AbstractInitializableBeanDefinition.PrecalculatedInfo $INFO = new AbstractInitializableBeanDefinition.PrecalculatedInfo(Optional
        .of("jakarta.inject.Singleton"), false, false, true, false, false, false, false, false);

    static {
        AbstractInitializableBeanDefinition.MethodOrFieldReference constructor = null;
        Throwable failure = null;
        try {
            constructor = new AbstractInitializableBeanDefinition.MethodReference(MongoDbSourceConfigurationFactory.class, "<init>",
                new Argument[] {
                    Argument.of(String.class, "dataChannelMedium",
                        new DefaultAnnotationMetadata(Map.of("io.micronaut.context.annotation.Value", Map
                            .of("value", "${calrovo.connector.data-channel.medium}"),
                            "jakarta.annotation.Nonnull", Map.of()), Map
                            .of("jakarta.inject.Qualifier", Map.of()), Map
                            .of("jakarta.inject.Qualifier", Map.of()), Map
                            .of("io.micronaut.context.annotation.Value", Map
                            .of("value", "${calrovo.connector.data-channel.medium}"),
                            "jakarta.annotation.Nonnull", Map.of()), Map
                            .of("jakarta.inject.Qualifier", List
                            .of("io.micronaut.context.annotation.Value")), true, false), null),
                    Argument.of(List.class, "socketPaths",
                        new DefaultAnnotationMetadata(Map.of("io.micronaut.context.annotation.Value", Map
                            .of("value", "${calrovo.connector.data-channel.socket-paths}"),
                            "jakarta.annotation.Nonnull", Map.of()), Map
                            .of("jakarta.inject.Qualifier", Map.of()), Map
                            .of("jakarta.inject.Qualifier", Map.of()), Map
                            .of("io.micronaut.context.annotation.Value", Map
                            .of("value", "${calrovo.connector.data-channel.socket-paths}"),
                            "jakarta.annotation.Nonnull", Map.of()), Map
                            .of("jakarta.inject.Qualifier", List
                            .of("io.micronaut.context.annotation.Value")), true, false), Argument
                            .of(String.class, "E")),
                    Argument.of(long.class, "checkpointTargetIntervalMs",
                        new DefaultAnnotationMetadata(Map.of("io.micronaut.context.annotation.Value", Map
                            .of("value", "${calrovo.connector.extract.mongodb.checkpoint-target-interval-ms:0}"),
                            "jakarta.annotation.Nonnull", Map.of()), Map
                            .of("jakarta.inject.Qualifier", Map.of()), Map
                            .of("jakarta.inject.Qualifier", Map.of()), Map
                            .of("io.micronaut.context.annotation.Value", Map
                            .of("value", "${calrovo.connector.extract.mongodb.checkpoint-target-interval-ms:0}"),
                            "jakarta.annotation.Nonnull", Map.of()), Map
                            .of("jakarta.inject.Qualifier", List
                            .of("io.micronaut.context.annotation.Value")), true, false), null)
                },
                new DefaultAnnotationMetadata(Map.of("jakarta.annotation.Nonnull", Map
                    .of(), "jakarta.inject.Inject", Map.of()), Map
                    .of(), Map.of(), Map.of("jakarta.annotation.Nonnull",
                    Map.of(), "jakarta.inject.Inject", Map.of()),
                    Map.of(), false, false));
            $TYPE_ARGUMENTS = Map.of("io.calrovo.cdk.command.SourceConfigurationFactory", new Argument[] {
                Argument.of(MongoDbSourceConfigurationSpecification.class, "I"),
                Argument.of(MongoDbSourceConfiguration.class, "O")
            },
                "io.calrovo.integrations.source.mongodb.config.MongoDbSourceConfigurationFactory", new Argument[0]);
        } catch (Throwable e) {
            failure = e;
            $TYPE_ARGUMENTS = null;
        }
        $CONSTRUCTOR = constructor;
        $FAILURE = failure;
    }

    @Override
    public BeanDefinition load() {
        return new $MongoDbSourceConfigurationFactory$Definition();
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
        String dataChannelMedium = (String) this.getPropertyPlaceholderValueForConstructorArgument(resolutionContext, context, 0,
            "${calrovo.connector.data-channel.medium}");
        List socketPaths = (List) this.getPropertyPlaceholderValueForConstructorArgument(resolutionContext, context, 1,
            "${calrovo.connector.data-channel.socket-paths}");
        long checkpointTargetIntervalMs = ((Number) this.getPropertyPlaceholderValueForConstructorArgument(resolutionContext, context, 2,
            "${calrovo.connector.extract.mongodb.checkpoint-target-interval-ms:0}")).longValue();
        return new MongoDbSourceConfigurationFactory(dataChannelMedium, socketPaths, checkpointTargetIntervalMs);
    }

    protected $MongoDbSourceConfigurationFactory$Definition(Class beanType,
            AbstractInitializableBeanDefinition.MethodOrFieldReference constructor) {
        super(beanType, constructor, $ANNOTATION_METADATA, null, null, null, null, $TYPE_ARGUMENTS, $INFO,
            new Condition[0], new Condition[0], $FAILURE);
    }

    public $MongoDbSourceConfigurationFactory$Definition() {
        this(MongoDbSourceConfigurationFactory.class, $CONSTRUCTOR);
    }
}
