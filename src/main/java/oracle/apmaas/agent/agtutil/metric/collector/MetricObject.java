/*
 * A runtime-retained marker for metric classes: MetricWrapper's deserializer binds JSON to a class
 * only when this annotation is present on it.
 */
package oracle.apmaas.agent.agtutil.metric.collector;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface MetricObject {

	String name() default "";

	String type() default "";

	String subtype() default "";

	String description() default "";
}
