// Stand-in for the studio host: the TCK component UI service, absent here.
package org.talend.core.service;

/**
 * UI service of the TCK components. The stand-in host has no such UI.
 */
public interface ITCKUIService {

    /**
     * @return the registered service, always null in the stand-in host
     */
    static ITCKUIService get() {
        return null;
    }
}
