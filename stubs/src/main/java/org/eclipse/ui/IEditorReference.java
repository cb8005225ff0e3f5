// Stand-in for the studio host: a reference to an editor of a workbench page.
package org.eclipse.ui;

/**
 * A reference to an editor, which may not be created yet.
 */
public interface IEditorReference {

    /**
     * @param restore whether an editor not created yet is created
     * @return the editor, or null
     */
    IEditorPart getEditor(boolean restore);
}
