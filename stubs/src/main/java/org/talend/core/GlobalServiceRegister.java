// Stand-in for the studio host: the service registry, fed by the contributions to the extension
// point org.talend.core.runtime.service (element Service, attributes serviceId and class).
package org.talend.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;

/**
 * Answers one instance of each contributed service, by the interface it implements.
 */
public final class GlobalServiceRegister {

    private static final String SERVICE_POINT = "org.talend.core.runtime.service";

    private static final GlobalServiceRegister DEFAULT = new GlobalServiceRegister();

    private final Map<Class<?>, Object> services = new ConcurrentHashMap<>();

    private GlobalServiceRegister() {
    }

    public static GlobalServiceRegister getDefault() {
        return DEFAULT;
    }

    public boolean isServiceRegistered(Class<?> klass) {
        return findContribution(klass) != null;
    }

    /**
     * @return the service contributed for the interface, or null when none is
     */
    public Object getService(Class<?> klass) {
        return services.computeIfAbsent(klass, k -> {
            IConfigurationElement element = findContribution(k);
            if (element == null) {
                return null;
            }
            try {
                return element.createExecutableExtension("class");
            } catch (CoreException e) {
                throw new IllegalStateException("Cannot create service " + k.getName(), e);
            }
        });
    }

    private static IConfigurationElement findContribution(Class<?> klass) {
        for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(SERVICE_POINT)) {
            if (klass.getName().equals(element.getAttribute("serviceId"))) {
                return element;
            }
        }
        return null;
    }
}
