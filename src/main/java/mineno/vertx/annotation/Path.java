package mineno.vertx.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * A path for a route.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Path {
  /**
   * Left empty when used bare on a handler parameter, as the html handlers do.
   */
  public String value() default "";
}
