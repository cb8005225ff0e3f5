// Stand-in for the studio host: listens to workbench windows.
package org.eclipse.ui;

/**
 * Told when workbench windows open, close and change activation.
 */
public interface IWindowListener {

    void windowActivated(IWorkbenchWindow window);

    void windowDeactivated(IWorkbenchWindow window);

    void windowClosed(IWorkbenchWindow window);

    void windowOpened(IWorkbenchWindow window);
}
