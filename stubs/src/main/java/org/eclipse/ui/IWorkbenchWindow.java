// Stand-in for the studio host: a workbench window.
package org.eclipse.ui;

/**
 * A window of the workbench.
 */
public interface IWorkbenchWindow {

    IWorkbenchPage getActivePage();
}
