// Stand-in for the studio host: a subjob of the job model.
package org.talend.designer.core.model.utils.emf.talendfile;

import org.eclipse.emf.ecore.EObject;

/**
 * A subjob: its parameters (UNIQUE_NAME, colours).
 */
public interface SubjobType extends EObject {
}
