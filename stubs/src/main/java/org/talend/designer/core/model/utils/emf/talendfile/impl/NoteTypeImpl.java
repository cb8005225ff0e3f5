// Stand-in for the studio host: a note of the job model.
package org.talend.designer.core.model.utils.emf.talendfile.impl;

import org.eclipse.emf.ecore.EClass;
import org.talend.designer.core.model.utils.emf.talendfile.NoteType;

/**
 * Implementation of {@link NoteType}.
 */
public class NoteTypeImpl extends EObjectBase implements NoteType {

    public NoteTypeImpl(EClass eClass) {
        super(eClass);
    }
}
