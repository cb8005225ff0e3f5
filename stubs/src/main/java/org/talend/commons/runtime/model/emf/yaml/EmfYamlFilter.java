// Stand-in for the studio host: leaves features out of the EMF/YAML conversion.
package org.talend.commons.runtime.model.emf.yaml;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * Tells {@link EmfYamlConverter#toYaml(EObject)} which features not to write.
 */
@FunctionalInterface
public interface EmfYamlFilter {

    /**
     * @param object  the object being written
     * @param feature a set feature of that object
     * @return true to leave the feature out
     */
    boolean matches(EObject object, EStructuralFeature feature);
}
