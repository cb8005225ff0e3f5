// Stand-in for the studio host: a context variable of the job model.
package org.talend.designer.core.model.utils.emf.talendfile;

import org.eclipse.emf.ecore.EObject;

/**
 * The value of a context variable in one context.
 */
public interface ContextParameterType extends EObject {
}
