package io.calrovo.integrations.source.mongodb.read.record;

import io.calrovo.cdk.command.InputState;
import io.calrovo.cdk.read.ConcurrencyResource;
import io.calrovo.cdk.read.ResourceAcquirer;
import io.calrovo.integrations.source.mongodb.config.MongoDbSourceConfiguration;
import io.micronaut.context.AbstractInitializableBeanDefinitionAndReference;
import io.micronaut.context.BeanContext;
import io.micronaut.context.BeanResolutionContext;
import io.micronaut.context.condition.Condition;
import io.micronaut.core.annotation.AnnotationMetadata;
import io.micronaut.core.annotation.Generated;
import io.micronaut.core.type.Argument;
import io.micronaut.inject.BeanDefinition;
import io.micronaut.inject.DisposableBeanDefinition;
import io.micronaut.inject.annotation.DefaultAnnotationMetadata;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * $MongoDbSharedState$Definition - BeanDefinitionReference for MongoDbSharedState
 */
@Generated(
    service = "io.micronaut.inject.BeanDefinitionReference"
)
public class $MongoDbSharedState$Definition extends AbstractInitializableBeanDefinitionAndReference implements DisposableBeanDefinition {
  public static final AnnotationMetadata $ANNOTATION_METADATA = new DefaultAnnotationMetadata(
    // Annotation of type jakarta.inject.Singleton
    Map.of("jakarta.inject.Singleton", Map.of()),
    Map.of("jakarta.inject.Scope", Map.of()),
    Map.of("jakarta.inject.Scope", Map.of()),
    Map.of("jakarta.inject.Singleton", Map.of()),
    Map.of("jakarta.inject.Scope", List.of("jakarta.inject.Singleton")),
    false, false
  );

  private static Throwable $FAILURE;

  private static MethodOrFieldReference $CONSTRUCTOR;

  private static MethodReference[] $INJECTION_METHODS;

  private static final PrecalculatedInfo $INFO = new PrecalculatedInfo(
    Optional.of("jakarta.inject.Singleton"), 
    false, 
    false, 
    true, 
    false, 
    false, 
    false, 
    false, 
    false
  );

  static {
    try {
      $CONSTRUCTOR = new MethodReference(
    MongoDbSharedState.class, "<init>", new Argument[]{Argument.of(MongoDbSourceConfiguration.class,"configuration", new DefaultAnnotationMetadata(
  // Annotation of type jakarta.annotation.Nonnull
  Map.of("jakarta.annotation.Nonnull", Map.of()),
  Map.of(),
  Map.of(),
  Map.of("jakarta.annotation.Nonnull", Map.of()),
  Map.of(),
  false, false
  )
  , null),Argument.of(ConcurrencyResource.class,"concurrencyResource", new DefaultAnnotationMetadata(
  // Annotation of type jakarta.annotation.Nonnull
  Map.of("jakarta.annotation.Nonnull", Map.of()),
  Map.of(),
  Map.of(),
  Map.of("jakarta.annotation.Nonnull", Map.of()),
  Map.of(),
  false, false
  )
  , null),Argument.of(ResourceAcquirer.class,"resourceAcquirer", new DefaultAnnotationMetadata(
  // Annotation of type jakarta.annotation.Nonnull
  Map.of("jakarta.annotation.Nonnull", Map.of()),
  Map.of(),
  Map.of(),
  Map.of("jakarta.annotation.Nonnull", Map.of()),
  Map.of(),
  false, false
  )
  , null),Argument.of(InputState.class,"inputState", new DefaultAnnotationMetadata(
  // Annotation of type jakarta.annotation.Nonnull
  Map.of("jakarta.annotation.Nonnull", Map.of()),
  Map.of(),
  Map.of(),
  Map.of("jakarta.annotation.Nonnull", Map.of()),
  Map.of(),
  false, false
  )
  , null),Argument.of(Integer.TYPE,"snapshotBatchSizeHook", new DefaultAnnotationMetadata(
  // Annotations of type io.micronaut.context.annotation.Value and jakarta.annotation.Nonnull
  Map.of("io.micronaut.context.annotation.Value", Map.of("value", "${calrovo.connector.extract.mongodb.snapshot-batch-size:0}"),
  "jakarta.annotation.Nonnull", Map.of()),
  Map.of("jakarta.inject.Qualifier", Map.of()),
  Map.of("jakarta.inject.Qualifier", Map.of()),
  Map.of("io.micronaut.context.annotation.Value", Map.of("value", "${calrovo.connector.extract.mongodb.snapshot-batch-size:0}"),
  "jakarta.annotation.Nonnull", Map.of()),
  Map.of("jakarta.inject.Qualifier", List.of("io.micronaut.context.annotation.Value")),
  true, false
  )
  , null)}, new DefaultAnnotationMetadata(
  // Annotation of type jakarta.annotation.Nonnull
  Map.of("jakarta.annotation.Nonnull", Map.of()),
  Map.of(),
  Map.of(),
  Map.of("jakarta.annotation.Nonnull", Map.of()),
  Map.of(),
  false, false
  )
  );
      $INJECTION_METHODS = new MethodReference[]{new MethodReference(

    MongoDbSharedState.class, 
     "close", null, new DefaultAnnotationMetadata(
      // Annotation of type jakarta.annotation.Nonnull
      Map.of("jakarta.annotation.Nonnull", Map.of(),
      // Annotation of type jakarta.annotation.PreDestroy
      "jakarta.annotation.PreDestroy", Map.of(),
      // Annotation of type jakarta.inject.Singleton
      "jakarta.inject.Singleton", Map.of()),
      Map.of("jakarta.inject.Scope", Map.of()),
      Map.of("jakarta.inject.Scope", Map.of()),
      Map.of("jakarta.annotation.Nonnull", Map.of(),
      "jakarta.annotation.PreDestroy", Map.of(),
      "jakarta.inject.Singleton", Map.of()),
      Map.of("jakarta.inject.Scope", List.of("jakarta.inject.Singleton")),
      false, false
      )
    
    , false, true)};
      $FAILURE = null;
    }
    catch(Throwable e) {
      $FAILURE = e;
      $CONSTRUCTOR = null;
      $INJECTION_METHODS = null;
    }
  }

  @Override
  public BeanDefinition load() {
    return new $MongoDbSharedState$Definition();
  }

  @Override
  public boolean isEnabled(BeanContext context) {

    return true;
  }

  @Override
  public boolean isEnabled(BeanContext context, 
  BeanResolutionContext resolutionContext) {
    return true;
  }

  @Override
  public Object instantiate(BeanResolutionContext resolutionContext, 
  BeanContext context) {
    return new MongoDbSharedState((io.calrovo.integrations.source.mongodb.config.MongoDbSourceConfiguration) super.getBeanForConstructorArgument(resolutionContext,context,0,null),(io.calrovo.cdk.read.ConcurrencyResource) super.getBeanForConstructorArgument(resolutionContext,context,1,null),(io.calrovo.cdk.read.ResourceAcquirer) super.getBeanForConstructorArgument(resolutionContext,context,2,null),(io.calrovo.cdk.command.InputState) super.getBeanForConstructorArgument(resolutionContext,context,3,null),((Number) super.getPropertyPlaceholderValueForConstructorArgument(resolutionContext,context,4,"${calrovo.connector.extract.mongodb.snapshot-batch-size:0}")).intValue());
  }

  @Override
  public Object dispose(BeanResolutionContext resolutionContext, 
  BeanContext context, 
  Object bean) {
     MongoDbSharedState beanInstance = (MongoDbSharedState) preDestroy(resolutionContext, context, bean);
    beanInstance.close();
    return beanInstance;
  }

  protected $MongoDbSharedState$Definition(Class beanType, 
  MethodOrFieldReference constructor) {
    super(beanType,constructor,$ANNOTATION_METADATA,$INJECTION_METHODS, null, null, null, null, $INFO, new Condition[0], new Condition[0], $FAILURE);
  }

  public $MongoDbSharedState$Definition() {
    this(MongoDbSharedState.class, $CONSTRUCTOR);
  }
}
