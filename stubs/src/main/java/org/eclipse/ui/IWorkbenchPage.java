// Stand-in for the studio host: the page of a workbench window.
package org.eclipse.ui;

/**
 * A page with its editors.
 */
public interface IWorkbenchPage {

    IEditorPart getActiveEditor();

    IEditorReference[] getEditorReferences();
}
