// Stand-in for the studio host: a parameter of the job model.
package org.talend.designer.core.model.utils.emf.talendfile;

import org.eclipse.emf.ecore.EObject;

/**
 * A parameter of a node, connection, note, subjob or of the job: a name and a value, or a table
 * of element values.
 */
public interface ElementParameterType extends EObject {

    String getName();

    String getValue();
}
