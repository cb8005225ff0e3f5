// Stand-in for the studio host: a parameter of a designer element.
package org.talend.core.model.process;

import java.util.List;

/**
 * A named, typed parameter of a process, node or connection.
 */
public interface IElementParameter {

    String getName();

    String getDisplayName();

    EParameterFieldType getFieldType();

    EComponentCategory getCategory();

    Object getValue();

    void setValue(Object value);

    boolean isRequired();

    String getShowIf();

    String getNotShowIf();

    /**
     * @return the item values of a list, or the column parameters of a table
     */
    Object[] getListItemsValue();

    String[] getListItemsDisplayName();

    /**
     * @return true when SHOW_IF / NOT_SHOW_IF, evaluated against the sibling parameters, show it
     */
    boolean isShow(List<? extends IElementParameter> listParam);

    boolean isValueSetToDefault();
}
