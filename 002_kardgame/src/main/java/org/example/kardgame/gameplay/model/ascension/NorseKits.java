/*
 * Registers the Odin kit. Its six grants follow Kit's order from EPIC 2 to GODLIKE 3, and the
 * first five tweak or unlock Gungnir's Charge.
 */
package org.example.kardgame.gameplay.model.ascension;

import static org.example.kardgame.gameplay.model.ascension.Kit.clause;
import static org.example.kardgame.gameplay.model.ascension.Kit.num;

import java.util.Map;

final class NorseKits {

    private NorseKits() {
    }

    static void addTo(Map<String, Kit> k) {
        final String SPEAR = "Gungnir's Charge";
        // The GODLIKE 3 grant names a different ability, so it describes as "Huginn and Muninn: a
        // third Odin's Bird".
        k.put("Odin", new Kit(
                num(SPEAR, "bleed", 1, "+1 Bleed"),
                clause(SPEAR, "Sleipnir's Stride", "the charge reaches 1 tile further"),
                num(SPEAR, "current", 10, "+10% Lightning Current chance"),
                clause(SPEAR, "Raven Storm",
                        "enemies hit by a bird's death also get Lightning Current"),
                num(SPEAR, "bleedTurns", 1, "+1 Bleed turn"),
                num("Huginn and Muninn", "ravens", 1, "a third Odin's Bird")));
    }
}
