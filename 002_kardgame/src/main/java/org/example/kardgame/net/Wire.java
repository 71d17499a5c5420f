/*
 * Packs text fields into one tab-separated line and splits such a line back into fields. Escapes
 * let tabs, newlines and backslashes inside a field survive the trip.
 */
package org.example.kardgame.net;

import java.util.ArrayList;
import java.util.List;

/**
 * One line of the match connection: tab-separated fields, with backslash, tab, CR and LF
 * backslash-escaped, so a field may hold any text, the empty string included.
 */
public final class Wire {

    private Wire() {}

    public static String line(String... fields) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < fields.length; i++) {
            if (i > 0) b.append('\t');
            // A null field is written as the empty string, so null and "" look the same on the
            // reading side.
            String f = fields[i] == null ? "" : fields[i];
            // Backslashes are doubled first; doing it later would double the backslashes the other
            // escapes add. For example, the field a<TAB>b becomes a\tb.
            b.append(f.replace("\\", "\\\\").replace("\t", "\\t").replace("\r", "\\r").replace("\n", "\\n"));
        }
        return b.toString();
    }

    public static List<String> fields(String line) {
        List<String> out = new ArrayList<>();
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '\t') {
                out.add(b.toString());
                b.setLength(0);
            } else if (c == '\\' && i + 1 < line.length()) {
                char n = line.charAt(++i);
                b.append(n == 't' ? '\t' : n == 'n' ? '\n' : n == 'r' ? '\r' : n);
            } else {
                b.append(c);
            }
        }
        // The last field is always added, so line("a", "") gives "a\t", which splits back to ["a",
        // ""]. An empty line splits to one empty field.
        out.add(b.toString());
        return out;
    }
}
