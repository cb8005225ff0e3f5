// Stand-in for the studio host: the workbench, with its windows and their listeners.
package org.talend.studio;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWindowListener;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * The running workbench; windows are opened and closed on the display's thread.
 */
public class Workbench implements IWorkbench {

    private final Display display;
    private final List<WorkbenchWindow> windows = new CopyOnWriteArrayList<>();
    private final List<IWindowListener> listeners = new CopyOnWriteArrayList<>();
    private volatile WorkbenchWindow activeWindow;

    Workbench(Display display) {
        this.display = display;
    }

    /**
     * Opens a window, makes it the active one and tells the listeners.
     */
    public WorkbenchWindow openWindow(String title) {
        WorkbenchWindow[] opened = new WorkbenchWindow[1];
        display.syncExec(() -> {
            opened[0] = new WorkbenchWindow(display, title);
            windows.add(opened[0]);
            activeWindow = opened[0];
            for (IWindowListener listener : listeners) {
                listener.windowOpened(opened[0]);
                listener.windowActivated(opened[0]);
            }
        });
        return opened[0];
    }

    /**
     * Closes every window and tells the listeners.
     */
    public void close() {
        display.syncExec(() -> {
            for (WorkbenchWindow window : windows) {
                windows.remove(window);
                if (activeWindow == window) {
                    activeWindow = null;
                }
                window.close();
                for (IWindowListener listener : listeners) {
                    listener.windowClosed(window);
                }
            }
        });
    }

    @Override
    public int getWorkbenchWindowCount() {
        return windows.size();
    }

    @Override
    public IWorkbenchWindow getActiveWorkbenchWindow() {
        return activeWindow;
    }

    @Override
    public void addWindowListener(IWindowListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeWindowListener(IWindowListener listener) {
        listeners.remove(listener);
    }
}
