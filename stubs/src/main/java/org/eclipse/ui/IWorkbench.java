// Stand-in for the studio host: the workbench.
package org.eclipse.ui;

/**
 * The workbench and its windows.
 */
public interface IWorkbench {

    int getWorkbenchWindowCount();

    IWorkbenchWindow getActiveWorkbenchWindow();

    void addWindowListener(IWindowListener listener);

    void removeWindowListener(IWindowListener listener);
}
