// Stand-in for the studio host: a note of the job model.
package org.talend.designer.core.model.utils.emf.talendfile;

import org.eclipse.emf.ecore.EObject;

/**
 * A note on the design: position, size, text and its parameters.
 */
public interface NoteType extends EObject {
}
