// Stand-in for the studio host: a routine dependency of the job model.
package org.talend.designer.core.model.utils.emf.talendfile;

import org.eclipse.emf.ecore.EObject;

/**
 * A routine the job uses: id, name.
 */
public interface RoutinesParameterType extends EObject {
}
