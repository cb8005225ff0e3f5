// Stand-in for the studio host: a job design bound to a repository item.
package org.talend.core.model.process;

import java.io.IOException;

import org.talend.core.model.properties.Property;
import org.talend.designer.core.model.utils.emf.talendfile.ProcessType;

/**
 * A job design with its repository property.
 */
public interface IProcess2 extends IProcess {

    Property getProperty();

    /**
     * @return the category name of the item's type: DI, CAMEL, SPARK, ...
     */
    String getComponentsType();

    /**
     * @return a model of the current state
     */
    ProcessType getProcessTypeSnapshot();

    /**
     * @return a model of the current state, as saving writes it
     */
    ProcessType saveXmlFile() throws IOException;
}
