// Stand-in for the studio host: an element of the designer that carries parameters.
package org.talend.core.model.process;

import java.util.List;

/**
 * A process, node or connection with element parameters.
 */
public interface IElement {

    List<? extends IElementParameter> getElementParameters();

    IElementParameter getElementParameter(String name);
}
