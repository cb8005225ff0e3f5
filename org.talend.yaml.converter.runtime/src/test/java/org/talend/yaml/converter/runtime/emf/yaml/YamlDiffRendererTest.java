/*
 * Checks the JSON that YamlDiffRenderer gives for equal texts and for a small line change.
 */
package org.talend.yaml.converter.runtime.emf.yaml;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class YamlDiffRendererTest {

    private final YamlDiffRenderer renderer = new YamlDiffRenderer();

    @Test
    void equalTextsGiveAnEmptyList() {
        assertEquals("[]", renderer.toJson("a: 1\nb: \"x\"\n", "a: 1\nb: \"x\"\n"));
    }

    @Test
    void changedLinesAreRemovedAndAddedWithTheirNumbers() {
        String json = renderer.toJson("a: 1\nb: \"x\"\nc: 3\n", "a: 1\nb: \"y\"\nc: 3\nd: 4\n");
        assertEquals("[{\"type\":\"removed\",\"line\":2,\"text\":\"b: \\\"x\\\"\"},"
                + "{\"type\":\"added\",\"line\":2,\"text\":\"b: \\\"y\\\"\"},"
                + "{\"type\":\"added\",\"line\":4,\"text\":\"d: 4\"}]", json);
    }
}
