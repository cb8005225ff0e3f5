// Stand-in for the studio host: a context of the job model.
package org.talend.designer.core.model.utils.emf.talendfile;

import org.eclipse.emf.ecore.EObject;

/**
 * A context (environment) of the job and its variables.
 */
public interface ContextType extends EObject {
}
