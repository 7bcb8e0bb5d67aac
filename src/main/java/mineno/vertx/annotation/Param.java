package mineno.vertx.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * A parameter for the path, the query in URI or the one in request body.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Param {
  
  /**
   * Name of the path, query or body parameter to bind; it has no default.
   */
  public String value();
  
}
