// Stand-in for the studio host: the job editor, holding a designer process.
package org.talend.designer.core.ui;

import org.apache.log4j.Logger;
import org.eclipse.ui.IEditorPart;
import org.talend.core.model.process.IProcess2;

/**
 * An open job editor. The stand-in has no diagram; it holds the job's designer process.
 */
public class AbstractMultiPageTalendEditor implements IEditorPart {

    private static final Logger LOGGER = Logger.getLogger(AbstractMultiPageTalendEditor.class);

    private final IProcess2 process;

    public AbstractMultiPageTalendEditor(IProcess2 process) {
        this.process = process;
    }

    public IProcess2 getProcess() {
        return process;
    }

    /**
     * Clears the diagram's selection after the process changed; there is no diagram to redraw here.
     */
    public void resetDiagramSelection() {
        LOGGER.debug("Diagram selection reset for job " + process.getId());
    }
}
