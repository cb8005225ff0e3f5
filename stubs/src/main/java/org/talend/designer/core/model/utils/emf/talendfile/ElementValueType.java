// Stand-in for the studio host: a table cell of the job model.
package org.talend.designer.core.model.utils.emf.talendfile;

import org.eclipse.emf.ecore.EObject;

/**
 * One cell of a table parameter: elementRef, value, id.
 */
public interface ElementValueType extends EObject {
}
