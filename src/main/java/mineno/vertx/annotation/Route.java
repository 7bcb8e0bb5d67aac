package mineno.vertx.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * To set a route.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Route {
  /**
   * A HTTP method and path.
   * 
   * @return GET /path, POST /path or GET *.png
   */
  public String[] value();

  /**
   * A path.
   */
  public String path() default "";

  /**
   * A HTTP method.
   * 
   * @return GET, POST, PUT, DELETE, OPTIONS
   */
  public String method() default "";
}
