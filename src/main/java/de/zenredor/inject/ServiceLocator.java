package de.zenredor.inject;

import java.util.Hashtable;

/**
 * Hands out one instance per bound class. The instance is created on the first lookup and, when
 * it is Injectable, gets its services bound before it is returned.
 */
public final class ServiceLocator {

    /**
     * Created lazily. Because getInstance is synchronized, every caller receives the same locator.
     */
    private static ServiceLocator instance = null;

    /** Key class to implementation class. */
    private Hashtable bindings = new Hashtable();

    /** Key class to the instance created for it. */
    private Hashtable instances = new Hashtable();

    private ServiceLocator() {
    }

    public static synchronized ServiceLocator getInstance() {
        if (instance == null) {
            instance = new ServiceLocator();
        }
        return instance;
    }

    /**
     * Binds a key, usually an interface or the class itself, to the class that implements it.
     */
    public final synchronized void bind(Class key, Class impl) {
        bindings.put(key, impl);
    }

    /**
     * Returns the instance for the key. The instance is stored before its services are bound, so
     * two services may look up each other.
     */
    public final Object get(Class key) {
        Injectable created;
        synchronized (this) {
            // There is one instance per key. Two keys bound to the same class get two separate
            // instances.
            Object service = instances.get(key);
            if (service != null) {
                return service;
            }
            Class impl = (Class) bindings.get(key);
            if (impl == null) {
                throw new IllegalArgumentException("No service bound for " + key.getName());
            }
            try {
                // newInstance needs a public no-argument constructor; otherwise the lookup fails
                // with IllegalArgumentException.
                service = impl.newInstance();
            } catch (InstantiationException e) {
                throw new IllegalArgumentException("Cannot create " + impl.getName() + ": " + e);
            } catch (IllegalAccessException e) {
                throw new IllegalArgumentException("Cannot create " + impl.getName() + ": " + e);
            }
            instances.put(key, service);
            if (!(service instanceof Injectable)) {
                return service;
            }
            created = (Injectable) service;
        }
        // Binding runs outside the lock. Another thread calling get for this key meanwhile
        // receives the instance before its services are bound.
        created.bindServices(this);
        return created;
    }
}
