/*
 * Wraps a metric object as a StandardMBean or MXBean and adds read-only attributes to it.
 * lastModifiedTime and its delta are stamped on each setAttribute or setImplementation. Each
 * public field annotated with MetricField or InternalInstrumentationMetricField also gets lifetime
 * aggregate, min and max attributes. initialize builds the lifetime map from the annotations,
 * compute reads the current field values and folds them in, and resetLifetime clears the results.
 * cacheMBeanInfo advertises the extra attributes, and getAttribute serves them while passing any
 * other name to the wrapped object.
 */
package oracle.apmaas.agent.agtutil.metric.collector;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.Attribute;
import javax.management.AttributeNotFoundException;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MXBean;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.StandardMBean;

import oracle.apmaas.agent.instrumentation.metrics.InternalInstrumentationMetricField;

public class DynamicMetricMBean extends StandardMBean {
    private static final String KEY_lastModifiedTime = "lastModifiedTime";
    private static final String KEY_lastModifiedTimeDelta = "lastModifiedTimeDelta";

    private static final String KEY_lifetimeMin = "_LifetimeMin";
    private static final String KEY_lifetimeMax = "_LifetimeMax";
    private static final String KEY_lifetimeAgg = "_LifetimeAgg";

    final String identity;
    final ObjectName objectName;
    final boolean isMXBean;
    /**
     * Keys are the annotation name plus a suffix. One LifetimeValue can sit under up to three keys
     * (Agg, Min, Max), and all of them share its state.
     */
    private final ConcurrentMap<String, LifetimeValue> lifetimeMap = new ConcurrentHashMap<String, LifetimeValue>();
    long lastModifiedTimeDelta;
    long lastModifiedTime;

    public DynamicMetricMBean(String identity, ObjectName objectName, Object metric) {
        // MXBean mode is detected from the metric's class, so a null metric throws here.
        this(identity, objectName, metric, isMXBean(null, metric.getClass()));
    }

    public DynamicMetricMBean(String identity, ObjectName objectName, Object metric, boolean isMXBean) {
        super(metric, null, isMXBean);
        this.identity = identity;
        this.objectName = objectName;
        this.isMXBean = isMXBean;
        this.initialize();
    }

    private static boolean isMXBean(String mxbeanName, Class clazz) {
        if (clazz == null)
            return false;
        mxbeanName = ((mxbeanName == null) ? clazz.getSimpleName() + "MXBean" : mxbeanName);
        Class[] interfaces = clazz.getInterfaces();
        for (Class i : interfaces) {
            MXBean mxbean = (MXBean)i.getAnnotation(MXBean.class);
            if (mxbean != null) {
                return mxbean.value();
            }
            else if (i.getSimpleName().equals(mxbeanName)) {
                return true;
            }
            else if (isMXBean(mxbeanName, i)) {
                return true;
            }
        }
        return false;
    }

    private void initialize() {
        // Starting at the creation time means the first modification reports a delta measured from
        // construction.
        lastModifiedTime = System.currentTimeMillis();
        Object object = this.getImplementation();
        // getFields returns only public fields, inherited ones included, so non-public annotated
        // fields are ignored.
        for (Field f : object.getClass().getFields()) {
            MetricField mf = f.getAnnotation(MetricField.class);
            // MetricField is checked first, so a field carrying both annotations uses only
            // MetricField's flags.
            if (mf != null) {
                LifetimeValue lifetime = new LifetimeValue(f, mf);
                if (lifetime.isAggregate)
                    lifetimeMap.putIfAbsent(mf.name() + KEY_lifetimeAgg, lifetime);
                if (lifetime.isMin)
                    lifetimeMap.putIfAbsent(mf.name() + KEY_lifetimeMin, lifetime);
                if (lifetime.isMax)
                    lifetimeMap.putIfAbsent(mf.name() + KEY_lifetimeMax, lifetime);
            }
            else {
                InternalInstrumentationMetricField iimf = f.getAnnotation(InternalInstrumentationMetricField.class);
                if (iimf != null) {
                    LifetimeValue lifetime = new LifetimeValue(f, iimf);
                    if (lifetime.isAggregate)
                        lifetimeMap.putIfAbsent(iimf.name() + KEY_lifetimeAgg, lifetime);
                    if (lifetime.isMin)
                        lifetimeMap.putIfAbsent(iimf.name() + KEY_lifetimeMin, lifetime);
                    if (lifetime.isMax)
                        lifetimeMap.putIfAbsent(iimf.name() + KEY_lifetimeMax, lifetime);
                }
            }
        }
    }

    public void compute() {
        // Copying into a HashSet, which works by identity because LifetimeValue keeps Object
        // equality, visits each LifetimeValue once. Without it, a field with both Agg and Min keys
        // would be added twice.
        for (LifetimeValue lifetime : new HashSet<LifetimeValue>(lifetimeMap.values())) {
            try {
                // Any field that is not a Number, or is null, throws here; the catch below skips
                // it and the other fields go on.
                Number num = (Number)lifetime.field.get(getImplementation());
                // Example: field values 5 and then 3 over two compute calls give aggregate 8, min
                // 3 and max 5.
                if (lifetime.isAggregate) {
                    if (lifetime.aggregate == null)
                        lifetime.aggregate = new AtomicLong(num.longValue());
                    else
                        lifetime.aggregate.addAndGet(num.longValue());
                }

                if (lifetime.isMin) {
                    if (lifetime.min == null)
                        lifetime.min = new AtomicLong(num.longValue());
                    else if (lifetime.min.longValue() > num.longValue())
                        lifetime.min.set(num.longValue());
                }

                if (lifetime.isMax) {
                    if (lifetime.max == null)
                        lifetime.max = new AtomicLong(num.longValue());
                    else if (lifetime.max.longValue() < num.longValue())
                        lifetime.max.set(num.longValue());
                }
            }
            catch (Exception exc) {
                // skip fields that cannot be read as a number
            }
        }
    }

    /**
     * Setting the accumulators back to null makes the next compute seed them from fresh values, as
     * on the first run.
     */
    public void resetLifetime() {
        for (LifetimeValue ltValue : lifetimeMap.values()) {
            ltValue.aggregate = null;
            ltValue.min = null;
            ltValue.max = null;
        }
    }
    
    public String getIdentity() {
        return identity;
    }

    public ObjectName getObjectName() {
        return objectName;
    }

    public boolean isMXBean() {
        return isMXBean;
    }

    private void setLastModifiedTime() {
        long currentTime = System.currentTimeMillis();
        // The delta is the time since the previous modification. It is 0 only when no time had
        // been recorded.
        lastModifiedTimeDelta = (lastModifiedTime == 0 ? 0 : (currentTime - lastModifiedTime));
        lastModifiedTime = currentTime;
    }

    public long getLastModifiedTime() {
        return lastModifiedTime;
    }

    public long getLastModifiedTimeDelta() {
        return lastModifiedTimeDelta;
    }

    @Override
    public Object getAttribute(String attribute) throws AttributeNotFoundException,
            MBeanException, ReflectionException {
        // The times come back as boxed Longs, matching the long type advertised in cacheMBeanInfo.
        if(attribute.equals(KEY_lastModifiedTime))
            return lastModifiedTime;
        if(attribute.equals(KEY_lastModifiedTimeDelta))
            return lastModifiedTimeDelta;

        // A name with a lifetime suffix but no map entry falls through to the final else and is
        // looked up on the wrapped object.
        if ((attribute.endsWith(KEY_lifetimeAgg)) && (lifetimeMap.containsKey(attribute))) {
            AtomicLong value = lifetimeMap.get(attribute).aggregate;
            if (value != null)
                return value.longValue();
        }
        else if ((attribute.endsWith(KEY_lifetimeMin)) && (lifetimeMap.containsKey(attribute))) {
            AtomicLong value = lifetimeMap.get(attribute).min;
            if (value != null)
                return value.longValue();
        }
        else if ((attribute.endsWith(KEY_lifetimeMax)) && (lifetimeMap.containsKey(attribute))) {
            AtomicLong value = lifetimeMap.get(attribute).max;
            if (value != null)
                return value.longValue();
        }
        else
            return super.getAttribute(attribute);
        // Reached only for a known lifetime attribute that has no value yet, either before the
        // first compute or after resetLifetime.
        return null;
    }


    @Override
    public void setAttribute(Attribute attribute) throws AttributeNotFoundException, InvalidAttributeValueException,
            MBeanException, ReflectionException {
        // The time is stamped before delegating, so it changes even if the super call throws.
        setLastModifiedTime();
        super.setAttribute(attribute);
    }

    @Override
    public void setImplementation(Object implementation) throws NotCompliantMBeanException {
        setLastModifiedTime();
        super.setImplementation(implementation);
    }

    @Override
    protected void cacheMBeanInfo(MBeanInfo info) {
        // If the wrapped interface already has a lastModifiedTime attribute, nothing is added, and
        // that includes the lifetime attributes.
        boolean hasLastModifiedTimeAttribute = false;
        MBeanAttributeInfo[] orgAtts = info.getAttributes();
        for(MBeanAttributeInfo att : orgAtts){
            if(att.getName().equals(KEY_lastModifiedTime))
                hasLastModifiedTimeAttribute = true;
        }
        if(!hasLastModifiedTimeAttribute){
            List<MBeanAttributeInfo> attList = new ArrayList<MBeanAttributeInfo>();
            attList.addAll(Arrays.asList(orgAtts));
            // The times are declared as primitive long. The lifetime attributes below use Long
            // because they can be null.
            attList.add(new MBeanAttributeInfo(KEY_lastModifiedTime, long.class.getName(), null, true, false, false));
            attList.add(new MBeanAttributeInfo(KEY_lastModifiedTimeDelta, long.class.getName(), null, true, false, false));
            for (String name : lifetimeMap.keySet()) {
                attList.add(new MBeanAttributeInfo(name, Long.class.getName(), null, true, false, false));
            }
            // The info is rebuilt with the longer attribute list; the class name, description,
            // constructors, operations, notifications and descriptor are kept.
            info = new MBeanInfo(info.getClassName(),
                                              info.getDescription(),
                                              attList.toArray(new MBeanAttributeInfo[attList.size()]),
                                              info.getConstructors(),
                                              info.getOperations(),
                                              info.getNotifications(),
                                              info.getDescriptor());
        }
        super.cacheMBeanInfo(info);
    }

    /**
     * Holds the accumulators for one annotated field. The flags come from the annotation, and a
     * null accumulator means no sample has been folded in yet.
     */
    private class LifetimeValue {
        final boolean isAggregate;
        final boolean isMin;
        final boolean isMax;

        final Field field;
        AtomicLong aggregate;
        AtomicLong min;
        AtomicLong max;
 
        private LifetimeValue(Field field, boolean isAggregate, boolean isMin, boolean isMax) {
            this.field = field;
            this.aggregate = null;
            this.min = null;
            this.max = null;

            this.isAggregate = isAggregate;
            this.isMin = isMin;
            this.isMax = isMax;
        }
 
        private LifetimeValue(Field field, InternalInstrumentationMetricField mfAnno) {
            this(field, mfAnno.aggregate(), mfAnno.min(), mfAnno.max());
        }

        private LifetimeValue(Field field, MetricField mfAnno) {
            this(field, mfAnno.aggregate(), mfAnno.min(), mfAnno.max());
        }

        public void reset() {
            this.aggregate = null;
            this.min = null;
            this.max = null;
        }
    }
}
