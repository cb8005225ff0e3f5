// Stand-in for the studio host: a route item, with its spring content.
package org.talend.camel.core.model.camelProperties;

import org.talend.core.model.properties.ProcessItem;
import org.talend.core.model.repository.ERepositoryObjectType;

/**
 * A route item.
 */
public class CamelProcessItem extends ProcessItem {

    private String springContent;

    public CamelProcessItem() {
        setItemType(ERepositoryObjectType.PROCESS_ROUTE);
    }

    public String getSpringContent() {
        return springContent;
    }

    public void setSpringContent(String springContent) {
        this.springContent = springContent;
    }
}
