/*
 * Gives a controller type a path prefix, which RouteGroup joins in front of each method's
 * @RouteMethod value; also allowed on parameters.
 */
package github.alexozekoski.http.route;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(value = {ElementType.TYPE, ElementType.PARAMETER} )
public @interface RoutePath {
    public String value() default "";
    public String[] permissions() default {};
}
