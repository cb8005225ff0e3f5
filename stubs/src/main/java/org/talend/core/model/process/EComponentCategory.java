// Stand-in for the studio host: the tabs a component parameter is shown in.
package org.talend.core.model.process;

/**
 * Category (properties tab) of an element parameter.
 */
public enum EComponentCategory {
    BASIC,
    ADVANCED,
    TECHNICAL,
    DOC
}
