// Stand-in for the studio host: component node data of the job model.
package org.talend.designer.core.model.utils.emf.talendfile;

import org.eclipse.emf.ecore.EObject;

/**
 * Base of the node data a component keeps in its own model (mapper, dbmap, xmlmap, ...).
 */
public interface AbstractExternalData extends EObject {
}
