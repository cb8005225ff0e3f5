// Stand-in for the studio host: the problems view.
package org.talend.designer.core.ui.views.problems;

import java.util.ArrayList;
import java.util.List;

import org.talend.core.model.process.Problem;
import org.talend.designer.core.ui.editor.nodes.Node;
import org.talend.designer.core.ui.editor.process.Process;

/**
 * The problems found on designer elements.
 */
public final class Problems {

    /**
     * @return the messages of the node's problems of that status, as its process last checked them
     */
    public static List<String> getStatusList(Problem.ProblemStatus status, Node node) {
        List<String> messages = new ArrayList<>();
        for (Problem problem : ((Process) node.getProcess()).getProblems()) {
            if (problem.getElement() == node && problem.getStatus() == status) {
                messages.add(problem.getDescription());
            }
        }
        return messages;
    }
}
