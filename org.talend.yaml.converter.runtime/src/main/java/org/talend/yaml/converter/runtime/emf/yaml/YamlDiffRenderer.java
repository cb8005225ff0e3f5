package org.talend.yaml.converter.runtime.emf.yaml;

import java.util.ArrayList;
import java.util.List;

/**
 * Renders the line-level differences between two YAML texts as JSON.
 *
 * The result is ready-made JSON text: an array of entries such as
 * {"type":"removed","line":3,"text":"a: 1"} and {"type":"added","line":3,"text":"a: 2"}, where
 * removed lines carry their number in the original text and added lines their number in the
 * converted text. Equal texts give an empty array.
 */
public class YamlDiffRenderer {

    public String toJson(String originalYaml, String convertedYaml) {
        String[] original = splitLines(originalYaml);
        String[] converted = splitLines(convertedYaml);

        // Longest common subsequence table: lcs[i][j] is the LCS length of original[i..] and
        // converted[j..].
        int[][] lcs = new int[original.length + 1][converted.length + 1];
        for (int i = original.length - 1; i >= 0; i--) {
            for (int j = converted.length - 1; j >= 0; j--) {
                lcs[i][j] = original[i].equals(converted[j])
                        ? lcs[i + 1][j + 1] + 1
                        : Math.max(lcs[i + 1][j], lcs[i][j + 1]);
            }
        }

        List<String> entries = new ArrayList<>();
        int i = 0;
        int j = 0;
        while (i < original.length || j < converted.length) {
            if (i < original.length && j < converted.length && original[i].equals(converted[j])) {
                i++;
                j++;
            } else if (j >= converted.length || (i < original.length && lcs[i + 1][j] >= lcs[i][j + 1])) {
                entries.add(entry("removed", i + 1, original[i]));
                i++;
            } else {
                entries.add(entry("added", j + 1, converted[j]));
                j++;
            }
        }
        return "[" + String.join(",", entries) + "]";
    }

    private String[] splitLines(String yaml) {
        if (yaml == null || yaml.isEmpty()) {
            return new String[0];
        }
        return yaml.split("\r?\n", -1);
    }

    private String entry(String type, int line, String text) {
        return "{\"type\":\"" + type + "\",\"line\":" + line + ",\"text\":\"" + escapeJson(text) + "\"}";
    }

    private String escapeJson(String value) {
        StringBuilder escaped = new StringBuilder(value.length() + 8);
        for (int k = 0; k < value.length(); k++) {
            char ch = value.charAt(k);
            if (ch == '"' || ch == '\\') {
                escaped.append('\\').append(ch);
            } else if (ch < 0x20) {
                escaped.append(String.format("\\u%04x", (int) ch));
            } else {
                escaped.append(ch);
            }
        }
        return escaped.toString();
    }
}
