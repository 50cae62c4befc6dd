/*
 * Registers metric objects as DynamicMetricMBean wrappers on MBeanHelper's server and keeps a map
 * from caller identity to wrapper. Object names are built from a MetricObject annotation, or
 * failing that an InternalInstrumentationMetricObject annotation, on the object or on a listener's
 * metric type. Later calls look wrappers up by identity to list them, unregister them, or swap in
 * a new implementation and recompute.
 */
package oracle.apmaas.agent.agtutil.metric.collector;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import oracle.apmaas.agent.instrumentation.metrics.InternalInstrumentationMetricObject;

public class MBeanManager {

    /**
     * Taken from MBeanHelper when this class loads, so MBeanHelper's server choice is settled
     * first.
     */
    static final MBeanServer mbeanServer = MBeanHelper.getPlatformMBeanServer();
    /**
     * Identity-keyed view of the MBeans registered here; an entry exists only if this class
     * registered the MBean.
     */
    static final ConcurrentMap<String, DynamicMetricMBean> registered = new ConcurrentHashMap<String, DynamicMetricMBean>();


    public static void registerMBean(String identity, MetricListener listener) throws Exception {
        ObjectName objectName = buildObjectName(identity, listener);
        // The metric type must have an accessible no-argument constructor; instantiation failures
        // propagate to the caller.
        Object metricObject = listener.getMetricType().newInstance();

        registerMBean(identity, objectName, metricObject);
    }

    public static void registerMBean(String identity, Object metricObject) throws Exception {
        ObjectName objectName = buildObjectName(identity, metricObject);

        registerMBean(identity, objectName, metricObject);
    }

    public static void registerMBean(String identity, ObjectName objectName, Object metricObject) throws Exception {
        // An already registered name is left untouched and no map entry is added for this
        // identity.
        if (!mbeanServer.isRegistered(objectName)) {
            DynamicMetricMBean metricMBean = new DynamicMetricMBean(identity, objectName, metricObject);
            mbeanServer.registerMBean(metricMBean, objectName);

            // putIfAbsent keeps an earlier entry for the same identity; a newly registered MBean
            // under another name is then reachable only through the server.
            registered.putIfAbsent(identity, metricMBean);
        }
    }

    public static void unregisterMBean(String identity) {
        try {
            DynamicMetricMBean toBeRemoved = registered.get(identity);

            if (toBeRemoved != null) {
                ObjectName objectName = toBeRemoved.getObjectName();

                if (mbeanServer.isRegistered(objectName)) {
                    mbeanServer.unregisterMBean(objectName);
                }

                // Reached only if unregistering did not throw; the entry is dropped even when the
                // server no longer held the name.
                registered.remove(identity);
            }
        } catch (Exception e) {
            // ignored
        }
    }

    private static ObjectName buildObjectName(String name, Object o) throws Exception {

        MetricObject mo = o.getClass().getAnnotation(MetricObject.class);
        if (mo == null && o instanceof MetricListener) {
            mo = (MetricObject) ((MetricListener)o).getMetricType().getAnnotation(MetricObject.class);
        }

        // An empty type or subtype counts as absent.
        String type = (mo == null ? null : (mo.type().length() > 0 ? mo.type() : null));
        String subtype = (mo == null ? null : (mo.subtype().length() > 0 ? mo.subtype() : null));

        // The second annotation applies only without a type; it then replaces subtype too, even if
        // the first annotation set one.
        if (type == null) {
            InternalInstrumentationMetricObject iimo = o.getClass().getAnnotation(InternalInstrumentationMetricObject.class);
            if (iimo == null && o instanceof MetricListener) {
                iimo = (InternalInstrumentationMetricObject) ((MetricListener)o).getMetricType().getAnnotation(InternalInstrumentationMetricObject.class);
            }

            type = (iimo == null ? null : (iimo.type().length() > 0 ? iimo.type() : null));
            subtype = (iimo == null ? null : (iimo.subtype().length() > 0 ? iimo.subtype() : null));
        }

        StringBuilder objectNameStr = new StringBuilder("oracle.apmaas.agent.metric:");

        if (type != null) {
            objectNameStr.append("type=").append(type).append(',');
        }
        if (subtype != null) {
            objectNameStr.append("subtype=").append(subtype).append(',');
        }
        // For type "jvm", no subtype and name "heap" this yields
        // oracle.apmaas.agent.metric:type=jvm,name=heap; a name that breaks object-name syntax
        // makes the constructor throw.
        objectNameStr.append("name=").append(name);

        return new ObjectName(objectNameStr.toString());
    }

    public static boolean isRegistered(String identity) {
        return registered.containsKey(identity);
    }

    public static List<DynamicMetricMBean> getMetricMBeans() {
        // Returns a copy, so callers can iterate while other threads register or unregister.
        return new ArrayList<DynamicMetricMBean>(registered.values());
    }

    public static DynamicMetricMBean getMetricMBean(String identity) {
        return registered.get(identity);
    }

    public static boolean updateMetricMBean(String identity, Object metric) {
        DynamicMetricMBean metricMBean = getMetricMBean(identity);

        if (metricMBean != null) {
            try {
                // Returns false if the identity is unknown or if setImplementation or compute
                // throws.
                metricMBean.setImplementation(metric);
                metricMBean.compute();
                return true;
            } catch (Exception e) {
                // fall through to report failure
            }
        }

        return false;
    }

}
