// Stand-in for the studio host: a parameter of a designer element.
package org.talend.designer.core.model.components;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.talend.core.model.process.EComponentCategory;
import org.talend.core.model.process.EParameterFieldType;
import org.talend.core.model.process.IElement;
import org.talend.core.model.process.IElementParameter;

/**
 * A parameter of a process, node or connection.
 */
public class ElementParameter implements IElementParameter {

    /** Tokens of SHOW_IF / NOT_SHOW_IF: parentheses, operators, quoted literals, words. */
    private static final Pattern TOKEN = Pattern.compile("\\(|\\)|==|!=|'[^']*'|\"[^\"]*\"|[^\\s()=!'\"]+");

    private String name;
    private Object value;
    private String displayName;
    private EParameterFieldType fieldType;
    private EComponentCategory category;
    private Object defaultValue;
    private boolean required;
    private String showIf;
    private String notShowIf;
    private Object[] listItemsValue = new Object[0];
    private String[] listItemsDisplayName = new String[0];

    /**
     * @param element the process, node or connection that owns the parameter; the stand-in keeps
     *        no reference to it
     */
    public ElementParameter(IElement element) {
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public void setValue(Object value) {
        this.value = value;
    }

    /**
     * @return the display name, else the name
     */
    @Override
    public String getDisplayName() {
        return displayName != null ? displayName : name;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public EParameterFieldType getFieldType() {
        return fieldType;
    }

    public void setFieldType(EParameterFieldType fieldType) {
        this.fieldType = fieldType;
    }

    @Override
    public EComponentCategory getCategory() {
        return category;
    }

    public void setCategory(EComponentCategory category) {
        this.category = category;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    @Override
    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    @Override
    public String getShowIf() {
        return showIf;
    }

    public void setShowIf(String showIf) {
        this.showIf = showIf;
    }

    @Override
    public String getNotShowIf() {
        return notShowIf;
    }

    public void setNotShowIf(String notShowIf) {
        this.notShowIf = notShowIf;
    }

    @Override
    public Object[] getListItemsValue() {
        return listItemsValue;
    }

    public void setListItemsValue(Object[] listItemsValue) {
        this.listItemsValue = listItemsValue;
    }

    @Override
    public String[] getListItemsDisplayName() {
        return listItemsDisplayName;
    }

    public void setListItemsDisplayName(String[] listItemsDisplayName) {
        this.listItemsDisplayName = listItemsDisplayName;
    }

    /**
     * Evaluates SHOW_IF and NOT_SHOW_IF ({@code NAME == 'value'}, {@code !=}, {@code and}, {@code or},
     * parentheses) against the values of the sibling parameters; a name not found has no value.
     */
    @Override
    public boolean isShow(List<? extends IElementParameter> listParam) {
        return (showIf == null || new Condition(showIf, listParam).evaluate())
                && (notShowIf == null || !new Condition(notShowIf, listParam).evaluate());
    }

    @Override
    public boolean isValueSetToDefault() {
        return Objects.equals(value, defaultValue);
    }

    /**
     * A SHOW_IF / NOT_SHOW_IF expression: or-terms of and-terms of comparisons or parenthesized
     * expressions.
     */
    private static final class Condition {

        private final List<String> tokens = new ArrayList<>();
        private final List<? extends IElementParameter> parameters;
        private int position;

        Condition(String expression, List<? extends IElementParameter> parameters) {
            Matcher matcher = TOKEN.matcher(expression);
            while (matcher.find()) {
                tokens.add(matcher.group());
            }
            this.parameters = parameters;
        }

        boolean evaluate() {
            boolean result = or();
            if (position != tokens.size()) {
                throw new IllegalArgumentException("Cannot evaluate condition " + tokens);
            }
            return result;
        }

        private boolean or() {
            boolean result = and();
            while (next("or")) {
                result = and() || result;
            }
            return result;
        }

        private boolean and() {
            boolean result = comparison();
            while (next("and")) {
                result = comparison() && result;
            }
            return result;
        }

        private boolean comparison() {
            if (next("(")) {
                boolean result = or();
                if (!next(")")) {
                    throw new IllegalArgumentException("Missing ) in condition " + tokens);
                }
                return result;
            }
            if (position + 3 > tokens.size()) {
                throw new IllegalArgumentException("Incomplete condition " + tokens);
            }
            String parameterName = tokens.get(position++);
            String operator = tokens.get(position++);
            String literal = tokens.get(position++).replaceAll("^['\"]|['\"]$", "");
            boolean equal = literal.equals(valueOf(parameterName));
            if ("==".equals(operator)) {
                return equal;
            }
            if ("!=".equals(operator)) {
                return !equal;
            }
            throw new IllegalArgumentException("Unknown operator " + operator + " in condition " + tokens);
        }

        private boolean next(String token) {
            if (position < tokens.size() && tokens.get(position).equalsIgnoreCase(token)) {
                position++;
                return true;
            }
            return false;
        }

        private String valueOf(String parameterName) {
            for (IElementParameter parameter : parameters) {
                if (parameterName.equals(parameter.getName())) {
                    return String.valueOf(parameter.getValue());
                }
            }
            return null;
        }
    }
}
