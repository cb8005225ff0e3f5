// Stand-in for the studio host: the component palettes, one per job type.
package org.talend.core.model.components;

/**
 * Component category of a job type; its name is the palette name.
 */
public enum ComponentCategory {
    CATEGORY_4_DI("DI"),
    CATEGORY_4_CAMEL("CAMEL"),
    CATEGORY_4_SPARK("SPARK"),
    CATEGORY_4_SPARKSTREAMING("SPARKSTREAMING"),
    CATEGORY_4_STRUCTUREDSTREAM("STRUCTUREDSTREAMING");

    private final String name;

    ComponentCategory(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
