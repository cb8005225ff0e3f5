// Stand-in for the studio host: the identity of a repository item.
package org.talend.core.model.properties;

/**
 * Id, label and version of an item.
 */
public class Property {

    private String id;
    private String label;
    private String version;
    private Item item;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public Item getItem() {
        return item;
    }

    public void setItem(Item item) {
        this.item = item;
    }
}
