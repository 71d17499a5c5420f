package org.example.kardgame.gameplay.model.spell.mythos;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.example.kardgame.gameplay.model.board.Board;
import org.example.kardgame.gameplay.model.board.PlayerAvatar;
import org.example.kardgame.gameplay.model.board.Tile;
import org.example.kardgame.gameplay.model.board.TileAttachment;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.card.MythosSpellCard;
import org.example.kardgame.gameplay.model.combat.BattleStats;
import org.example.kardgame.gameplay.model.combat.CombatEvent;
import org.example.kardgame.gameplay.model.combat.Crit;
import org.example.kardgame.gameplay.model.combat.HitKind;
import org.example.kardgame.gameplay.model.combat.RepBonus;
import org.example.kardgame.gameplay.model.enums.BoardSide;
import org.example.kardgame.gameplay.model.enums.CardRank;
import org.example.kardgame.gameplay.model.enums.PlayerId;
import org.example.kardgame.gameplay.model.game.GameRng;
import org.example.kardgame.gameplay.model.game.GameState;
import org.example.kardgame.gameplay.model.modifier.Modifier;
import org.example.kardgame.gameplay.model.modifier.Status;
import org.example.kardgame.gameplay.model.player.Player;

/**
 * One-call effect helpers for the Mythos skills: resolve targets around the clicked tile, then apply damage, heals,
 * statuses, stat changes and zones. Every visible effect records a combat event so the board can show it.
 */
public final class SkillCast {

    /** Converts turns to board rounds (two rounds per turn). */
    public static int rounds(int n) {
        // One turn is two board rounds, so rounds(3) is 6.
        return 2 * n;
    }

    /** A lasting effect's countdown: durations up to turns(1) pass through unchanged; anything longer, and
     *  PERMANENT, becomes turns(LASTING_TURNS). */
    static int lasting(int statusTurns) {
        // Up to turns(1) = 2 the value passes through, and so do 0 and negatives other than
        // PERMANENT. So lasting(1) is 1, lasting(3) is 6 and lasting(PERMANENT) is 6. PERMANENT
        // (-1) is tested separately because it would otherwise pass the <= check and stay
        // permanent.
        return statusTurns != PERMANENT && statusTurns <= turns(1) ? statusTurns : turns(LASTING_TURNS);
    }

    public static final int PERMANENT = -1;

    /** Countdown value for an effect meant to last {@code n} turns (one extra tick). */
    public static int turns(int n) {
        // For example, turns(5) is 6, the countdown used for LASTING_TURNS.
        return n + 1;
    }

    public static final int LASTING_TURNS = 5;

    /** Zone duration in turns: anything longer than one turn becomes five. */
    static int lastingRounds(int turns) {
        // One or less, including 0 and negatives, passes through unchanged. For example, 3 becomes
        // 5, which zone() then doubles to 10 rounds.
        return turns > 1 ? 5 : turns;
    }

    /** Statuses that act every turn; at the duration cap they run for LASTING_TURNS. */
    private static final Set<Status> EVERY_TURN = EnumSet.of(Status.BURNING, Status.BLEEDING, Status.POISONED,
            Status.FROSTBITE, Status.REGENERATION, Status.DISTRACTION);

    public final SkillDef def;
    public final MythosSpellCard card;
    public final GameState game;
    public final Board board;
    public final PlayerId caster;
    /** Tile the click landed on (the footprint is derived from it). */
    public final Tile anchor;
    public final CardRank rank;
    public final int n, m;
    public final Random rng = GameRng.get();

    /**
     * Starts false; returnCard() only ever sets it, so once set it stays set for this cast.
     */
    private boolean returns;

    public SkillCast(SkillDef def, MythosSpellCard card, GameState game, Tile anchor) {
        this.def = def;
        this.card = card;
        this.game = game;
        this.board = game.getBoard();
        // Fixed when the cast is built. Every ally and enemy test, ownership change and hero
        // lookup below uses this player.
        this.caster = game.getCurrentPlayerId();
        this.anchor = anchor;
        this.rank = card.getRank();
        // n and m are read once for the card's rank here, so they stay as they were at
        // construction.
        this.n = def.n(rank);
        this.m = def.m(rank);
    }

    /** Marks the card to go back to the caster's hand after this cast. */
    public void returnCard() {
        this.returns = true;
    }

    public boolean cardReturns() {
        return returns;
    }

    // ---------------------------------------------------------------------
    // Resolution
    // ---------------------------------------------------------------------

    /** The living creature on the clicked tile, or null. */
    public CreatureCard target() {
        // Null when nothing was clicked, the tile is empty, it holds a non-creature, or the
        // creature is dead.
        return anchor != null && anchor.getCard() instanceof CreatureCard c && c.isAlive() ? c : null;
    }

    /** True for a creature owned by the caster or an ally. */
    public boolean isAlly(CreatureCard c) {
        return c != null && caster.isAlliedWith(c.getOwnerId());
    }

    /** True for a creature owned by an enemy of the caster. */
    public boolean isEnemy(CreatureCard c) {
        return c != null && caster.isEnemyOf(c.getOwnerId());
    }

    public List<Tile> tiles() {
        // The footprint is asked for again on every call, so creatures(), enemies() and allies()
        // always start from the current board.
        return def.footprint(board, anchor, caster);
    }

    public List<CreatureCard> creatures() {
        List<CreatureCard> out = new ArrayList<>();
        for (Tile t : tiles()) {
            // Dead creatures still standing on a tile are skipped.
            if (t.getCard() instanceof CreatureCard c && c.isAlive()) out.add(c);
        }
        return out;
    }

    public List<CreatureCard> enemies() {
        return creatures().stream().filter(this::isEnemy).toList();
    }

    public List<CreatureCard> allies() {
        return creatures().stream().filter(this::isAlly).toList();
    }

    /** Every living creature on the whole board, regardless of where the click landed. */
    public List<CreatureCard> everyone() {
        return board.getAllCreatures().stream().filter(CreatureCard::isAlive).toList();
    }

    /** Every living enemy creature on the whole board. */
    public List<CreatureCard> allEnemies() {
        return everyone().stream().filter(this::isEnemy).toList();
    }

    /** Every living allied creature on the whole board (includes the caster's own). */
    public List<CreatureCard> allAllies() {
        return everyone().stream().filter(this::isAlly).toList();
    }

    public Tile tileOf(CreatureCard c) {
        return board.getCreatureTile(c);
    }

    public Player player(PlayerId id) {
        return game.getPlayer(id);
    }

    public Player me() {
        return game.getPlayer(caster);
    }

    /** The enemy avatar covering the clicked row; falls back to the opposing player. */
    public PlayerId enemyHero() {
        if (anchor != null) {
            PlayerAvatar av = board.getEnemyAvatar(caster, anchor.getRow());
            if (av != null) return av.getPlayerId();
        }
        return game.getEnemyPlayerId(caster);
    }

    /** The avatar on the caster's side covering the clicked row; falls back to the caster. */
    public PlayerId allyHero() {
        BoardSide mine = board.getPlayerSide(caster);
        if (anchor != null) {
            for (PlayerAvatar av : board.getAllAvatars().values())
                if (av.getSide() == mine && av.coversRow(anchor.getRow())) return av.getPlayerId();
        }
        return caster;
    }

    /** The avatar on the clicked board half covering the clicked row. Without one, the caster if that half is
     *  theirs, else the opposing player; the caster when nothing was clicked. */
    public PlayerId heroOnClickedSide() {
        if (anchor == null) return caster;
        // Columns below cols / 2 count as LEFT. With 7 columns, 0 to 2 are LEFT and 3 to 6 are
        // RIGHT, so the middle column belongs to RIGHT.
        BoardSide side = anchor.getCol() < board.getCols() / 2 ? BoardSide.LEFT : BoardSide.RIGHT;
        for (PlayerAvatar av : board.getAllAvatars().values())
            if (av.getSide() == side && av.coversRow(anchor.getRow())) return av.getPlayerId();
        return board.getPlayerSide(caster) == side ? caster : game.getEnemyPlayerId(caster);
    }

    // ---------------------------------------------------------------------
    // Resources
    // ---------------------------------------------------------------------

    /** Draw up to count cards for a player; returns how many were actually drawn. */
    public int draw(PlayerId who, int count) {
        Player p = player(who);
        int drawn = 0;
        // Every one of the count attempts is made even after a failed draw; only successes are
        // counted. An unknown player yields 0.
        for (int i = 0; p != null && i < count; i++) if (p.drawCard()) drawn++;
        return drawn;
    }

    /** The card in the player's hand with the highest current cooldown, or null. */
    public org.example.kardgame.gameplay.model.card.Card slowestInHand(PlayerId who) {
        Player p = player(who);
        if (p == null) return null;
        // Empty hand gives null. On equal cooldowns Stream.max keeps the earlier card in hand.
        return p.getHand().stream().max(java.util.Comparator.comparingInt(org.example.kardgame.gameplay.model.card.Card::getCurrentCooldown)).orElse(null);
    }

    // ---------------------------------------------------------------------
    // Effects — each records a combat event so the history shows what happened.
    // ---------------------------------------------------------------------

    /** Effect-only mark on one creature. */
    public void fx(CreatureCard c) {
        Tile t = c == null ? null : tileOf(c);
        // No event is recorded for a null creature or one that is no longer on the board.
        if (t != null) game.recordInChain(CombatEvent.spellFx(def.id(), c, t).flipped(fromRight()).castBy(caster));
    }

    /** True when the caster plays from the right side of the board. */
    private boolean fromRight() {
        return board.getPlayerSide(caster) == BoardSide.RIGHT;
    }

    public void fx(List<CreatureCard> cs) {
        for (CreatureCard c : cs) fx(c);
    }

    /** Effect-only mark on a tile, with or without a creature on it. */
    public void fxTile(Tile t) {
        if (t != null) game.recordInChain(CombatEvent.spellFx(def.id(), t.getCard() instanceof CreatureCard c ? c : null, t).flipped(fromRight()).castBy(caster));
    }

    /** Effect-only mark on an area: one mark over its bounding box. */
    public void fxArea(List<Tile> tiles) {
        // Min bounds start at MAX_VALUE and max bounds at -1, so r1 < 0 below means the list was
        // empty or held only nulls.
        int r0 = Integer.MAX_VALUE;
        int c0 = Integer.MAX_VALUE;
        int r1 = -1;
        int c1 = -1;
        for (Tile t : tiles) {
            if (t == null) continue;
            r0 = Math.min(r0, t.getRow());
            c0 = Math.min(c0, t.getCol());
            r1 = Math.max(r1, t.getRow());
            c1 = Math.max(c1, t.getCol());
        }
        if (r1 < 0) return;
        // Only the two corners are sent. For tiles (2,3) and (4,1) the mark spans (2,1) to (4,3),
        // including tiles not in the list.
        game.recordInChain(CombatEvent.spellFxArea(def.id(), board.getTile(r0, c0), board.getTile(r1, c1)).flipped(fromRight()).castBy(caster));
    }

    /** Effect-only mark on a player's portrait. */
    public void fxHero(PlayerId hero) {
        if (hero != null) game.recordInChain(CombatEvent.spellFxOnHero(def.id(), hero).flipped(fromRight()).castBy(caster));
    }

    /** Spell damage to a creature as the given element, rolled through the skill's crit. HOLY marks the target
     *  Sanctified for the duration of the hit; FIRE damage lets Ra answer. Returns the health lost. */
    public int damage(CreatureCard c, int amount, Element el) {
        if (c == null || !c.isAlive() || amount <= 0) return 0;
        Tile at = tileOf(c);
        boolean holy = el == Element.HOLY;
        // The status must be on before the hit is applied so that the hit sees it. It is removed
        // afterwards only if the target survived.
        if (holy) c.applyStatus(Status.SANCTIFIED, 1, PERMANENT);
        int before = c.getHealth();
        // The crit roll wraps only this damage call, using the caster's bonus for the skill's
        // class.
        Crit.forSkill(RepBonus.of(caster, def.cls()), () -> c.applyIncomingDamage(amount, el.kind()));
        int lost = before - c.getHealth();
        if (holy && c.isAlive()) c.removeStatus(Status.SANCTIFIED);
        // An absorbed hit still shows its strength even when no health was lost
        int shown = Math.max(lost, c.getLastHitStrength());
        if (shown > 0) {
            // Stats count the health actually lost, while the event shows the larger absorbed
            // strength.
            BattleStats.damage(null, c, lost);
            game.recordInChain(CombatEvent.spellDamage(def.id(), c, at, shown).withHit(HitKind.of(el)));
        }
        // Ra answers only when fire took real health, whether or not the target died. A fully
        // absorbed fire hit does not trigger it.
        if (el == Element.FIRE && lost > 0) org.example.kardgame.gameplay.model.ability.egyptian.RaAbility.answerFire(c, game);
        return lost;
    }

    /**
     * One spell stroke landing on many creatures: the whole batch is marked first, then every victim takes the
     * damage. Returns who actually took damage.
     */
    public List<CreatureCard> hit(List<CreatureCard> cs, int amount, Element el) {
        // Every mark goes into the chain before any damage event, so the whole batch shows at
        // once. A dead creature still on a tile is marked but not damaged.
        fx(cs);
        List<CreatureCard> hurt = new ArrayList<>();
        for (CreatureCard c : cs)
            if (damage(c, amount, el) > 0) hurt.add(c);
        return hurt;
    }

    /** Kill outright; returns the health the removal took. */
    public int kill(CreatureCard c) {
        if (c == null || !c.isAlive()) return 0;
        int hp = c.getHealth();
        SkillRules.kill(c, def.id());
        // Measured as health before minus after, so the result is whatever the removal actually
        // took.
        return hp - c.getHealth();
    }

    /** Flat damage to a hero. */
    public void heroDamage(PlayerId hero, int amount) {
        SkillRules.heroHit(hero, amount, def.id());
    }

    /** Heals a creature and records the heal; returns the health gained. */
    public int heal(CreatureCard c, int amount) {
        if (c == null || !c.isAlive() || amount <= 0) return 0;
        int before = c.getHealth();
        // Only the health actually gained is recorded. Healing a creature at full health records
        // nothing.
        c.heal(amount);
        int gained = c.getHealth() - before;
        if (gained > 0) {
            org.example.kardgame.gameplay.model.combat.BattleStats.heal(gained);
            game.recordInChain(CombatEvent.spellHeal(def.id(), c, tileOf(c), gained));
        }
        return gained;
    }

    /** Raises the creature's max health by amount through a lasting modifier, then heals the same amount. */
    public void life(CreatureCard c, int amount) {
        if (c == null || amount <= 0) return;
        c.addModifier(new org.example.kardgame.gameplay.model.modifier.Modifier(
                "STAT::MAX_HEALTH_BONUS", amount, lasting(PERMANENT)));
        // The modifier goes on before the heal, so the heal is applied against the raised maximum.
        heal(c, amount);
    }

    /** Heal a hero. */
    public void heroHeal(PlayerId hero, int amount) {
        Player p = player(hero);
        if (p == null || amount <= 0) return;
        int before = p.getHealth();
        p.heal(amount);
        int gained = p.getHealth() - before;
        if (gained > 0) {
            org.example.kardgame.gameplay.model.combat.BattleStats.heal(gained);
            game.recordInChain(CombatEvent.spellHealHero(def.id(), hero, gained));
        }
    }

    /** +delta attack with the capped lasting duration. */
    public void attack(CreatureCard c, int delta) { attack(c, delta, PERMANENT); }

    /** +delta attack for the given turns, through the modifier pipeline. */
    public void attack(CreatureCard c, int delta, int turns) {
        if (c == null || delta == 0) return;
        // A negative delta lowers attack through the same path; zero is ignored.
        c.addModifier(new org.example.kardgame.gameplay.model.modifier.Modifier("STAT::DAMAGE_BONUS", delta, lasting(turns)));
    }

    /** Generic stat buff through the modifier pipeline. */
    public void stat(CreatureCard c, String key, int delta, int turns) {
        if (c == null || delta == 0) return;
        c.addModifier(new org.example.kardgame.gameplay.model.modifier.Modifier(key, delta, lasting(turns)));
    }

    /** Apply a status to a living creature. Its duration is capped through {@link #lasting}, except for DOOMED,
     *  which keeps the requested duration. */
    public void status(CreatureCard c, Status s, int value, int turns) {
        if (c == null || !c.isAlive()) return;
        // Everything except DOOMED leaves here with a finite countdown, because lasting() never
        // returns PERMANENT. So the PERMANENT branch below is reached only by DOOMED. For example,
        // BURNING for 10 turns becomes 6 here and then 5 below, while STUN for 1 stays 1.
        if (s != Status.DOOMED) turns = lasting(turns);
        // Per-turn statuses at the cap run for LASTING_TURNS
        if (EVERY_TURN.contains(s) && turns == turns(LASTING_TURNS)) turns = LASTING_TURNS;
        // Reapplying a permanent status keeps the higher of the old and new values
        if (turns == PERMANENT && c.modifiers().hasStatus(s)) {
            value = Math.max(value, c.modifiers().statusValue(s));
            c.removeStatus(s);
        }
        c.applyStatus(s, value, turns);
    }

    /** Status applied with the PERMANENT duration (subject to the same cap as {@link #status}). */
    public void permanent(CreatureCard c, Status s, int value) {
        status(c, s, value, PERMANENT);
    }

    /** Takes control of a creature for a while: it gets CHARMED (value = its true owner's seat + 1) and passes to
     *  the caster. Creatures under Arctic Barrier, or already truly the caster's, are left alone. */
    public void charm(CreatureCard c) {
        if (c == null || !c.isAlive() || c.modifiers().hasStatus(Status.ARCTIC_BARRIER)) return;
        PlayerId home = SkillRules.trueOwner(c);
        // Compared with the true owner, not the current one.
        if (home == caster) return;
        // The status goes on while the creature still has its old owner. The owner is changed and
        // turn state reset only afterwards.
        status(c, Status.CHARMED, home.seat() + 1, turns(LASTING_TURNS));
        c.setOwnerId(caster);
        c.resetTurnState();
    }

    /** Bounce ("return to hand, cooldown halved"). */
    public boolean bounce(CreatureCard c) {
        if (c == null) return false;
        int ini = c.getInitialCooldown();
        // Halved rounding up: 5 becomes 3, 4 becomes 2, 0 stays 0.
        return game.returnToHand(c, (ini + 1) / 2);
    }

    /** "Loses m life": direct health loss, recorded as a drain hit. */
    public void loseLife(CreatureCard c, int amount) {
        if (c == null || !c.isAlive() || amount <= 0) return;
        int before = c.getHealth();
        // Unlike damage(), this has no element, no crit roll and no BattleStats entry.
        c.takeDamage(amount);
        int lost = before - c.getHealth();
        if (lost > 0)
            game.recordInChain(CombatEvent.spellDamage(def.id(), c, tileOf(c), lost).withHit(org.example.kardgame.gameplay.model.combat.HitKind.DRAIN));
    }

    /** Push every still-living creature in the list by {@code tiles}, toward the opponent of the caster's side.
     *  The creature nearest the enemy goes first so the ones behind it have room; each actual move is recorded. */
    public void knockBack(List<CreatureCard> cs, int tiles) {
        // A left-side caster pushes toward higher columns, a right-side caster toward lower ones.
        int dir = board.getPlayerSide(caster) == BoardSide.LEFT ? 1 : -1;
        List<CreatureCard> order = new ArrayList<>(cs);
        // Creatures without a tile must go before sorting, because the sort key reads their
        // column.
        order.removeIf(c -> !c.isAlive() || tileOf(c) == null);
        // The one furthest along the push direction moves first. For a left caster with creatures
        // at columns 2 and 5, the one at 5 goes first.
        order.sort(java.util.Comparator.comparingInt(c -> -dir * tileOf(c).getCol()));
        for (CreatureCard c : order) {
            Tile from = tileOf(c);
            // The start tile is captured before the push. A move is recorded only when at least
            // one tile was covered.
            if (board.push(c, 0, dir, tiles) > 0) game.recordInChain(CombatEvent.move(c, from, tileOf(c)));
        }
    }

    /** Replaces the creature with its one-rank-lower version on the same tile, keeping owner, turn state and (at
     *  most) its current health. At the lowest rank, or when no lower version exists, it loses orLife life instead. */
    public void rankDown(CreatureCard c, int orLife) {
        if (c == null || !c.isAlive()) return;
        int tier = c.getRank().getTier();
        // The lower rank is taken by ordinal one below the tier, so CardRank must be declared in
        // tier order.
        CreatureCard lower = tier == 0 ? null : org.example.kardgame.gameplay.model.card.MythosSpellCard.reranker.apply(c, org.example.kardgame.gameplay.model.enums.CardRank.values()[tier - 1]);
        Tile at = tileOf(c);
        // A creature that is off the board also falls back to losing life.
        if (lower == null || at == null) { loseLife(c, orLife); return; }
        lower.setOwnerId(c.getOwnerId());
        lower.setHasMovedThisTurn(c.hasMovedThisTurn());
        lower.setHasAttackedThisTurn(c.hasAttackedThisTurn());
        // The lower rank does not heal the creature: it keeps no more health than it had
        int keep = Math.min(lower.getHealth(), c.getHealth());
        // For example, lower max 8 and current 5 means the new card takes 3 and keeps 5; current
        // 12 means it keeps its own 8.
        if (keep < lower.getHealth()) lower.takeDamage(lower.getHealth() - keep);
        // The old card is removed first so the tile is free for the new one.
        at.removeCard();
        at.placeCard(lower);
    }

    /** Returns up to {@code count} random cards of the given kind from the player's graveyard to their hand; returns
     *  how many came back. Creatures come back with base stats and a fresh turn state, and every returned card has
     *  its cooldown reset. Stops when the hand is full. */
    public int recall(PlayerId who, Class<? extends org.example.kardgame.gameplay.model.card.Card> kind, int count) {
        Player p = player(who);
        if (p == null) return 0;
        // Works on a filtered copy so taking cards from the graveyard does not disturb the loop. A
        // count of zero or less returns 0.
        java.util.List<org.example.kardgame.gameplay.model.card.Card> pool = new java.util.ArrayList<>(
                p.getGraveyard().stream().filter(kind::isInstance).toList());
        // The shuffle with the game's random source decides which cards come back.
        java.util.Collections.shuffle(pool, rng);
        int back = 0;
        for (org.example.kardgame.gameplay.model.card.Card k : pool) {
            if (back >= count || p.isHandFull()) break;
            p.takeFromGraveyard(k);
            if (k instanceof CreatureCard cc) {
                cc.restoreBase();
                cc.resetTurnState();
            }
            k.resetCooldown();
            p.addToHand(k);
            back++;
        }
        return back;
    }

    /** The player shuffles their hand back into the deck and draws as many cards plus {@code extra}; with
     *  {@code haste > 0} every card then in hand has its cooldown hastened by that much. */
    public void redraw(org.example.kardgame.gameplay.model.player.Player p, int extra, int haste) {
        if (p == null) return;
        java.util.List<org.example.kardgame.gameplay.model.card.Card> old = p.getHand();
        for (org.example.kardgame.gameplay.model.card.Card k : old) { p.removeCardFromHand(k); p.getDeckObject().add(k); }
        // The shuffle runs only after every hand card is in the deck, so they mix with the rest.
        p.shuffleDeck();
        for (int i = 0; i < old.size() + extra && p.drawCard(); i++) { }
        if (haste > 0) for (org.example.kardgame.gameplay.model.card.Card k : p.getHand()) k.hastenCooldown(haste);
    }

    /** Every living hero. */
    public java.util.List<PlayerId> heroes() {
        java.util.List<PlayerId> out = new java.util.ArrayList<>();
        for (org.example.kardgame.gameplay.model.player.Player p : game.getAllPlayers())
            if (p.isAlive()) out.add(p.getPlayerId());
        return out;
    }

    /** Cards left in the decks of the caster's side (mine=true) or of the enemy side (mine=false). */
    public int teamDeck(boolean mine) {
        int total = 0;
        for (org.example.kardgame.gameplay.model.player.Player p : game.getAllPlayers())
            if (caster.isAlliedWith(p.getPlayerId()) == mine) total += p.getDeckSize();
        return total;
    }

    // ---------------------------------------------------------------------
    // Buff/debuff classification for dispels and cleanses
    // ---------------------------------------------------------------------

    private static final Set<Status> GOOD = EnumSet.of(Status.TAUNT,
            Status.INVULNERABLE, Status.SHIELDED, Status.EMPOWERED, Status.UNDYING, Status.WARBOUND,
            Status.CAT_DASH, Status.KNOWING, Status.CHARGED, Status.CLEAVING, Status.COUNTERATTACK, Status.FIRST_STRIKE,
            Status.HEROIC, Status.MARTYR, Status.VIGILANT, Status.CAVALRY_BANE, Status.CHARGING, Status.WINGED,
            Status.PROTECTED, Status.REGENERATION, Status.RESISTANCE, Status.SANCTUARY, Status.ARCTIC_BARRIER,
            Status.GUARDIAN_ANGEL, Status.HOLY_ATTACK, Status.EXPLOSIVE, Status.DECAY, Status.DISTRACTION,
            Status.SUNDER);
    /**
     * A status in neither GOOD nor BAD, such as SANCTIFIED or CHARMED, is left alone by both
     * strip() and cleanse().
     */
    private static final Set<Status> BAD = EnumSet.of(Status.STUN,
            Status.SILENCE, Status.ROOT, Status.FROZEN, Status.MARKED, Status.EXPOSED, Status.BURNING,
            Status.BLEEDING, Status.POISONED, Status.SHIELD_LOCK, Status.DISARM, Status.VULNERABLE,
            Status.SKELETAL_CURSE, Status.HOUND_CURSE, Status.FROSTBITE, Status.WALL, Status.UNHEALABLE,
            Status.DECAYING, Status.DOOMED, Status.FATIGUED, Status.WEBBED);

    /** The status a modifier stands for, or null if it is not a (known) status modifier. */
    private static Status statusOf(Modifier m) {
        if (!m.key().startsWith("STATUS::")) return null;
        try {
            // An unknown name after the prefix gives null, so such a modifier is judged by the
            // sign of its value.
            return Status.valueOf(m.key().substring("STATUS::".length()));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Statuses count as positive by the GOOD set; other modifiers when their value is above zero. */
    public static boolean isPositive(Modifier m) {
        Status s = statusOf(m);
        if (s != null) return GOOD.contains(s);
        return m.value() > 0;
    }

    /** Statuses count as negative by the BAD set; other modifiers when their value is below zero. */
    public static boolean isNegative(Modifier m) {
        Status s = statusOf(m);
        if (s != null) return BAD.contains(s);
        return m.value() < 0;
    }

    /** "Clears positive effects": removes every positive modifier on the creature; returns how many were removed. */
    public int strip(CreatureCard c) {
        return c == null ? 0 : c.modifiers().removeIf(SkillCast::isPositive);
    }

    /** Removes the negative modifier with the most turns left (permanent ones count as longest). */
    public boolean cleanse(CreatureCard c) {
        if (c == null) return false;
        org.example.kardgame.gameplay.model.modifier.Modifier worst = null;
        for (org.example.kardgame.gameplay.model.modifier.Modifier mod : c.modifiers().all())
            if (isNegative(mod) && (worst == null || lasts(mod) > lasts(worst)))
                worst = mod;
        if (worst == null) return false;
        c.modifiers().remove(worst);
        return true;
    }

    // Remaining turns, with permanent modifiers ranked longest.
    private static int lasts(Modifier m) {
        // Ranks permanent modifiers above any finite countdown.
        return m.turnsRemaining() == PERMANENT ? Integer.MAX_VALUE : m.turnsRemaining();
    }

    // ---------------------------------------------------------------------
    // Terrain
    // ---------------------------------------------------------------------

    /** Attaches a zone of the given kind and value, owned by the caster, to every tile, marks each tile, then lets
     *  creatures standing there clamp their health. */
    public void zone(List<Tile> tiles, TileAttachment.Kind kind, int value, int turns) {
        for (Tile t : tiles) {
            if (t == null) continue;
            // For example, turns 1 gives 2 rounds and turns 3 gives 5 and then 10 rounds.
            t.setAttachment(new TileAttachment(kind, caster, value, 0, rounds(lastingRounds(turns))).look(def.id()));
            fxTile(t);
        }
        // Health is clamped in a second pass, only after every tile in the area has its zone.
        for (Tile t : tiles)
            if (t != null && t.getCard() instanceof CreatureCard c) c.clampHealth();
    }
}
