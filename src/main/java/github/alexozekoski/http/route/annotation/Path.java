package github.alexozekoski.http.route.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation for inserting the expressions of the route path into the method parameters.
 * <p>
 * Example, for a route with the path "/route/:param1/stop":
 * <pre>
 * <code>
 * public void test(@Path("param1") String param1) {
 *      // "http://localhost/route/abdd/stop" gives param1 = "abdd"
 * }
 * </code>
 * </pre>
 * </p>
 *
 * @see java.lang.annotation.Annotation
 * @see java.lang.annotation.ElementType#PARAMETER
 * @see java.lang.annotation.RetentionPolicy#RUNTIME
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface Path {
    
    /**
     * The name that will be used in the path of the route.
     *
     * @return The name of the path.
     */
    public String value();
}
