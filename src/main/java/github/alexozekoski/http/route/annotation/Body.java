package github.alexozekoski.http.route.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation used to insert the body of the request into a parameter in the route.
 * <p>
 * Example:
 * <pre>{@code
 * public void test(@Body HashMap data) {
 *     // ...
 * }
 * }</pre>
 * </p>
 *
 * @see java.lang.annotation.Annotation
 * @see java.lang.annotation.ElementType#PARAMETER
 * @see java.lang.annotation.RetentionPolicy#RUNTIME
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER})
public @interface Body {

}
