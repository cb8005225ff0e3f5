/*
 * Discovers job YAML handlers contributed through an Eclipse extension point and reports which one
 * handles a repository type or an opened process. The handler list is built on the first call to
 * any accessor, using double-checked locking on a volatile field, and is then shared as an
 * unmodifiable list. Both lookups walk the list in extension-registry order and return the first
 * match, so when two contributions claim the same type the earlier one wins. Contributions that
 * fail to load are logged and skipped, and a handler that throws from supportsProcess is logged
 * and passed over.
 */
package org.talend.yaml.converter.runtime.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.talend.core.model.process.IProcess2;
import org.talend.core.model.repository.ERepositoryObjectType;
import org.talend.core.service.IJobTypeYamlHandler;
import org.talend.core.service.IJobTypeYamlHandlerRegistry;

/**
 * Registry of IJobTypeYamlHandler instances contributed via the
 * "org.talend.yaml.converter.runtime.jobTypeYamlHandler" extension point.
 *
 * Handlers are instantiated lazily from the Eclipse extension registry on first access
 * and exposed through read-only accessors.
 */
public class JobTypeYamlHandlerRegistry implements IJobTypeYamlHandlerRegistry {

    private static final Logger LOGGER = Logger.getLogger(JobTypeYamlHandlerRegistry.class);

    private static final String EXTENSION_POINT_ID =
            "org.talend.yaml.converter.runtime.jobTypeYamlHandler";
    private static final String HANDLER_ATTR = "class";

    /**
     * Null means the list has not been loaded yet. The field is volatile so that threads reading
     * it without the lock see a fully built list.
     */
    private volatile List<IJobTypeYamlHandler> handlers;

    @Override
    public List<IJobTypeYamlHandler> getAllHandlers() {
        return ensureHandlers();
    }

    @Override
    public Optional<IJobTypeYamlHandler> getHandler(ERepositoryObjectType type) {
        if (type == null) {
            return Optional.empty();
        }
        for (IJobTypeYamlHandler handler : ensureHandlers()) {
            // equals is called on the non-null argument, so a handler whose getSupportedType
            // returns null simply does not match.
            if (type.equals(handler.getSupportedType())) {
                return Optional.of(handler);
            }
        }
        return Optional.empty();
    }

    @Override
    public Optional<IJobTypeYamlHandler> getHandlerForProcess(IProcess2 process) {
        if (process == null) {
            return Optional.empty();
        }
        for (IJobTypeYamlHandler handler : ensureHandlers()) {
            // Exceptions are caught per handler, so one handler that fails on this process does
            // not hide the handlers after it.
            try {
                if (handler.supportsProcess(process)) {
                    return Optional.of(handler);
                }
            } catch (RuntimeException e) {
                LOGGER.warn("Handler " + handler.getClass().getName()
                        + " threw while checking supportsProcess: " + e.getMessage(), e);
            }
        }
        return Optional.empty();
    }

    private List<IJobTypeYamlHandler> ensureHandlers() {
        // The volatile field is read once into a local variable, giving a lock-free fast path once
        // loading has happened.
        List<IJobTypeYamlHandler> local = handlers;
        if (local != null) {
            return local;
        }
        synchronized (this) {
            // The field is read again under the lock because another thread may have finished
            // loading while this one waited, and a second load would instantiate every handler
            // again.
            local = handlers;
            if (local != null) {
                return local;
            }
            // loadHandlers never returns null, so this assignment is final. An empty result is
            // cached too, which means contributions that appear later are not picked up.
            local = loadHandlers();
            handlers = local;
            return local;
        }
    }

    private List<IJobTypeYamlHandler> loadHandlers() {
        IConfigurationElement[] elements = Platform.getExtensionRegistry()
                .getConfigurationElementsFor(EXTENSION_POINT_ID);
        if (elements == null || elements.length == 0) {
            LOGGER.warn("No contributions found for extension point: " + EXTENSION_POINT_ID);
            return Collections.emptyList();
        }

        List<IJobTypeYamlHandler> loaded = new ArrayList<>(elements.length);
        for (IConfigurationElement element : elements) {
            try {
                // This instantiates the class named in the contribution's "class" attribute. Any
                // exception it throws is caught below, so one bad contribution still leaves the
                // others loaded.
                Object contribution = element.createExecutableExtension(HANDLER_ATTR);
                if (contribution instanceof IJobTypeYamlHandler) {
                    loaded.add((IJobTypeYamlHandler) contribution);
                    LOGGER.info("[YAML] Registered job YAML handler: "
                            + contribution.getClass().getName()
                            + " (contributor: " + element.getContributor().getName() + ")");
                } else {
                    LOGGER.warn("[YAML] Contribution " + element.getAttribute(HANDLER_ATTR)
                            + " from plugin " + element.getContributor().getName()
                            + " does not implement IJobTypeYamlHandler; skipped");
                }
            } catch (Exception e) {
                LOGGER.warn("[YAML] Failed to instantiate job YAML handler from plugin "
                        + element.getContributor().getName() + ": " + e.getMessage(), e);
            }
        }
        LOGGER.info("[YAML] Job YAML handler discovery complete: "
                + loaded.size() + " handler(s) registered");
        return Collections.unmodifiableList(loaded);
    }
}
