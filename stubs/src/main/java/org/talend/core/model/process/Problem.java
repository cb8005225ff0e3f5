// Stand-in for the studio host: a design problem of a job element.
package org.talend.core.model.process;

/**
 * A problem found when a job design is checked.
 */
public class Problem {

    /**
     * Severity of a problem.
     */
    public enum ProblemStatus {
        ERROR,
        WARNING,
        INFO
    }

    private final IElement element;
    private final String description;
    private final ProblemStatus status;

    public Problem(IElement element, String description, ProblemStatus status) {
        this.element = element;
        this.description = description;
        this.status = status;
    }

    public IElement getElement() {
        return element;
    }

    public String getDescription() {
        return description;
    }

    public ProblemStatus getStatus() {
        return status;
    }
}
