// Stand-in for the studio host: a CONNECTOR of a component descriptor.
package org.talend.designer.core.model.utils.emf.component;

import org.w3c.dom.Element;

/**
 * A connector as declared by a component descriptor; an absent limit is unset.
 */
public class CONNECTORType {

    private final Element connector;

    /**
     * @param connector the descriptor's CONNECTOR element
     */
    public CONNECTORType(Element connector) {
        this.connector = connector;
    }

    public String getCTYPE() {
        return connector.getAttribute("CTYPE");
    }

    /**
     * @return the NAME attribute, or null when absent
     */
    public String getNAME() {
        return text("NAME");
    }

    /**
     * @return the BASE_SCHEMA attribute, or null when absent
     */
    public String getBASESCHEMA() {
        return text("BASE_SCHEMA");
    }

    public int getLINESTYLE() {
        return number("LINE_STYLE");
    }

    public boolean isSetLINESTYLE() {
        return connector.hasAttribute("LINE_STYLE");
    }

    public int getMININPUT() {
        return number("MIN_INPUT");
    }

    public int getMAXINPUT() {
        return number("MAX_INPUT");
    }

    public boolean isSetMAXINPUT() {
        return connector.hasAttribute("MAX_INPUT");
    }

    public int getMINOUTPUT() {
        return number("MIN_OUTPUT");
    }

    public int getMAXOUTPUT() {
        return number("MAX_OUTPUT");
    }

    public boolean isSetMAXOUTPUT() {
        return connector.hasAttribute("MAX_OUTPUT");
    }

    public boolean isBUILTIN() {
        return Boolean.parseBoolean(connector.getAttribute("BUILTIN"));
    }

    public boolean isMULTISCHEMA() {
        return Boolean.parseBoolean(connector.getAttribute("MULTI_SCHEMA"));
    }

    private String text(String attribute) {
        return connector.hasAttribute(attribute) ? connector.getAttribute(attribute) : null;
    }

    /**
     * @return the attribute as a number, 0 when absent
     */
    private int number(String attribute) {
        return connector.hasAttribute(attribute) ? Integer.parseInt(connector.getAttribute(attribute)) : 0;
    }
}
