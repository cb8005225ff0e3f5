// Stand-in for the studio host: a workbench window, a real SWT shell with one page.
package org.talend.studio;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * A window of the workbench; created and closed on the display's thread.
 */
public class WorkbenchWindow implements IWorkbenchWindow {

    private final Shell shell;
    private final WorkbenchPage page = new WorkbenchPage();

    WorkbenchWindow(Display display, String title) {
        shell = new Shell(display);
        shell.setText(title);
        shell.open();
    }

    @Override
    public WorkbenchPage getActivePage() {
        return page;
    }

    void close() {
        shell.dispose();
    }
}
