package oracle.apmaas.agent.instrumentation.metrics;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the type of an internal metric; type and subtype go into its MBean name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface InternalInstrumentationMetricObject {
	String type() default "";

	String subtype() default "";
}
