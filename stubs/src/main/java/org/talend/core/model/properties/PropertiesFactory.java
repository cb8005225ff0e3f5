// Stand-in for the studio host: creates repository properties.
package org.talend.core.model.properties;

/**
 * Factory of properties.
 */
public class PropertiesFactory {

    public static final PropertiesFactory eINSTANCE = new PropertiesFactory();

    public Property createProperty() {
        return new Property();
    }
}
