// Stand-in for the studio host: contributions to org.eclipse.ui.startup.
package org.eclipse.ui;

/**
 * Run by the workbench once it has started.
 */
public interface IStartup {

    void earlyStartup();
}
