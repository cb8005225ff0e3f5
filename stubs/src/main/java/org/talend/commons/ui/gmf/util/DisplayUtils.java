// Stand-in for the studio host: UI helpers.
package org.talend.commons.ui.gmf.util;

import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Finds the active workbench window.
 */
public final class DisplayUtils {

    public static IWorkbenchWindow getActiveWorkbenchWindow() {
        return PlatformUI.getWorkbench().getActiveWorkbenchWindow();
    }
}
