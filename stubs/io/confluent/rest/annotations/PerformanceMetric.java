// Stand-in for the annotation of an outside web framework, which is not used here: it only names a
// handler's metric, and nothing in this service records it.
package io.confluent.rest.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PerformanceMetric {
  String value();
}
