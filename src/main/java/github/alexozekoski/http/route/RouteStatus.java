/*
 * Marks a method on a RouteGroup subclass that executeStatus runs when the status passed to it
 * equals value.
 */
package github.alexozekoski.http.route;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface RouteStatus {
    public int value();
}
