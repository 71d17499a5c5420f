package org.example.standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.example.kardgame.arena.model.ArenaFormat;
import org.example.kardgame.arena.model.ArenaMatch;
import org.example.kardgame.arena.model.ArenaProfile;
import org.example.kardgame.arena.model.RatingChange;
import org.example.kardgame.arena.service.ArenaOpponentSeed;
import org.example.kardgame.arena.service.ArenaService;
import org.example.kardgame.arena.service.HonorShopService;
import org.example.kardgame.arena.service.RatingCalculator;
import org.example.kardgame.shop.model.Currency;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the game server: {@link ArenaService} against the seeded teams of
 * {@link ArenaOpponentSeed}. Results are rated by 002's {@link RatingCalculator} into the
 * account's own ladder entry ({@link Account#arena}) and paid in Honor Medals by
 * {@link HonorShopService#medalsFor}.
 */
@Component
public class ArenaServiceHandler {
    private final ArenaOpponentSeed seed;
    private final RatingCalculator ratings;
    /** Each account's last roster, until its result is reported. */
    private final Map<Long, ArenaMatch> queued = new HashMap<>();

    public ArenaServiceHandler(ArenaOpponentSeed seed, RatingCalculator ratings) {
        this.seed = seed;
        this.ratings = ratings;
    }

    /**
     * The stand-in's choice of roster: the seeded bots nearest the player's rating, leaving out the
     * last roster's so that queuing again meets new faces; the nearest is an enemy, the next an
     * ally, and so on.
     */
    public ArenaMatch queue(String username, ArenaFormat format) {
        Account a = Caller.get();
        ArenaProfile me = a.arena(format);
        ArenaMatch last = queued.get(a.id());
        List<String> seen = new ArrayList<>();
        if (last != null) for (ArenaProfile p : last.seating().values()) seen.add(p.getUsername());
        List<ArenaProfile> near = seed.pool(format).stream().filter(b -> !seen.contains(b.getUsername()))
                .sorted(Comparator.comparingInt(b -> Math.abs(b.getRating() - me.getRating())))
                .limit(format.getTeamSize() * 2L - 1).toList();
        List<ArenaProfile> allies = new ArrayList<>(), enemies = new ArrayList<>();
        for (int i = 0; i < near.size(); i++) (i % 2 == 0 ? enemies : allies).add(near.get(i));
        ArenaMatch match = new ArenaMatch(format, me, allies, enemies);
        queued.put(a.id(), match);
        return match;
    }

    /** A win's change and a loss's, against the roster or, with none, an even match. */
    public RatingChange[] stakes(String username, ArenaFormat format, ArenaMatch match) {
        int rating = Caller.get().arena(format).getRating();
        int own = match == null ? rating : match.friendlyRating(), other = match == null ? rating : match.enemyRating();
        return new RatingChange[]{ratings.change(rating, own, other, true, format),
                ratings.change(rating, own, other, false, format)};
    }

    /** Rates the account's queued match (the client's copy only says who won). */
    public RatingChange report(ArenaMatch match, boolean challengerWon) {
        Account a = Caller.get();
        ArenaMatch m = queued.remove(a.id());
        if (m == null) throw new IllegalStateException("That match was never queued.");
        return rate(a, m, challengerWon);
    }

    /** Rates a match into the player's ladder entry and pays its medals: a reported one, or an online arena battle. */
    RatingChange rate(Account a, ArenaMatch m, boolean challengerWon) {
        ArenaProfile me = m.getPlayer();
        RatingChange change = ratings.change(me.getRating(), m.friendlyRating(), m.enemyRating(), challengerWon, m.getFormat());
        me.apply(change);
        a.wallet.credit(Currency.HONOR, HonorShopService.medalsFor(m.getFormat(), challengerWon));
        return change;
    }
}
