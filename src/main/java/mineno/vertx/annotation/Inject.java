package mineno.vertx.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a value to be injected.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Inject {
  
}
