// Stand-in for the studio host: access to the running workbench.
package org.eclipse.ui;

/**
 * Answers the workbench the host has opened.
 */
public final class PlatformUI {

    private static volatile IWorkbench workbench;

    public static IWorkbench getWorkbench() {
        if (workbench == null) {
            throw new IllegalStateException("Workbench has not been created yet.");
        }
        return workbench;
    }

    /**
     * Called by the host when it opens or closes its workbench.
     */
    public static void setWorkbench(IWorkbench running) {
        workbench = running;
    }
}
