package io.confluent.kafkarest.extension;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public final class ResourceAccesslistFeature {

  private ResourceAccesslistFeature() {}

  /**
   * Names a resource class or method, so that access to it can be allowed or denied by name.
   */
  @Retention(RetentionPolicy.RUNTIME)
  @Target({ElementType.TYPE, ElementType.METHOD})
  public @interface ResourceName {
    String value();
  }
}
