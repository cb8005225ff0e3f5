// Stand-in for the studio host: the problems view.
package org.talend.designer.core.ui.views.problems;

import java.util.List;

import org.talend.core.model.process.Problem;
import org.talend.designer.core.ui.editor.nodes.Node;

/**
 * The problems found on designer elements.
 */
public final class Problems {

    private Problems() {
    }

    /**
     * @return the messages of the node's problems of that status
     */
    public static List<String> getStatusList(Problem.ProblemStatus status, Node node) {
        throw new UnsupportedOperationException("TODO");
    }
}
