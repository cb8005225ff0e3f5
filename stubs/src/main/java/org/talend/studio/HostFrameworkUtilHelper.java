// Stand-in for the studio host: the plug-in classes live on the class path, not in bundles, so this
// helper answers the framework's system bundle for them (FrameworkUtil.getBundle and its context).
package org.talend.studio;

import java.util.Optional;

import org.osgi.framework.Bundle;
import org.osgi.framework.connect.FrameworkUtilHelper;

/**
 * Answers the system bundle of the running framework for any class; loaded by the framework
 * through META-INF/services.
 */
public class HostFrameworkUtilHelper implements FrameworkUtilHelper {

    private static volatile Bundle systemBundle;

    /**
     * Called by the launcher when the framework starts (the bundle) and stops (null).
     */
    static void setSystemBundle(Bundle bundle) {
        systemBundle = bundle;
    }

    @Override
    public Optional<Bundle> getBundle(Class<?> classFromBundle) {
        return Optional.ofNullable(systemBundle);
    }
}
