package org.example.kardgame.gameplay.model.ability.undead;

import java.util.ArrayList;
import java.util.List;

import org.example.kardgame.gameplay.model.ability.SpecialAbility;
import org.example.kardgame.gameplay.model.board.Board;
import org.example.kardgame.gameplay.model.board.Tile;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.combat.BattleStats;
import org.example.kardgame.gameplay.model.combat.CombatEvent;
import org.example.kardgame.gameplay.model.combat.HitKind;
import org.example.kardgame.gameplay.model.enums.AbilityTrigger;
import org.example.kardgame.gameplay.model.enums.AttackPattern;
import org.example.kardgame.gameplay.model.enums.races.CreatureRace;
import org.example.kardgame.gameplay.model.game.GameState;
import org.example.kardgame.gameplay.model.modifier.Modifier;
import org.example.kardgame.gameplay.model.modifier.Status;
import org.example.kardgame.gameplay.model.player.Player;

/**
 * Undead. <b>Verus</b> — four parts of one creature, one instance per mode.
 * <p>
 * <b>Sentient Blade</b>, <i>on attack</i>: his throw carves his sword into
 * the struck enemy (effect "carve") and he becomes <b>Verus Melee</b>,
 * attacking with twin claws. The carved creature dies &rarr; the sword
 * returns and he can throw it again. <b>Blade Siphon</b>, <i>passive</i>:
 * while carved, every undead on his side draws 1 health a turn from that
 * victim. <b>Soul Sever</b>, <i>on kill</i>: undead he kills cannot
 * reanimate. <b>Possession</b>, <i>on death</i>: killed by an elite, he
 * possesses it, once a game; when it dies, Verus rises on its tile at full
 * health.
 */
public class VerusAbility implements SpecialAbility {

    public static final String VERUS = "Verus";

    public static final String VERUS_MELEE = "Verus Melee";

    /** Health drawn from the victim per undead each turn. */
    public static final int SIPHON = 1;

    public static final String FX_CARVE = "carve";
    public static final String FX_POSSESS = "possess";

    /**
     * Each instance holds exactly one mode. The four parts find each other through part().
     */
    public enum Mode {
        /** Throw, carve, twin-claw; the host's death returns the sword. */
        SENTIENT_BLADE,
        /** Passive — his undead drink from his carved victim. */
        SIPHON,
        /** Undead he kills stay dead. */
        SEVER,
        /** Killed by an elite, possess its body. */
        POSSESSION
    }

    private final Mode mode;

    /** The carved victim; non-null while he is in Verus Melee form. */
    private CreatureCard host;

    /** Possession happens once a game only. */
    private boolean possessed;

    public VerusAbility(Mode mode) {
        this.mode = mode;
    }

    public Mode mode() {
        return mode;
    }

    @Override public AbilityTrigger getTrigger() {
        return switch (mode) {
            case SENTIENT_BLADE -> AbilityTrigger.ON_ATTACK;
            case SIPHON -> AbilityTrigger.PASSIVE;
            case SEVER -> AbilityTrigger.ON_KILL;
            case POSSESSION -> AbilityTrigger.ON_DEATH;
        };
    }

    @Override public String getName() {
        return switch (mode) {
            case SENTIENT_BLADE -> "Sentient Blade";
            case SIPHON -> "Blade Siphon";
            case SEVER -> "Soul Sever";
            case POSSESSION -> "Possession";
        };
    }

    @Override public String getDescription() {
        return switch (mode) {
            case SENTIENT_BLADE -> "Throws his sword at the enemy ahead. It carves in and "
                    + "stays; he becomes Verus Melee: two claw strikes a turn, each "
                    + "double on the enemy with the most health in his row. When the "
                    + "carved creature dies, the sword returns and he throws it again.";
            case SIPHON -> "While his sword is carved in an enemy, every undead on his "
                    + "side siphons 1 health from it each turn.";
            case SEVER -> "An undead he kills cannot reanimate.";
            case POSSESSION -> "Killed by an elite creature, he possesses it, once a "
                    + "game. When it dies, Verus rises on its tile at full health.";
        };
    }

    @Override public boolean showsCastPose() { return false; }

    /** In Verus Melee form his range is cut down to 1. */
    @Override public int rangeBonus(CreatureCard self) {
        // This clamps his range to 1 while in melee form. Range 3 gives 1 - 3 = -2, which makes it
        // 1; range 1 gives 0. A range below 1 is never raised, since the bonus is capped at 0.
        return (mode == Mode.SENTIENT_BLADE && host != null)
                ? Math.min(0, 1 - self.getRange())
                : 0;
    }

    /** Whether he is currently in Verus Melee form. */
    public static boolean inMeleeForm(CreatureCard self) {
        VerusAbility blade = part(self, Mode.SENTIENT_BLADE);
        return blade != null && blade.host != null;
    }

    /** The carved victim, or null. */
    public static CreatureCard swordHost(CreatureCard self) {
        VerusAbility blade = part(self, Mode.SENTIENT_BLADE);
        return blade == null ? null : blade.host;
    }

    @Override
    public void execute(CreatureCard self, Tile selfTile, GameState gameState) {
        switch (mode) {
            case SENTIENT_BLADE -> carve(self, selfTile, gameState);
            case SIPHON -> siphon(self, selfTile, gameState);
            case SEVER -> sever(self);
            case POSSESSION -> possess(self, selfTile, gameState);
        }
    }

    // ── Sentient Blade ───────────────────────────────────────────────────

    private void carve(CreatureCard self, Tile selfTile, GameState gameState) {
        // One carve at a time. Later attacks while carved leave the sword where it is.
        if (host != null) return;   // already carved
        CreatureCard struck = self.getLastTarget();
        // Only a living enemy can be carved. Friends or corpses left as the last target are
        // ignored.
        if (struck == null || !struck.isAlive() || !self.isEnemyOf(struck)) return;
        Tile at = gameState.getBoard().getCreatureTile(struck);
        if (at == null) return;
        host = struck;
        struck.applyStatus(Status.CARVED, 1, Modifier.PERMANENT);
        self.setAttackPattern(AttackPattern.TWIN_CLAW);
        gameState.recordInChain(CombatEvent.formChange(self, selfTile, VERUS_MELEE));
        gameState.recordInChain(
                CombatEvent.statusFx(FX_CARVE, struck, at, selfTile, self));
    }

    /**
     * The carved host dying brings the sword home and ends Verus Melee.
     */
    @Override
    public void onCreatureDied(CreatureCard self, CreatureCard dead, Tile deadTile,
                               GameState gameState) {
        // The host is compared by identity. Deaths of anyone else, or events reaching the other
        // parts, do nothing here.
        if (mode != Mode.SENTIENT_BLADE || dead != host) return;
        returnSword(self, gameState);
    }

    private void returnSword(CreatureCard self, GameState gameState) {
        // CARVED is removed only from a living host. A host found dead keeps the status.
        if (host != null && host.isAlive()) host.removeStatus(Status.CARVED);
        host = null;
        // The attack pattern goes back to single even when he is off the board. Only the visual
        // event depends on his position.
        self.setAttackPattern(AttackPattern.SINGLE);
        Tile at = gameState.getBoard().getCreatureTile(self);
        // The form change is only shown while he is alive on the board.
        if (self.isAlive() && at != null) {
            gameState.recordInChain(CombatEvent.formChange(self, at, VERUS));
        }
    }

    // ── Blade Siphon ─────────────────────────────────────────────────────

    private void siphon(CreatureCard self, Tile selfTile, GameState gameState) {
        // This instance's own host is always null, so the carved victim is read from the blade
        // part.
        VerusAbility blade = part(self, Mode.SENTIENT_BLADE);
        if (blade == null || blade.host == null) return;
        Board board = gameState.getBoard();
        CreatureCard victim = blade.host;
        Tile hostTile = board.getCreatureTile(victim);
        // This catches a host that died or left the board without triggering onCreatureDied, and
        // returns the sword here instead.
        if (!victim.isAlive() || hostTile == null) {
            // The carved victim is gone — the sword comes home.
            blade.returnSword(self, gameState);
            return;
        }
        List<CreatureCard> drinkers = new ArrayList<>();
        for (CreatureCard c : board.getAllCreatures()) {
            // Drinkers are living, unheld undead allies of his that stand on the board.
            if (c.isAlive() && !c.isHeld()
                    && c.getRace() == CreatureRace.UNDEAD
                    && self.isAllyOf(c) && board.getCreatureTile(c) != null) {
                drinkers.add(c);
            }
        }
        if (drinkers.isEmpty()) return;
        // The pool is capped by the victim's health. With 4 drinkers and 3 health, 3 is drawn, so
        // the first three drink 1 each and the fourth gets nothing.
        int drawn = Math.min(drinkers.size() * SIPHON, victim.getHealth());
        // The drawn pool is shared out in order until it runs dry.
        for (int i = 0; i < drinkers.size(); i++) {
            CreatureCard d = drinkers.get(i);
            // Each drinker gets what is left of the pool, up to SIPHON. With drawn 3 and i = 3
            // this gives 0, which stops the loop.
            int share = Math.max(0, Math.min(SIPHON, drawn - i * SIPHON));
            if (share <= 0) break;
            gameState.recordInChain(CombatEvent.siphon(
                    d, board.getCreatureTile(d), hostTile, share, self));
            gameState.healCreature(d, share);
        }
        // The victim loses exactly the total that was healed, dealt by him as a drain after all
        // the heals are recorded.
        gameState.damageCreature(self, victim, drawn, HitKind.DRAIN);
    }

    // ── Soul Sever ───────────────────────────────────────────────────────

    private void sever(CreatureCard self) {
        // This copies the list, so adding the primary never alters the list getLastTargets
        // returns.
        List<CreatureCard> victims = new ArrayList<>(self.getLastTargets());
        CreatureCard primary = self.getLastTarget();
        // The primary is added only when missing, so no victim is handled twice.
        if (primary != null && !victims.contains(primary)) victims.add(primary);
        for (CreatureCard v : victims) {
            // Only dead enemy undead are marked. Living, non-undead or friendly targets are left
            // alone.
            if (v != null && !v.isAlive()
                    && v.getRace() == CreatureRace.UNDEAD
                    && self.isEnemyOf(v)) {
                v.markReanimated();
            }
        }
    }

    // ── Possession ───────────────────────────────────────────────────────

    private void possess(CreatureCard self, Tile selfTile, GameState gameState) {
        // Any carve ends with his death.
        VerusAbility blade = part(self, Mode.SENTIENT_BLADE);
        // The carve ends on every death of his, including deaths after Possession has already been
        // used.
        if (blade != null && blade.host != null) {
            if (blade.host.isAlive()) blade.host.removeStatus(Status.CARVED);
            blade.host = null;
        }
        self.setAttackPattern(AttackPattern.SINGLE);
        // The flag is set only after every check passes, so a death that cannot possess does not
        // use up the once-a-game charge.
        if (possessed) return;
        CreatureCard killer = BattleStats.lastHitBy(self);
        // The killer must be another living enemy elite that is not already possessed, so a body
        // never carries two possessions.
        if (killer == null || killer == self || !killer.isAlive()
                || !killer.isElite() || !self.isEnemyOf(killer)
                || killer.modifiers().hasStatus(Status.POSSESSED)) {
            return;
        }
        Tile killerTile = gameState.getBoard().getCreatureTile(killer);
        if (killerTile == null) return;
        possessed = true;
        Player owner = gameState.getPlayer(self.getOwnerId());
        // The killer is marked possessed; on its death Verus rises in its place.
        killer.applyStatus(Status.POSSESSED, 1, Modifier.PERMANENT);
        // The raise captures his owner and his own card. When the possessed killer dies, the same
        // card is pulled from the graveyard, restored and returned single-handed.
        killer.setDeathRaise(new CreatureCard.Raise(rank -> {
            // Verus leaves his owner's graveyard and returns at full health.
            if (owner != null) owner.takeFromGraveyard(self);
            self.restoreBase();
            self.setAttackPattern(AttackPattern.SINGLE);
            return self;
        }, self, Status.POSSESSED));
        gameState.recordInChain(
                CombatEvent.statusFx(FX_POSSESS, killer, killerTile, selfTile, self));
    }

    // ── Part lookup ──────────────────────────────────────────────────────

    private static VerusAbility part(CreatureCard self, Mode mode) {
        if (self == null) return null;
        for (SpecialAbility a : self.getSpecialAbilities()) {
            if (a instanceof VerusAbility v && v.mode == mode) return v;
        }
        return null;
    }
}
