/*
 * Builds the list of nodeData handlers contributed through the extension point once, then returns
 * the same list on every later call. The first caller reads each contribution's "class" attribute,
 * creates an instance, and keeps it only if it implements ComponentNodeDataHandler. Contributions
 * that fail or have the wrong type are logged and skipped. Double-checked locking on a volatile
 * static field makes concurrent first calls run discovery only once.
 */
package org.talend.yaml.converter.runtime.emf.yaml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;

/**
 * Discovers and exposes all {@link ComponentNodeDataHandler} contributions
 * registered via the {@code org.talend.yaml.converter.runtime.componentNodeDataHandler}
 * extension point. Handlers are cached lazily on first access.
 */
public class ComponentNodeDataHandlerRegistry {

    private static final String COMPONENT_HANDLER_EP = "org.talend.yaml.converter.runtime.componentNodeDataHandler";

    private static final Logger LOGGER =
            Logger.getLogger(ComponentNodeDataHandlerRegistry.class);

    /**
     * Volatile so that threads reading without the lock see the fully built list published at the
     * end of discovery.
     */
    private static volatile List<ComponentNodeDataHandler> cachedComponentHandlers;

    public static List<ComponentNodeDataHandler> getComponentHandlers() {
        // Read the volatile field into a local once, so the check and the return use the same
        // value.
        List<ComponentNodeDataHandler> cached = cachedComponentHandlers;
        if (cached != null) {
            return cached;
        }
        synchronized (ComponentNodeDataHandlerRegistry.class) {
            // Check again under the lock, because another thread may have finished discovery while
            // this one waited.
            cached = cachedComponentHandlers;
            if (cached != null) {
                return cached;
            }
            List<ComponentNodeDataHandler> handlers = new ArrayList<>();
            IConfigurationElement[] configElements =
                    Platform.getExtensionRegistry()
                            .getConfigurationElementsFor(COMPONENT_HANDLER_EP);
            if (configElements != null) {
                for (IConfigurationElement configElement : configElements) {
                    try {
                        // Any exception from a single contribution is caught below, so one broken
                        // plugin does not stop the others from loading.
                        Object implementation = configElement.createExecutableExtension("class");
                        if (implementation instanceof ComponentNodeDataHandler) {
                            handlers.add((ComponentNodeDataHandler) implementation);
                            LOGGER.info("[YAML] Registered component node data handler: "
                                    + implementation.getClass().getName()
                                    + " (contributor: " + configElement.getContributor().getName() + ")");
                        } else {
                            LOGGER.warn("[YAML] Contribution " + configElement.getAttribute("class")
                                    + " from plugin " + configElement.getContributor().getName()
                                    + " does not implement ComponentNodeDataHandler; skipped");
                        }
                    } catch (Exception e) {
                        LOGGER.warn("[YAML] Failed to load component node data handler from plugin "
                                + configElement.getContributor().getName()
                                + ": " + e.getMessage()
                                + (e.getCause() != null ? " (caused by: " + e.getCause().getMessage() + ")" : ""),
                                e);
                    }
                }
            }
            LOGGER.info("[YAML] Component node data handler discovery complete: "
                    + handlers.size() + " handler(s) registered");
            // The field is set only after the loop, so no caller ever sees a partly filled list.
            // An empty result is cached too, so discovery is not retried.
            cached = Collections.unmodifiableList(handlers);
            cachedComponentHandlers = cached;
            return cached;
        }
    }
}
