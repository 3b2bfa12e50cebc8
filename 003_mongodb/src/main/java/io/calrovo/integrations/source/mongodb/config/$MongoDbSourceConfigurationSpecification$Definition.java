package io.calrovo.integrations.source.mongodb.config;

import com.fasterxml.jackson.annotation.JacksonAnnotation;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.kjetland.jackson.jsonSchema.annotations.JsonSchemaInject;
import com.kjetland.jackson.jsonSchema.annotations.JsonSchemaTitle;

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

import java.util.List;
import java.util.Map;
import java.util.Optional;

import kotlin.reflect.KClass;

@Generated(
        service="io.micronaut.inject.BeanDefinitionReference"
)
public class $MongoDbSourceConfigurationSpecification$Definition extends AbstractInitializableBeanDefinitionAndReference {
    public  static final AnnotationMetadata $ANNOTATION_METADATA;

    private static Throwable $FAILURE;

    private static AbstractInitializableBeanDefinition.MethodOrFieldReference $CONSTRUCTOR;

    private static final AbstractInitializableBeanDefinition.PrecalculatedInfo $INFO;

    static {
        $ANNOTATION_METADATA = new DefaultAnnotationMetadata(Map.of("com.fasterxml.jackson.annotation.JsonPropertyOrder", Map.of("value", new String[]{ "database_config", "discover_sample_size", "discover_timeout_seconds", "invalid_cdc_cursor_position_behavior", "initial_load_timeout_hours" }), "com.kjetland.jackson.jsonSchema.annotations.JsonSchemaInject", Map.of("json", "{\"groups\":[{\"id\":\"connection\"},{\"id\":\"advanced\",\"title\":\"Advanced\"}]}"), "com.kjetland.jackson.jsonSchema.annotations.JsonSchemaTitle", Map.of("value", "MongoDb Source Spec"), "jakarta.inject.Singleton", Map.of()), Map.of("com.fasterxml.jackson.annotation.JacksonAnnotation", Map.of(), "jakarta.inject.Scope", Map.of()), Map.of("com.fasterxml.jackson.annotation.JacksonAnnotation", Map.of(), "jakarta.inject.Scope", Map.of()), Map.of("com.fasterxml.jackson.annotation.JsonPropertyOrder", Map.of("value", new String[]{ "database_config", "discover_sample_size", "discover_timeout_seconds", "invalid_cdc_cursor_position_behavior", "initial_load_timeout_hours" }), "com.kjetland.jackson.jsonSchema.annotations.JsonSchemaInject", Map.of("json", "{\"groups\":[{\"id\":\"connection\"},{\"id\":\"advanced\",\"title\":\"Advanced\"}]}"), "com.kjetland.jackson.jsonSchema.annotations.JsonSchemaTitle", Map.of("value", "MongoDb Source Spec"), "jakarta.inject.Singleton", Map.of()), Map.of("com.fasterxml.jackson.annotation.JacksonAnnotation", List.of("com.fasterxml.jackson.annotation.JsonPropertyOrder"), "jakarta.inject.Scope", List.of("jakarta.inject.Singleton")), false, false);
        $INFO = new AbstractInitializableBeanDefinition.PrecalculatedInfo(Optional.of("jakarta.inject.Singleton"), false, false, true, false, false, false, false, false);
        try {
            $CONSTRUCTOR = new AbstractInitializableBeanDefinition.MethodReference(MongoDbSourceConfigurationSpecification.class, "<init>", null, new DefaultAnnotationMetadata(Map.of("jakarta.annotation.Nonnull", Map.of()), Map.of(), Map.of(), Map.of("jakarta.annotation.Nonnull", Map.of()), Map.of(), false, false));
        } catch (Throwable e) {
            $FAILURE = e;
        }
        DefaultAnnotationMetadata.registerAnnotationType($MongoDbSourceConfigurationSpecification$Definition.$loadJsonSchemaTitleClassValue());
        DefaultAnnotationMetadata.registerAnnotationDefaults($MongoDbSourceConfigurationSpecification$Definition.$loadJsonSchemaInjectClassValue(), Map.of("bools", new Object[0], "ints", new Object[0], "javaxValidationGroups", new KClass[0], "json", "{}", "jsonSupplier", $MongoDbSourceConfigurationSpecification$Definition.$loadJsonSchemaInjectNoneClassValue(), "merge", Boolean.valueOf(true), "strings", new Object[0]));
        DefaultAnnotationMetadata.registerAnnotationDefaults($MongoDbSourceConfigurationSpecification$Definition.$loadJsonPropertyOrderClassValue(), Map.of("alphabetic", Boolean.valueOf(false), "value", new String[0]));
        DefaultAnnotationMetadata.registerAnnotationType($MongoDbSourceConfigurationSpecification$Definition.$loadJacksonAnnotationClassValue());
    }

    @Override
    public BeanDefinition load() {
        return new $MongoDbSourceConfigurationSpecification$Definition();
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
        MongoDbSourceConfigurationSpecification $instance = new MongoDbSourceConfigurationSpecification();
        return $instance;
    }

    protected $MongoDbSourceConfigurationSpecification$Definition(Class beanType, AbstractInitializableBeanDefinition.MethodOrFieldReference constructor) {
        super(beanType, constructor, $ANNOTATION_METADATA, null, null, null, null, null, $INFO, new Condition[0], new Condition[0], $FAILURE);
    }

    public $MongoDbSourceConfigurationSpecification$Definition() {
        this(MongoDbSourceConfigurationSpecification.class, $CONSTRUCTOR);
    }

    private static final AnnotationClassValue $loadJsonSchemaTitleClassValue() {
        try {
            return new AnnotationClassValue<>(JsonSchemaTitle.class);
        } catch (Throwable e) {
            return new AnnotationClassValue<>("com.kjetland.jackson.jsonSchema.annotations.JsonSchemaTitle");
        }
    }

    private static final AnnotationClassValue $loadJsonSchemaInjectClassValue() {
        try {
            return new AnnotationClassValue<>(JsonSchemaInject.class);
        } catch (Throwable e) {
            return new AnnotationClassValue<>("com.kjetland.jackson.jsonSchema.annotations.JsonSchemaInject");
        }
    }

    private static final AnnotationClassValue $loadJsonSchemaInjectNoneClassValue() {
        try {
            return new AnnotationClassValue<>(JsonSchemaInject.None.class);
        } catch (Throwable e) {
            return new AnnotationClassValue<>("com.kjetland.jackson.jsonSchema.annotations.JsonSchemaInject$None");
        }
    }

    private static final AnnotationClassValue $loadJsonPropertyOrderClassValue() {
        try {
            return new AnnotationClassValue<>(JsonPropertyOrder.class);
        } catch (Throwable e) {
            return new AnnotationClassValue<>("com.fasterxml.jackson.annotation.JsonPropertyOrder");
        }
    }

    private static final AnnotationClassValue $loadJacksonAnnotationClassValue() {
        try {
            return new AnnotationClassValue<>(JacksonAnnotation.class);
        } catch (Throwable e) {
            return new AnnotationClassValue<>("com.fasterxml.jackson.annotation.JacksonAnnotation");
        }
    }
}
