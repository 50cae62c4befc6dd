package oracle.apmaas.agent.agtutil.metric.collector;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the method or field to be processed as a metric.
 * <p>
 * The name and description identify the value; the boolean flags
 * (aggregate, min, max, rate, avg) select how it is aggregated.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD})
public @interface MetricField {
	// Required. Every other member defaults to empty or false, so only flags set to true select an
	// aggregation.
	String name();
	String description() default "";

	boolean aggregate() default false;
	boolean min() default false;
	boolean max() default false;
	boolean rate() default false;
	boolean avg() default false;
}
