package io.calrovo.integrations.source.mongodb.read.partition;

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
 * $MongoDbPartitionsCreatorFactorySupplier$Definition - BeanDefinitionReference for MongoDbPartitionsCreatorFactorySupplier
 */
@Generated(
    service = "io.micronaut.inject.BeanDefinitionReference"
)
public class $MongoDbPartitionsCreatorFactorySupplier$Definition extends AbstractInitializableBeanDefinitionAndReference {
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

  private static Map $TYPE_ARGUMENTS;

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
    MongoDbPartitionsCreatorFactorySupplier.class, "<init>", new Argument[]{Argument.of(MongoDbPartitionsCreatorFactory.class,"factory", new DefaultAnnotationMetadata(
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
  $TYPE_ARGUMENTS = Map.of("io.calrovo.cdk.read.PartitionsCreatorFactorySupplier",new Argument[]{Argument.of(MongoDbPartitionsCreatorFactory.class,"T")},"io.calrovo.integrations.source.mongodb.read.partition.MongoDbPartitionsCreatorFactorySupplier",new Argument[]{},"java.util.function.Supplier",new Argument[]{Argument.of(MongoDbPartitionsCreatorFactory.class,"T")});
      $FAILURE = null;
    }
    catch(Throwable e) {
      $FAILURE = e;
      $CONSTRUCTOR = null;
      $TYPE_ARGUMENTS = null;
    }
  }

  @Override
  public BeanDefinition load() {
    return new $MongoDbPartitionsCreatorFactorySupplier$Definition();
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
    return new MongoDbPartitionsCreatorFactorySupplier((io.calrovo.integrations.source.mongodb.read.partition.MongoDbPartitionsCreatorFactory) super.getBeanForConstructorArgument(resolutionContext,context,0,null));
  }

  protected $MongoDbPartitionsCreatorFactorySupplier$Definition(Class beanType, 
  MethodOrFieldReference constructor) {
    super(beanType,constructor,$ANNOTATION_METADATA,null, null, null, null, $TYPE_ARGUMENTS, $INFO, new Condition[0], new Condition[0], $FAILURE);
  }

  public $MongoDbPartitionsCreatorFactorySupplier$Definition() {
    this(MongoDbPartitionsCreatorFactorySupplier.class, $CONSTRUCTOR);
  }
}
