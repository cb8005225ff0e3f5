// Stand-in for the studio host: a connection of the job model.
package org.talend.designer.core.model.utils.emf.talendfile.impl;

import org.eclipse.emf.ecore.EClass;
import org.talend.designer.core.model.utils.emf.talendfile.ConnectionType;

/**
 * Implementation of {@link ConnectionType}.
 */
public class ConnectionTypeImpl extends EObjectBase implements ConnectionType {

    /**
     * Reads features by name from the dynamic EClass, not generated EMF fields; missing ones
     * throw.
     */
    public ConnectionTypeImpl(EClass eClass) {
        super(eClass);
    }

    @Override
    public String getConnectorName() {
        return getString("connectorName");
    }

    @Override
    public int getLineStyle() {
        return getInt("lineStyle");
    }

    @Override
    public boolean isSetLineStyle() {
        return isSet("lineStyle");
    }

    @Override
    public String getSource() {
        return getString("source");
    }

    @Override
    public String getTarget() {
        return getString("target");
    }
}
