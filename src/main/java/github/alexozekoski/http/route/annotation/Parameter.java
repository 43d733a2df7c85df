package github.alexozekoski.http.route.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation that will include the parameter in the method's arguments.
 * <p>
 * Example, for "http://localhost?param1=abc":
 * <pre>
 * <code>@Parameter("param1")</code>
 * String param1
 * </pre>
 * </p>
 *
 * @see Retention
 * @see Target
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER})
public @interface Parameter {

    /**
     * Name of the parameter on the URL.
     *
     * @return The name of the parameter on the URL.
     */
    public String value() default "";
}
