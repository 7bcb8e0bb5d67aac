package mineno.vertx.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The body of a HTTP request.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Body {
  
}
