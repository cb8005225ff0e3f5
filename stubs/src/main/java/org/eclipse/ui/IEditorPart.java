// Stand-in for the studio host: an editor of the workbench.
package org.eclipse.ui;

/**
 * An open editor.
 */
public interface IEditorPart {
}
