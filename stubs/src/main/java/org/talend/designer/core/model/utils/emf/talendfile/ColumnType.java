// Stand-in for the studio host: a schema column of the job model.
package org.talend.designer.core.model.utils.emf.talendfile;

import org.eclipse.emf.ecore.EObject;

/**
 * A column of a schema.
 */
public interface ColumnType extends EObject {
}
