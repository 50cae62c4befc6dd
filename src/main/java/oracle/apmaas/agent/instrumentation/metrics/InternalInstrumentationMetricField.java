package oracle.apmaas.agent.instrumentation.metrics;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field or method of an internal metric; the flags select its lifetime aggregations.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD})
public @interface InternalInstrumentationMetricField {
	String name();

	boolean aggregate() default false;
	boolean min() default false;
	boolean max() default false;
}
