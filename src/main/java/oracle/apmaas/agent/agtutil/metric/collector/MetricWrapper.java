/*
 * An envelope that pairs a metric object with its identity string, a timestamp and the metric's
 * runtime class name, so that a stored JSON report can be read back with its concrete type.
 * Serialization uses the public fields. Deserialization goes through ItemDeserializer, which
 * reloads the named class and binds the metric to it only when that class carries MetricObject;
 * otherwise it falls back to a generic Map, or to null if that fails too.
 */
package oracle.apmaas.agent.agtutil.metric.collector;

import java.io.IOException;
import java.util.Map;
import java.util.logging.Level;

import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.repackaged.org.codehaus.jackson.JsonNode;
import oracle.apmaas.repackaged.org.codehaus.jackson.JsonParser;
import oracle.apmaas.repackaged.org.codehaus.jackson.JsonProcessingException;
import oracle.apmaas.repackaged.org.codehaus.jackson.map.DeserializationContext;
import oracle.apmaas.repackaged.org.codehaus.jackson.map.JsonDeserializer;
import oracle.apmaas.repackaged.org.codehaus.jackson.map.ObjectMapper;
import oracle.apmaas.repackaged.org.codehaus.jackson.map.annotate.JsonDeserialize;

@JsonDeserialize(using = MetricWrapper.ItemDeserializer.class)
public class MetricWrapper {

	public String identity;
	public long timestamp;
	public String className;
	public Object metric;
	
	public MetricWrapper() {
	}
	
	/**
	 * Leaves the timestamp at 0.
	 */
	public MetricWrapper(String identity, Object metric) {
		this(identity, 0, metric);
	}
	
	public MetricWrapper(String identity, long timestamp, Object metric) {
		this.identity = identity;
		this.timestamp = timestamp;
		// A null metric has no class, so className is null.
		this.className = (metric == null ? null : metric.getClass().getName());
		this.metric = metric;
	}
	
	public static class ItemDeserializer extends JsonDeserializer<MetricWrapper> {
		public MetricWrapper deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
			JsonNode node = jp.getCodec().readTree(jp);
			
			// The identity, className and timestamp fields must all be present: JsonNode.get
			// returns null for a missing key, and the chained call then throws out of deserialize.
			String identity = node.get("identity").getTextValue();
			String className = node.get("className").getTextValue();
			long timestamp = node.get("timestamp").getLongValue();
			JsonNode metricNode = node.get("metric");
			
			ObjectMapper json = new ObjectMapper();
			Object metricObject = null;
			
			try {
				// Loads without initializing the class, using this class's loader. The annotation
				// check limits typed binding to metric classes; any failure, such as an unknown
				// class or a binding error, leaves metricObject null.
				Class metricClass = Class.forName(className, false, MetricWrapper.class.getClassLoader());
				if (metricClass.isAnnotationPresent(MetricObject.class)) {
					metricObject = json.readValue(metricNode, metricClass);
				}
			} catch (Exception ignore) {
			}
			
			if(metricObject == null) {
				try {
					// The fallback fails too when the metric node is not a JSON object, and the
					// metric then stays null.
					metricObject = json.readValue(metricNode, Map.class);
				} catch (Exception ignore) {
				}
			}
			
			if(metricObject == null) {
				Trace.getLogger(Trace.FunctionalArea.VITAL_SIGN).log(Level.FINEST, "Failed to parse metric from json [identity=" + identity + "][className=" + className + "]");
			}
			
			// The constructor derives className from the parsed object's runtime class, which is
			// why the value is reassigned right after.
			MetricWrapper wrapper = new MetricWrapper(identity, timestamp, metricObject);
			// The stored class name stays, also where the metric fell back to a Map or null.
			wrapper.className = className;
			return wrapper;
		}
	}

}
