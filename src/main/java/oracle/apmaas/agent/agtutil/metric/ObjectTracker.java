/*
 * Counts live objects per class name when the trackObjects global flag is on. track wraps an
 * object in a weak reference tied to one shared reference queue and adds that reference to a
 * per-class set. Once setInstrumentation has run, it also adds the object's deep size to a
 * per-class counter. A background thread blocks on the queue and, as the garbage collector clears
 * each reference, removes it from its set and subtracts its size. getReferenceCount,
 * getAllocatedMemory and dump read those two maps from the single instance created when the class
 * loads.
 */
package oracle.apmaas.agent.agtutil.metric;

import java.lang.instrument.Instrumentation;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import oracle.apmaas.agent.agtutil.metric.collector.MetricUtils;
import oracle.apmaas.agent.agtutil.thread.AgentRuntimeThread;
import oracle.apmaas.agent.instrumentation.GlobalDefinitions;
import oracle.apmaas.agent.instrumentation.metrics.IObjectTracker;

public class ObjectTracker implements IObjectTracker {
    /**
     * This flag is read once. Because it is declared above s_tracker, it is already set when the
     * constructor runs during static initialisation. When it is false, no queue or thread is
     * created and track does nothing.
     */
    private static boolean s_trackReferences = GlobalDefinitions.getBoolean("oracle.apmaas.agent.status.trackObjects", false);
    private ReferenceQueue<Object> m_queue = null;

    private ConcurrentHashMap<String, AtomicLong> m_allocatedMemory = new ConcurrentHashMap<>();
    private ConcurrentHashMap<String, Set<WeakReferenceTracker>> m_objectCount = new ConcurrentHashMap<>();

    /**
     * The constructor runs here at class load, so initialize sees the flag's final value.
     */
    private static final IObjectTracker s_tracker = new ObjectTracker();

    private boolean m_instrumentation;
    
    private ObjectTracker() {
        initialize();
    }

    private void initialize() {
        // The null check keeps the queue, and so the release thread, to a single instance.
        if (s_trackReferences && m_queue == null) {
            m_queue = new ReferenceQueue<Object>();
            // The queue must exist before any WeakReferenceTracker is built, because each one
            // registers with m_queue in its super call.
            Thread tt = new ObjectReleaseTracker(new ObjectRelease(), "ObjectTracker");
            tt.start();
        }
    }
    
    public static boolean isEnabled() {
        // s_tracker is assigned at class load, so in practice this result is just the flag.
        return ((getObjectTracker() != null) && s_trackReferences);
    }

    /**
     * Only references created after this call get a deep size. Earlier ones keep m_size 0, and
     * removed skips them.
     */
    public static void setInstrumentation(Instrumentation inst){    	
    	MetricUtils.ObjectHelper.setInstrumentation(inst);
    	MetricUtils.ObjectHelper.setAllowDeepSize(true);
        ((ObjectTracker)s_tracker).m_instrumentation = true;  	
    }
    
    public static IObjectTracker getObjectTracker() {
        return s_tracker;
    }


    public void track(Object obj) {
        // The reference is not stored here; its constructor adds itself to the per-class set. A
        // null obj would throw at getClass.
        if (s_trackReferences)
            new WeakReferenceTracker(obj);
    }

    private static class ObjectReleaseTracker extends AgentRuntimeThread {
        public ObjectReleaseTracker(Runnable r, String name) {
            super(r, name);
        }
    }

    private class ObjectRelease implements Runnable {
        public void run() {
            System.out.println("Started Object Tracker thread");
            while (true) {
                try {
                    // remove blocks until the collector enqueues a cleared reference. The cast
                    // holds because only WeakReferenceTracker instances register on this queue. An
                    // interrupt ends the thread.
                    WeakReferenceTracker obj = (WeakReferenceTracker) m_queue.remove();
                    obj.removed();
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    }

    private class WeakReferenceTracker extends WeakReference<Object> {
        private int m_size;
        private Class refClass;
        public WeakReferenceTracker(Object referent) {
            super(referent, m_queue);
            refClass = referent.getClass();
            String name = refClass.getName();
            
            if(m_instrumentation){
            	// getDeepSize gives -1 while object sizing is off; that counts as no size.
            	m_size = (int)Math.max(MetricUtils.ObjectHelper.getDeepSize(referent), 0);
            	// putIfAbsent followed by get makes concurrent trackers of the same class share
            	// one counter instead of overwriting each other's.
            	AtomicLong lSize = m_allocatedMemory.get(name);
            	if (lSize == null) {
            		m_allocatedMemory.putIfAbsent(name, new AtomicLong());
            		lSize = m_allocatedMemory.get(name);
            	}
            	lSize.addAndGet(m_size);
            }

            Set<WeakReferenceTracker> set = m_objectCount.get(name);
            if (set == null) {
                // This uses the same putIfAbsent-then-get pattern, with a concurrent key set so
                // adds and removes can come from different threads.
                m_objectCount.putIfAbsent(name, ConcurrentHashMap.<WeakReferenceTracker>newKeySet());
                set = m_objectCount.get(name);
            }
            // The set holds the WeakReferenceTracker strongly. A weak reference that is itself
            // unreachable would never be enqueued, so this keeps the release path working.
            set.add(this);
        }

        public void removed() {
            String name = refClass.getName();
            // A size of 0, from a reference tracked without instrumentation or from a clamped -1,
            // has nothing to subtract.
            if (m_size > 0) {
                AtomicLong lSize = m_allocatedMemory.get(name);
                if (lSize != null) {
                    lSize.addAndGet(-m_size);
                }
            }
            // The set always exists here, because the constructor created it before the reference
            // could ever be enqueued.
            m_objectCount.get(name).remove(this);
        }
    }

    public int getReferenceCount(Class objectType) {
        String name = objectType.getName();
        Set<WeakReferenceTracker> set = m_objectCount.get(name);
        // The count can include references whose objects were collected but not yet taken off the
        // queue by the release thread.
        return (set == null ? 0 : set.size());
    }

    public long getAllocatedMemory(Class objectType) {
        String name = objectType.getName();
        AtomicLong size = m_allocatedMemory.get(name);
        return (size == null ? 0 : size.get());
    }

    /**
     * The TreeSet merges class names from both maps and sorts them alphabetically. The size column
     * is shown only when the counter is non-zero.
     */
    public String dump() {
        StringBuilder sb = new StringBuilder();
        Set<String> names = new TreeSet<String>();
        names.addAll(m_allocatedMemory.keySet());
        names.addAll(m_objectCount.keySet());
        for (String name : names) {
            sb.append(String.format(" refs: %-50s", name));
            if (m_objectCount.get(name) != null)
                sb.append(String.format(" refs: %-5d", m_objectCount.get(name).size()));
            AtomicLong lSize = m_allocatedMemory.get(name);
            if (lSize != null && lSize.get() != 0)
                sb.append(String.format(" size: %-12d", lSize.get()));
            sb.append("\n");
        }
        return sb.toString();
    }
}
