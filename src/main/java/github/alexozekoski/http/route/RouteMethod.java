/*
 * Marks a public controller method as a route: RouteGroup reads value as its path segment and
 * method as its HTTP verb, GET by default.
 */
package github.alexozekoski.http.route;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface RouteMethod {    
    public String value() default "";
    public String method() default "GET";
    public boolean closeOnExit() default true;
    public String[] permissions() default {};
}
