/*
 * Exercises ArenaService through a RemoteApis proxy. queue seats the player with allies and
 * enemies, stakes gives the rating change for a win and for a loss, and report applies one of them
 * and pays honor medals into the client's wallet. The last assertion shows a match can be reported
 * only once.
 */
package org.example.kardgame.arena;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;

import org.example.kardgame.StandIn;
import org.example.kardgame.arena.model.ArenaFormat;
import org.example.kardgame.arena.model.ArenaMatch;
import org.example.kardgame.arena.model.ArenaProfile;
import org.example.kardgame.arena.model.RatingChange;
import org.example.kardgame.arena.service.ArenaService;
import org.example.kardgame.arena.service.HonorShopService;
import org.example.kardgame.net.ClientState;
import org.example.kardgame.net.RemoteApis;
import org.example.kardgame.shop.model.Currency;
import org.junit.jupiter.api.Test;

/** Arena – ranked vs seeded teams: queue a roster, see the stakes, report the result. */
class ArenaTest {
    private final ArenaService arena = RemoteApis.proxy(ArenaService.class);

    /**
     * Collects the usernames in bot seats, used to compare the opponents of two matches.
     */
    private static List<String> bots(ArenaMatch m) {
        return m.seating().values().stream().filter(ArenaProfile::isBot).map(ArenaProfile::getUsername).toList();
    }

    @Test
    void aQueuedMatchIsReportedWithItsRatingChangeAndMedals() {
        String me = StandIn.signUp("arena").getUsername();
        ArenaFormat format = ArenaFormat.TWO_V_TWO;
        ArenaMatch first = arena.queue(me, format);
        assertEquals(me, first.getPlayer().getUsername());
        // In TWO_V_TWO the player gets one ally and faces two enemies.
        assertEquals(List.of(1, 2), List.of(first.getAllies().size(), first.getEnemies().size()));
        ArenaMatch match = arena.queue(me, format);
        assertTrue(Collections.disjoint(bots(first), bots(match)));

        RatingChange[] stakes = arena.stakes(me, format, match);
        // stakes[0] is the win case and stakes[1] the loss case, since report(match, true) returns
        // stakes[0].
        assertTrue(stakes[0].raw() > 0 && stakes[1].raw() < 0);
        int honor = ClientState.WALLET.balance(Currency.HONOR);
        RatingChange result = arena.report(match, true);
        assertEquals(stakes[0], result);
        assertEquals(honor + HonorShopService.medalsFor(format, true), ClientState.WALLET.balance(Currency.HONOR));
        assertThrows(IllegalStateException.class, () -> arena.report(match, true));
    }
}
