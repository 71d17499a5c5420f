/*
 * Checks that Wire.line keeps awkward fields on one line and that Wire.fields splits that line
 * back into the same fields.
 */
package org.example.kardgame.net;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

class WireTest {

    @Test
    void awkwardFieldsRoundTripOnOneLine() {
        String[] fields = {
                "", "plain", "", "two  spaces ", "tab\there", "line\nbreak", "cr\rlf\r\n",
                "back\\slash", "\\t is not a tab", "\\\\n", "ends with \\",
                "{\"deck\":{\"A, B\":2},\"say\":\"hi\\\"there\"}", "\t\n\\", "" };
        String line = Wire.line(fields);
        assertFalse(line.contains("\n") || line.contains("\r"), line);
        // Only separator tabs may remain, so the 14 fields here give 13 tabs.
        assertEquals(fields.length - 1, line.chars().filter(c -> c == '\t').count(), line);
        assertEquals(List.of(fields), Wire.fields(line));
        // Empty fields at the start and the end must survive the round trip.
        assertEquals(List.of("", "", ""), Wire.fields(Wire.line("", "", "")));
    }
}
