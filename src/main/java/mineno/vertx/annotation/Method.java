package mineno.vertx.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * A HTTP method.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Method {
  /**
   * GET, POST, PUT, DELETE or OPTIONS.
   */
  public String value() default "";
}
