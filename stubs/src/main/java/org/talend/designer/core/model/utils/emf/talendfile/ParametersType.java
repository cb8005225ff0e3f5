// Stand-in for the studio host: the job parameters of the job model.
package org.talend.designer.core.model.utils.emf.talendfile;

import org.eclipse.emf.ecore.EObject;

/**
 * The job settings: element parameters and routines.
 */
public interface ParametersType extends EObject {
}
