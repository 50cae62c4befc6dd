/*
 * Picks one MBean server when the class loads and routes every lookup and attribute read through
 * it. The static block first tries two JNDI names for a container runtime server, falls back to
 * the JVM platform server, then probes the RuntimeService MBean to set isWeblogicAvailable. The
 * static helpers wrap server calls so that failures come back as null instead of exceptions.
 * MBeanInstance binds one registered ObjectName and adds typed getters that turn any failed read
 * or wrong type into null or a caller-supplied default.
 */
package oracle.apmaas.agent.agtutil.metric.collector;

import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import oracle.apmaas.agent.instrumentation.Trace;

public class MBeanHelper {

    static final Logger logger = Trace.getLogger(Trace.FunctionalArea.VITAL_SIGN);
    
    /**
     * True only when the ServerRuntime attribute of the RuntimeService MBean could be read during
     * class loading; getWeblogicMBeanObjectName returns null whenever it is false.
     */
    public static final boolean isWeblogicAvailable;
    /**
     * Fixed once in the static block; every helper and every MBeanInstance reads and checks
     * registration against this server.
     */
    private static final MBeanServer platformMBeanServer;
    

    static {
        MBeanServer _platformMBeanServer;
        
        try {
            InitialContext ctx = new InitialContext();

            MBeanServerConnection _mBeanServerConnection;
            try {
                // Any failure here, not only a naming error, leaves the connection null so that
                // the second JNDI name gets tried.
                _mBeanServerConnection = (MBeanServerConnection)ctx.lookup("java:comp/jmx/runtime");
            } catch (Exception e) {
                _mBeanServerConnection = null;
            }

            if (_mBeanServerConnection == null) {
                try {
                    // Tried only when the first name gave nothing; exceptions other than
                    // NamingException reach the outer catch, which falls back to the platform
                    // server.
                    _mBeanServerConnection = (MBeanServerConnection) ctx.lookup("java:comp/env/jmx/runtime");
                } catch (NamingException e) {
                    _mBeanServerConnection = null;
                }
            }

            // The field needs a full MBeanServer, so a connection that is only an
            // MBeanServerConnection is dropped in favour of the JVM platform server.
            if (_mBeanServerConnection != null && _mBeanServerConnection instanceof MBeanServer) {
                _platformMBeanServer = (MBeanServer)_mBeanServerConnection;
            } else {
                _platformMBeanServer = ManagementFactory.getPlatformMBeanServer();
            }
            
        } catch (Exception ex) {
            // Reached, for example, when no InitialContext can be built outside a container.
            logger.log(Level.FINEST, "Cannot get Weblogic MBean Server", ex);
            _platformMBeanServer = ManagementFactory.getPlatformMBeanServer();
        }
        
        boolean _wlsAvail;
        try {
            ObjectName rs = new ObjectName("com.bea:Name=RuntimeService,Type=weblogic.management.mbeanservers.runtime.RuntimeServiceMBean");
            // The value is discarded; the read only proves that the Weblogic runtime MBeans are
            // reachable on the chosen server.
            _platformMBeanServer.getAttribute(rs, "ServerRuntime");
            _wlsAvail = true;
        } catch (Exception ex) {
            logger.log(Level.FINEST, "Unable to access Weblogic Server Runtime MBean. Likely the server is not Weblogic Server", ex);
            // A failed probe also discards any server found through JNDI, so without a readable
            // ServerRuntime all helpers use the JVM platform server.
            _platformMBeanServer = ManagementFactory.getPlatformMBeanServer();
            _wlsAvail = false;
        }
 
        // Both finals are assigned once here, after every fallback path has settled on a value.
        platformMBeanServer = _platformMBeanServer;
        isWeblogicAvailable = _wlsAvail;
    }

 
    public static MBeanServer getPlatformMBeanServer() {
        return platformMBeanServer;
    }

    /*
     * Resolves a Weblogic runtime MBean object name: the ServerRuntime itself, an attribute
     * of the ServerRuntime, an attribute of the RuntimeService, or finally the name parsed
     * as a standard object name. Returns null when Weblogic is not available.
     */
    public static ObjectName getWeblogicMBeanObjectName(String name) {

        if (isWeblogicAvailable) {

            try {
                ObjectName rs = new ObjectName("com.bea:Name=RuntimeService,Type=weblogic.management.mbeanservers.runtime.RuntimeServiceMBean");
                ObjectName srName = (ObjectName) platformMBeanServer.getAttribute(rs, "ServerRuntime");

                if ("ServerRuntime".equals(name)) {
                    return srName;
                } else {
                    // Any other name is read as an attribute of ServerRuntime and must hold an
                    // ObjectName; a missing attribute or a value of another type throws and moves
                    // to the fallbacks, while a null value is returned as is.
                    return (ObjectName) platformMBeanServer.getAttribute(srName, name);
                }
            } catch (Exception e) {
                try {
                    ObjectName rs = new ObjectName("com.bea:Name=RuntimeService,Type=weblogic.management.mbeanservers.runtime.RuntimeServiceMBean");
                    // Second attempt: the same name read as an attribute of RuntimeService itself;
                    // a null result falls through to parsing.
                    ObjectName on = (ObjectName) platformMBeanServer.getAttribute(rs, name);
                    if (on != null) {
                        return on;
                    }
                } catch (Exception d) {
                    // do nothing
                }
                try {
                    // Last attempt: the name taken as a literal object name; a string without a
                    // domain separator fails to parse and gives null.
                    return new ObjectName(name);
                } catch (Exception ee) {
                    return null;
                }
            }

        }
        return null;
    }
    
    
    /*
     * Does not throw exceptions
     */
    public static ObjectName getObjectName(String objectName) {
        try {
            return new ObjectName(objectName);
        } catch (Exception e) {
            return null;
        }
    }
    
    /*
     * Does not throw exceptions
     */
    public static ObjectInstance getObjectInstance(ObjectName objectName) {
        if (objectName == null) {
            return null;
        }
        try {
            // Only InstanceNotFoundException, the checked exception this call declares, is caught;
            // an unregistered name yields null.
            return platformMBeanServer.getObjectInstance(objectName);
        } catch (InstanceNotFoundException ex) {
            return null;
        }
    }
    
    /*
     * Does not throw an exception.
     * Returns null in case of error
     */
    public static Object getAttribute(ObjectName objectName, String attributeName) {
        try {
            // Any failure, such as an unregistered MBean, a missing attribute or a null name, is
            // logged at FINEST and becomes null, so callers cannot tell a failed read from an
            // attribute whose value is null.
            return platformMBeanServer.getAttribute(objectName, attributeName);
        } catch (Exception ex) {
            if (logger.isLoggable(Level.FINEST)) {
                logger.log(Level.FINEST, "Cannot get attribute "
                        + "[objectName=" + objectName + "]"
                        + "[attributeName=" + attributeName + "]");
            }
            return null;
        }
    }
    
    
    /*
     * Does not throw an exception.
     * Returns null in case of error
     */
    public static AttributeList getAttributes(ObjectName objectName, String... attributeNames) {
        try {
            // The JMX server leaves out attributes it cannot read rather than failing, so the list
            // may be shorter than attributeNames; null comes back only when the whole call throws.
            return platformMBeanServer.getAttributes(objectName, attributeNames);
        } catch (Exception exx) {
            if (logger.isLoggable(Level.FINEST)) {
                logger.log(Level.FINEST, "Cannot get one or more attributes "
                        + "[objectName=" + objectName + "]"
                        + "[attributeName=" + (attributeNames == null ? null : Arrays.asList(attributeNames)) + "]");
            }
            return null;
        }
    }

    /**
     * Returns null both for a null name and for a name not registered at the time of the call,
     * because the constructor's exceptions are caught here.
     */
    public static MBeanInstance getMBeanInstance(ObjectName objectName) {
        if (objectName == null) {
            return null;
        }
        try {
            return new MBeanInstance(objectName);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Wraps one ObjectName whose registration was checked at construction; every getter delegates
     * to MBeanHelper.getAttribute and hides errors.
     */
    public static class MBeanInstance {

        ObjectName objectName;

        MBeanInstance(ObjectName objectName) throws InstanceNotFoundException {
            if (objectName == null) {
                throw new NullPointerException("objectName is null");
            }
            // Registration is checked only here; if the MBean is unregistered later, the getters
            // simply return null or their defaults.
            if (!platformMBeanServer.isRegistered(objectName)) {
                throw new InstanceNotFoundException("MBean instance is not found [objectName=" + objectName + "]");
            }
            this.objectName = objectName;
        }

        /*
        * Return null on exception
        */
        public <T> T getAttribute(String attName, Class<T> classType) {
            try {
                // classType is not used to check the value and appears only in the log message;
                // the cast to T does not verify the type here.
                return (T)MBeanHelper.getAttribute(objectName, attName);
            } catch (Exception ex) {
                if (logger.isLoggable(Level.FINEST)) {
                    logger.log(Level.FINEST, "Cannot get attribute [objectName="+objectName+"][attName="+attName+"][classType="+classType+"]");
                }
                return null;
            }
        }

        /*
        * Return null on exception
        */
        public Object getAttribute(String attName) {
            try {
                return MBeanHelper.getAttribute(objectName, attName);
            } catch (Exception ex) {
                return null;
            }
        }

        /*
        * Return defaultValue on exception
        */
        public String getAttribute(String attName, String defaultValue) {
            try {
                // defaultValue comes back only when the value is not a String; a missing or
                // unreadable attribute still yields null, since MBeanHelper.getAttribute returns
                // null rather than throwing.
                return (String)MBeanHelper.getAttribute(objectName, attName);
            } catch (Exception ex) {
                return defaultValue;
            }
        }

        /*
        * Return defaultValue on exception
        */
        public int getAttribute(String attName, int defaultValue) {
            try {
                // A null value throws NullPointerException on unboxing and a non-Integer throws
                // ClassCastException; both are caught and give defaultValue.
                return (Integer)MBeanHelper.getAttribute(objectName, attName);
            } catch (Exception ex) {
                return defaultValue;
            }
        }

        /*
        * Return defaultValue on exception
        */
        public boolean getAttribute(String attName, boolean defaultValue) {
            try {
                return (Boolean)MBeanHelper.getAttribute(objectName, attName);
            } catch (Exception ex) {
                return defaultValue;
            }
        }

        /*
        * Return defaultValue on exception
        */
        public long getAttribute(String attName, long defaultValue) {
            try {
                // The value must be exactly a Long: an Integer 5 read with default -1 fails the
                // cast and returns -1.
                return (Long)MBeanHelper.getAttribute(objectName, attName);
            } catch (Exception ex) {
                return defaultValue;
            }
        }

        /*
        * Return defaultValue on exception
        */
        public double getAttribute(String attName, double defaultValue) {
            try {
                return (Double)MBeanHelper.getAttribute(objectName, attName);
            } catch (Exception ex) {
                return defaultValue;
            }
        }

        
        /*
        * Returns a map of attribute/values pairs retrieved from the MBean.
        * Could be empty on error, but never null
        */        
        public Map<String, Object> getAttributes(String... attNames) {
            Map<String, Object> result = new HashMap<String, Object>();
            
            try {
                AttributeList list = MBeanHelper.getAttributes(objectName, attNames);
                
                // When MBeanHelper.getAttributes returns null, this call throws
                // NullPointerException, which is caught, so the method returns an empty map.
                ListIterator it = list.listIterator();
                while (it.hasNext()) {
                    Attribute att = (Attribute)it.next();
                    // Attributes the server could not read are simply absent from the map; a
                    // repeated name keeps the last value put.
                    result.put(att.getName(), att.getValue());
                }
            } catch (Exception ex) {
                if (logger.isLoggable(Level.FINEST)) {
                    logger.log(Level.FINEST, "Cannot get one or more attributes [objectName="+objectName+"][attributeName="+(attNames==null ? null : Arrays.asList(attNames))+"]");
                }
            }

            return result;
        }
    }
    
}
