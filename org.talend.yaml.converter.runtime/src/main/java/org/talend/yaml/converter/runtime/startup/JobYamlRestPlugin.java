package org.talend.yaml.converter.runtime.startup;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

/**
 * Plugin activator for the YAML converter runtime bundle.
 *
 * <p>Shuts down the REST servlets and the embedded server when the bundle stops.</p>
 */
public class JobYamlRestPlugin extends Plugin {
    @Override
    public void stop(BundleContext context) throws Exception {
        // The finally block makes super.stop run even when shutdown throws.
        try {
            JobYamlRestStartup.shutdown();
        } finally {
            super.stop(context);
        }
    }
}
