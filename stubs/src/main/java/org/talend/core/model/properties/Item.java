// Stand-in for the studio host: a repository item.
package org.talend.core.model.properties;

import org.talend.core.model.repository.ERepositoryObjectType;

/**
 * A repository item; its property names it.
 */
public class Item {

    private Property property;
    private ERepositoryObjectType itemType = ERepositoryObjectType.PROCESS;

    public Property getProperty() {
        return property;
    }

    public void setProperty(Property property) {
        this.property = property;
    }

    public ERepositoryObjectType getItemType() {
        return itemType;
    }

    public void setItemType(ERepositoryObjectType itemType) {
        this.itemType = itemType;
    }
}
