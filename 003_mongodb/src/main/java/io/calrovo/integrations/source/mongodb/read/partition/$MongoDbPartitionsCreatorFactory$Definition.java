package io.calrovo.integrations.source.mongodb.read.partition;

import io.calrovo.integrations.source.mongodb.read.record.MongoDbSharedState;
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
 * $MongoDbPartitionsCreatorFactory$Definition - BeanDefinitionReference for MongoDbPartitionsCreatorFactory
 */
@Generated(
    service = "io.micronaut.inject.BeanDefinitionReference"
)
public class $MongoDbPartitionsCreatorFactory$Definition extends AbstractInitializableBeanDefinitionAndReference {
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
    MongoDbPartitionsCreatorFactory.class, "<init>", new Argument[]{Argument.of(MongoDbSharedState.class,"sharedState", new DefaultAnnotationMetadata(
  // Annotation of type jakarta.annotation.Nonnull
  Map.of("jakarta.annotation.Nonnull", Map.of()),
  Map.of(),
  Map.of(),
  Map.of("jakarta.annotation.Nonnull", Map.of()),
  Map.of(),
  false, false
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
      $FAILURE = null;
    }
    catch(Throwable e) {
      $FAILURE = e;
      $CONSTRUCTOR = null;
    }
  }

  @Override
  public BeanDefinition load() {
    return new $MongoDbPartitionsCreatorFactory$Definition();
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
    return new MongoDbPartitionsCreatorFactory((io.calrovo.integrations.source.mongodb.read.record.MongoDbSharedState) super.getBeanForConstructorArgument(resolutionContext,context,0,null));
  }

  protected $MongoDbPartitionsCreatorFactory$Definition(Class beanType, 
  MethodOrFieldReference constructor) {
    super(beanType,constructor,$ANNOTATION_METADATA,null, null, null, null, null, $INFO, new Condition[0], new Condition[0], $FAILURE);
  }

  public $MongoDbPartitionsCreatorFactory$Definition() {
    this(MongoDbPartitionsCreatorFactory.class, $CONSTRUCTOR);
  }
}
