// Stand-in for the studio host: the page of a workbench window and its open editors.
package org.talend.studio;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;

/**
 * The open editors, in opening order, and the active one.
 */
public class WorkbenchPage implements IWorkbenchPage {

    private final List<IEditorPart> editors = new CopyOnWriteArrayList<>();
    private volatile IEditorPart activeEditor;

    /**
     * Adds the editor and makes it the active one.
     */
    public void openEditor(IEditorPart editor) {
        editors.add(editor);
        activeEditor = editor;
    }

    @Override
    public IEditorPart getActiveEditor() {
        return activeEditor;
    }

    @Override
    public IEditorReference[] getEditorReferences() {
        return editors.stream().map(editor -> (IEditorReference) restore -> editor).toArray(IEditorReference[]::new);
    }
}
