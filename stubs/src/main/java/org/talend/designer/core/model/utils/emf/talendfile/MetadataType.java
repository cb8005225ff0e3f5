// Stand-in for the studio host: a schema of the job model.
package org.talend.designer.core.model.utils.emf.talendfile;

import org.eclipse.emf.ecore.EObject;

/**
 * A schema of a node: connector, label, name and its columns.
 */
public interface MetadataType extends EObject {
}
