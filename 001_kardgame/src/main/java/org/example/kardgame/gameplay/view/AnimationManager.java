/*
 * Plays a chain of combat events on a GameBoardView as timed JavaFX animation, one beat after
 * another, with every wait built from PauseTransitions whose rate follows the board's animation
 * speed. playCombatEvents first pins the board to the state the chain starts from: dying, moving,
 * summoned and effect-bearing creatures are held. It then plans at which event each creature's new
 * statuses and each summoned body are revealed, and hands the list to playEvent. playEvent walks
 * the list by index through callbacks, trying a fixed order of group detectors (throws, soul
 * splits, swaths, columns, rifts, sol-beam sweeps, mass casts, flurries, cleaves, volleys,
 * raises); a matching run is animated as one beat and play resumes after its last index, otherwise
 * the single event is animated by type. State shared across beats lives in the move counter, the
 * two reveal maps and the open-rift map; the first three are cleared by the chain's completion
 * callback, after onChainEnd and before the caller's onDone.
 */
package org.example.kardgame.gameplay.view;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import javafx.animation.PauseTransition;
import javafx.scene.paint.Color;
import javafx.util.Duration;

import org.example.kardgame.gameplay.model.board.Board;
import org.example.kardgame.gameplay.model.board.Tile;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.combat.CombatEvent;
import org.example.kardgame.gameplay.model.combat.CombatEventType;
import org.example.kardgame.gameplay.model.combat.HitKind;
import org.example.kardgame.gameplay.model.enums.AttackPattern;
import org.example.kardgame.gameplay.model.enums.BoardSide;
import org.example.kardgame.gameplay.model.enums.PlayerId;
import org.example.kardgame.gameplay.model.modifier.Status;
import org.example.kardgame.gameplay.view.indicator.SwoopVfx;
import org.example.kardgame.gameplay.view.sprite.SpriteState;
import org.example.kardgame.gameplay.view.vfx.ImpactProfile;
import org.example.kardgame.gameplay.view.vfx.ImpactStyles;
import org.example.kardgame.gameplay.view.vfx.SolBeamVfx;
import org.example.kardgame.gameplay.view.vfx.SpellLaunches;

public class AnimationManager {

    /**
     * Walking time per tile of Chebyshev distance, clamped between MIN_MOVE_MS and MAX_MOVE_MS in
     * animateMove; a 3-tile move takes 720 ms, while a 6-tile move would take 1440 ms and is cut
     * to 1200 ms.
     */
    private static final double MS_PER_TILE  = 240.0;
    private static final double MIN_MOVE_MS  = 240.0;
    /**
     * Time for one leg of a thrown projectile per column, with a 200 ms floor, used by flightFor;
     * 1 column gives 200 ms and 3 columns give 420 ms before boardView.readableMs adjusts it.
     */
    private static final double THROW_MS_PER_TILE = 140.0;
    private static final double MIN_THROW_MS      = 200.0;
    /**
     * Heights, in tiles, handed to startSlide as the arc of a move: no flown-over tiles means a
     * flat slide, one means a hop, more means the flight lift, and a jump uses JUMP_LIFT_TILES
     * whatever it passes over.
     */
    private static final double HOP_LIFT_TILES  = 0.35;
    private static final double JUMP_LIFT_TILES = 0.9;
    /**
     * Fractions of the JUMP sprite sheet's length: the crouch before the slide starts and the time
     * spent in the air; a 680 ms sheet gives a 160 ms crouch and a 360 ms slide.
     */
    private static final double JUMP_CROUCH = 8.0 / 34.0;
    private static final double JUMP_AIR    = 18.0 / 34.0;
    /**
     * Fraction of the LAND sheet skipped when the landing pose starts, passed to
     * setCreatureSpriteStateFrom, whose return value is how long the rest of the landing takes.
     */
    private static final double LAND_SKIP   = 12.0 / 38.0;
    private static final double FLIGHT_LIFT_TILES = 0.6;
    /**
     * Also used by estimateChainDurationMs as the worst-case length of a move or raise beat.
     */
    private static final double MAX_MOVE_MS  = 1200.0;

    /**
     * Time a blow's result stays on screen before the next beat; each landing extends it by the
     * hit-stop milliseconds that landHit returns.
     */
    private static final Duration ATTACK_DURATION = Duration.millis(360);

    /**
     * Windup used when no contact time is known: a follow-up hit in the same swing, where
     * contactMs is -1, or a sprite whose attackContactMs is negative.
     */
    private static final Duration WINDUP_DURATION = Duration.millis(170);

    /**
     * Bounds applied to a measured contact time to get the windup; a 1500 ms contact becomes 1100
     * ms and an 80 ms contact becomes 120 ms.
     */
    private static final double MIN_WINDUP_MS = 120.0;
    private static final double MAX_WINDUP_MS = 1100.0;

    /**
     * The camera moves to the target this long before contact, but never earlier than halfway
     * through the windup; a 600 ms windup moves it at 400 ms, a 300 ms windup at 150 ms. Also the
     * starting amount of the chain estimate.
     */
    private static final double CAM_LEAD_MS = 200.0;
    private static final double SPELL_LAUNCH_MAX_MS = 1400.0;
    /**
     * Delay before a sourced status shows its puppet string and rage flare; WEB_FX_MS is how long
     * a web or venom web shot holds its beat.
     */
    private static final long TAG_LEAD_MS = 450L;
    private static final long WEB_FX_MS  = 1400L;

    /**
     * Beat length of a "dash" status shot.
     */
    private static final long DASH_FX_MS = 860L;
    /**
     * Hold after ability damage and hero damage, and after the last hit of flurries and sol-beam
     * sweeps.
     */
    private static final Duration ABILITY_FX_DURATION = Duration.millis(520);

    /**
     * Floor on any cast hold; castMs takes the longer of this and the pose's sheet length.
     */
    private static final Duration CAST_DURATION = Duration.millis(420);
    private static final Duration DEATH_DURATION = Duration.ZERO;
    /**
     * Length of the board's rage effect plus a 60 ms margin; used as the beat length wherever a
     * rage flare is shown.
     */
    private long rageFxMs() { return (long) boardView.rageFxMs() + 60L; }
    /**
     * Every wait in this class is built here, so the board's animation speed scales all timings
     * alike; the rate is read once when the pause is created, so at speed 2 a 360 ms pause
     * finishes after 180 ms.
     */
    private PauseTransition pause(Duration d) {
        PauseTransition p = new PauseTransition(d);
        p.setRate(boardView.getAnimationSpeed());
        return p;
    }

    private final GameBoardView boardView;
    /**
     * True from the moment the first beat starts until the chain's completion callback runs.
     */
    private boolean animating = false;

    /**
     * Identity-keyed count of MOVE events per creature not yet played; playCombatEvents counts
     * them up front and animateMove and animateTeleport count down. While the count stays above
     * zero after a move, the creature is pinned at that move's destination instead of its final
     * board tile.
     */
    private final Map<CreatureCard, Integer> movesLeft = new IdentityHashMap<>();

    /**
     * Receives voices.beat for each played index and for voice cues that land inside a volley.
     */
    private final BattleVoices voices = new BattleVoices();

    /**
     * Event to creatures whose newly gained statuses stay hidden until that event is revealed;
     * filled by planReveals and emptied entry by entry in reveal.
     */
    private final java.util.Map<CombatEvent, List<CreatureCard>> statusReveals = new java.util.IdentityHashMap<>();

    /**
     * Event to summoned creatures whose bodies stay hidden until that event is revealed; the event
     * is the one chosen by arrivalBeat.
     */
    private final java.util.Map<CombatEvent, List<CreatureCard>> arrivalReveals = new java.util.IdentityHashMap<>();

    /**
     * Called with the event at the start of each beat; when a group plays as one beat, only its
     * first event is passed.
     */
    private Consumer<CombatEvent> onBeat;

    /**
     * Called with the whole list after reveal planning and before the first beat; onChainEnd runs
     * at the start of the completion callback.
     */
    private Consumer<List<CombatEvent>> onChainStart;

    private Runnable onChainEnd;
    public void setOnBeat(Consumer<CombatEvent> listener) { this.onBeat = listener; }

    public void setOnChain(Consumer<List<CombatEvent>> start, Runnable end) {
        this.onChainStart = start;
        this.onChainEnd = end;
    }

    public AnimationManager(GameBoardView boardView) {
        this.boardView = boardView;
    }

    /**
     * The callback chain ends with onDone; on a null or empty list the holds are still cleared and
     * onDone runs at once, inside this call.
     */
    public void playCombatEvents(List<CombatEvent> events, Runnable onDone) {
        if (events == null || events.isEmpty()) {
            boardView.clearStatusFxHolds();
            boardView.clearReplayHolds();
            onDone.run();
            return;
        }
        // Rough upper bound of the whole chain, passed to startDeath for every DEATH before
        // anything animates.
        double chainSpan = estimateChainDurationMs(events);
        // Pre-pass over every event before the first beat: dying creatures start their death,
        // movers are pinned at the from tile of their first move, summons are hidden, and thrown
        // tile effects, web or dash statuses and hosted casters are held.
        for (CombatEvent ev : events) {
            if (ev.getType() ==  CombatEventType.DEATH) {
                CreatureCard d = ev.getCreature();
                Tile from = ev.getFromTile();
                if (d != null && from != null) boardView.startDeath(d, from, chainSpan);
            } else if (ev.getType() == CombatEventType.MOVE) {
                CreatureCard m = ev.getCreature();
                Tile from = ev.getFromTile();
                // merge returns the new count, so only a creature's first MOVE pins it here; later
                // moves are pinned at their own destinations by animateMove.
                if (m != null && from != null && movesLeft.merge(m, 1, Integer::sum) == 1) {
                    boardView.holdCreatureAt(m, from);
                }
            } else if (ev.getType() == CombatEventType.SUMMON) {
                boardView.holdArrival(ev.getCreature());
                boardView.clearDisplayForm(ev.getCreature());
            } else if (ev.getType() == CombatEventType.TILE_ATTACHED && ev.getFx() != null) {
                boardView.holdTileFx(ev.getToTile());
            } else if (ev.getType() == CombatEventType.STATUS_APPLIED && isBaelFx(ev.getFx())) {
                boardView.holdStatusFx(ev.getCreature());
            } else if (ev.getType() == CombatEventType.ABILITY_CAST
                    && boardView.hostOf(ev.getCreature()) != null && ev.getFromTile() != null) {
                boardView.holdCreatureAt(ev.getCreature(), ev.getFromTile());
            }
        }
        // Must run before onChainStart and the first beat, because revealRange on the first index
        // already reads these maps.
        planReveals(events);
        if (onChainStart != null) onChainStart.accept(events);
        animating = true;
        // Completion: onChainEnd runs while animating is still true, then the per-chain maps, the
        // camera and the board holds are reset before the caller's onDone.
        playEvent(events, 0, () -> {
            if (onChainEnd != null) onChainEnd.run();
            animating = false;
            movesLeft.clear();
            statusReveals.clear();
            arrivalReveals.clear();
            boardView.focusReset();
            boardView.clearStatusFxHolds();
            boardView.clearReplayHolds();
            onDone.run();
        });
    }
    /**
     * Sums a worst-case length per event type on top of CAM_LEAD_MS; a MOVE plus a melee
     * ATTACK_CREATURE without projectile art gives 200 + 1200 + 360 + 1100 + 110 = 2970 ms.
     */
    private double estimateChainDurationMs(List<CombatEvent> events) {
        double total = CAM_LEAD_MS;
        for (CombatEvent ev : events) {
            switch (ev.getType()) {
                // A jump counts double; a teleport counts 540 ms plus two portal leads (760 ms)
                // when it names its own effect, so 1300 ms in all.
                case MOVE -> total += ev.isJump()
                        ? MAX_MOVE_MS * 2.0
                        : ev.isTeleport() ? 540.0 + (ev.getFx() != null ? 2.0 * PORTAL_LEAD_MS : 0.0) : MAX_MOVE_MS;
                // Throwers count a fixed 3360 ms; other attackers count the attack hold, the worst
                // windup and 110 ms, plus 780 ms when they fire a projectile.
                case ATTACK_CREATURE, ATTACK_PLAYER -> total += isThrower(ev.getCreature())
                        ? 3360.0
                        : ATTACK_DURATION.toMillis() + MAX_WINDUP_MS + 110.0
                            + (boardView.hasProjectileArt(ev.getCreature()) ? 780.0 : 0.0);
                // Status cases follow the order used in playEvent: soul splits, then card effects
                // (800 ms hold plus the longer of 180 ms and the swoop bound), then web or dash
                // shots, both counted at WEB_FX_MS, then rage flares with the tag lead when a
                // source is set.
                case STATUS_APPLIED -> total += isLegionSoul(ev) ? SOUL_SPLIT_MAX_MS
                        : ev.getFx() != null && !isBaelFx(ev.getFx())
                            ? CARD_FX_HOLD_MS + Math.max(180.0, SWOOP_MAX_MS)
                            : ev.getFx() != null ? WEB_FX_MS : rageFxMs() + (ev.getSource() != null ? TAG_LEAD_MS : 0L);
                case PLAYER_DAMAGE, ABILITY_DAMAGE -> total += ABILITY_FX_DURATION.toMillis()
                        + (ev.getRedirectedFrom() != null ? 180.0 : 0.0);
                // A cast counts its pose length, or a full move length when it reanimates,
                // whichever is longer.
                case ABILITY_CAST -> total += Math.max(castMs(ev.getCreature(), castPose(ev)),
                        "reanimate".equals(ev.getFx()) ? MAX_MOVE_MS : 0.0);
                case SPELL_FX -> total += 2200.0;
                case DODGE -> total += GameBoardView.DODGE_MS;
                case TILE_ATTACHED -> total += ev.getFx() != null ? TILE_LOB_MAX_MS + CARD_FX_HOLD_MS : 0.0;
                case THROW -> total += 3360.0;
                // A raise counts a move length plus CURSE_CLAIM_MS for a curse raise; a rift
                // summon counts RIFT_CONVERT_MAX_MS; other summons count nothing.
                case SUMMON -> total += "reanimate".equals(ev.getFx()) ? MAX_MOVE_MS + (isCurseRaise(ev) ? CURSE_CLAIM_MS : 0.0)
                        : isRiftSummon(ev) ? RIFT_CONVERT_MAX_MS : 0.0;

                // Every other type, such as DEATH, HEAL and STAT_CHANGE, adds nothing.
                default -> { }
            }
        }
        return total;
    }

    public boolean isAnimating() {
        return animating;
    }

    /**
     * Each creature's new statuses are held once and released at the first event in the chain that
     * touches it; each summoned body is released at the event arrivalBeat picks. In
     * [ATTACK_CREATURE on A, STATUS_APPLIED on A], A's statuses show when the attack lands, not
     * when the status beat plays.
     */
    private void planReveals(List<CombatEvent> events) {
        statusReveals.clear();
        arrivalReveals.clear();
        // Identity map used as a set, so two distinct card objects are planned separately even if
        // they compare equal.
        Map<CreatureCard, Boolean> planned = new java.util.IdentityHashMap<>();
        for (int i = 0; i < events.size(); i++) {
            CombatEvent ev = events.get(i);
            CreatureCard c = touched(ev);
            if (c != null && planned.put(c, true) == null) {
                boardView.holdNewStatuses(c);
                statusReveals.computeIfAbsent(ev, k -> new ArrayList<>()).add(c);
            }
            if (ev.getType() == CombatEventType.SUMMON && ev.getCreature() != null) {
                arrivalReveals.computeIfAbsent(arrivalBeat(events, i), k -> new ArrayList<>())
                        .add(ev.getCreature());
            }
        }
    }

    /**
     * Which creature an event visibly lands on, used to pick its reveal event: the target card for
     * hits, summons and buffs, the acting creature for dodges and casts, and none for moves,
     * deaths and the rest.
     */
    private static CreatureCard touched(CombatEvent e) {
        return switch (e.getType()) {
            case ATTACK_CREATURE, SUMMON, SPELL_FX, ABILITY_DAMAGE, STATUS_APPLIED,
                 HEAL, STAT_CHANGE, PUSH, SHIELD_GRANTED -> e.getTargetCard();
            case DODGE, ABILITY_CAST -> e.getCreature();
            default -> null;
        };
    }

    /**
     * Scans forward from a summon: a SPELL_FX or STATUS_APPLIED aimed at the summoned creature
     * before any move, attack, death, ability damage or throw becomes the reveal point; otherwise
     * the summon itself is. For [SUMMON c, STAT_CHANGE, STATUS_APPLIED on c] the body appears with
     * the status; for [SUMMON c, MOVE, STATUS_APPLIED on c] it appears at the summon.
     */
    private static CombatEvent arrivalBeat(List<CombatEvent> events, int summonAt) {
        CreatureCard c = events.get(summonAt).getCreature();
        for (int k = summonAt + 1; k < events.size(); k++) {
            CombatEvent e = events.get(k);
            switch (e.getType()) {
                case MOVE, ATTACK_CREATURE, ATTACK_PLAYER, DEATH, ABILITY_DAMAGE, THROW:
                    return events.get(summonAt);
                case SPELL_FX, STATUS_APPLIED:
                    if (e.getTargetCard() == c) return e;
                    break;
                default:
            }
        }
        return events.get(summonAt);
    }

    /**
     * Removing the entries makes each reveal happen at most once, even when the same event reaches
     * here again.
     */
    private void reveal(CombatEvent e) {
        List<CreatureCard> bodies = arrivalReveals.remove(e);
        if (bodies != null) bodies.forEach(boardView::releaseArrival);
        List<CreatureCard> looks = statusReveals.remove(e);
        if (looks != null) looks.forEach(boardView::releaseStatuses);
    }

    /**
     * Attack events are skipped because the landing code reveals their targets at the moment of
     * contact, not when the group starts; the size check stops at the end of the list.
     */
    private void revealRange(List<CombatEvent> events, int from, int to) {
        for (int k = from; k <= to && k < events.size(); k++)
            if (events.get(k).getType() != CombatEventType.ATTACK_CREATURE) reveal(events.get(k));
    }

    /**
     * Plays events[index] and, through callbacks, everything after it; onAllDone runs once the
     * index passes the end. Group detectors are tried in a fixed order and the first match claims
     * its run, so a spell's damage on more than four targets is taken by massCastEnd before
     * flurryEnd or spellVolleyEnd see it. Beats with no wait, such as HEAL, continue to the next
     * index inside the same call.
     */
    private void playEvent(List<CombatEvent> events, int index, Runnable onAllDone) {
        if (index >= events.size()) {
            onAllDone.run();
            return;
        }
        CombatEvent event = events.get(index);
        // Runs before grouping, so a group reports only its first event.
        if (onBeat != null) onBeat.accept(event);
        // The actor (attacker, caster, thrower or status source) is marked for the beat and
        // released in resumeAt just before the next index starts.
        CreatureCard actor = actorOf(event);
        boardView.markAttacker(actor);
        voices.beat(events, index);
        if (event.getType() == CombatEventType.VOICE_CUE)
            BattleSfx.play(event.getCreature(), event.getFx());
        // Every group branch resumes through this with the index after its last event, so the
        // events inside a group are not played again on their own.
        IntConsumer resumeAt = i -> {
            boardView.releaseAttacker(actor);
            playEvent(events, i, onAllDone);
        };
        Runnable next = () -> resumeAt.accept(index + 1);
        // A THROW starts a group of the thrower's following attacks and any deaths among them; a
        // second THROW by the same creature right after joins as a volley when neither throw goes
        // behind the thrower. For [THROW, hit, DEATH, THROW, hit] both groups play together and
        // play resumes after the last hit.
        if (event.getType() == CombatEventType.THROW) {

            int endA = throwGroupEnd(events, index);
            int b = endA + 1;
            boolean volley = b < events.size()
                    && events.get(b).getType() == CombatEventType.THROW
                    && events.get(b).getCreature() == event.getCreature()
                    && !throwsBehind(event) && !throwsBehind(events.get(b));
            int endB = volley ? throwGroupEnd(events, b) : -1;
            int resume = volley ? endB : endA;
            // Each group reveals its non-attack events from start to last index before animating;
            // its attack events are revealed as each hit lands.
            revealRange(events, index, resume);
            animateThrows(events, index, endA, volley ? b : -1, endB, () -> resumeAt.accept(resume + 1));
            return;
        }
        if (isLegionSoul(event)) {
            int end = legionSoulEnd(events, index);
            revealRange(events, index, end);
            animateLegionSouls(events, index, end, () -> resumeAt.accept(end + 1));
            return;
        }
        int swathEnd = swathEnd(events, index);
        // swathEnd, columnEnd and cleaveEnd return -1 when they do not match, so a one-event run
        // of theirs still counts; the other detectors return start and need a longer run.
        if (swathEnd >= index) {
            revealRange(events, index, swathEnd);
            animateSwath(events, index, swathEnd, () -> resumeAt.accept(swathEnd + 1));
            return;
        }
        int columnEnd = columnEnd(events, index);
        if (columnEnd >= index) {
            revealRange(events, index, columnEnd);
            animateColumn(events, index, columnEnd, () -> resumeAt.accept(columnEnd + 1));
            return;
        }
        // Consecutive rift summons play together so their rifts convert in the same beat.
        if (isRiftSummon(event)) {
            int end = index;
            while (end + 1 < events.size() && isRiftSummon(events.get(end + 1))) end++;
            int last = end;
            revealRange(events, index, last);
            animateRiftSummons(events.subList(index, last + 1), () -> resumeAt.accept(last + 1));
            return;
        }
        // A sol beam groups here only when at least one hit, dodge or death follows it; a lone
        // beam plays in the STATUS_APPLIED case below.
        int solEnd = solSweepEnd(events, index);
        if (solEnd > index) {
            revealRange(events, index, solEnd);
            animateSolSweep(events, index, solEnd, () -> resumeAt.accept(solEnd + 1));
            return;
        }
        int massEnd = massCastEnd(events, index);
        if (massEnd > index) {
            revealRange(events, index, massEnd);
            animateMassCast(events, index, massEnd, () -> resumeAt.accept(massEnd + 1));
            return;
        }
        int flurryEnd = flurryEnd(events, index);
        if (flurryEnd > index) {
            revealRange(events, index, flurryEnd);
            animateFlurry(events, index, flurryEnd, () -> resumeAt.accept(flurryEnd + 1));
            return;
        }
        int bladeEnd = bladeFlurryEnd(events, index);
        if (bladeEnd > index) {
            revealRange(events, index, bladeEnd);
            animateBladeFlurry(events, index, bladeEnd, () -> resumeAt.accept(bladeEnd + 1));
            return;
        }
        int cleaveEnd = cleaveEnd(events, index);
        if (cleaveEnd >= index) {
            revealRange(events, index, cleaveEnd);
            animateCleave(events, index, cleaveEnd, () -> resumeAt.accept(cleaveEnd + 1));
            return;
        }

        int spellEnd = spellVolleyEnd(events, index);
        if (spellEnd > index) {
            revealRange(events, index, spellEnd);
            animateVolley(events, index, spellEnd, () -> resumeAt.accept(spellEnd + 1));
            return;
        }
        int castEnd = volleyEnd(events, index);
        if (castEnd > index) {
            revealRange(events, index, castEnd);
            animateVolley(events, index, castEnd, () -> resumeAt.accept(castEnd + 1));
            return;
        }
        // Consecutive raises play together in one beat.
        if (isRaise(event)) {
            int end = index;
            while (end + 1 < events.size() && isRaise(events.get(end + 1))) end++;
            int last = end;
            revealRange(events, index, last);
            animateRaises(events.subList(index, last + 1), () -> resumeAt.accept(last + 1));
            return;
        }
        // No group matched: the single event is revealed and animated by its type.
        revealRange(events, index, index);
        switch (event.getType()) {

            case MOVE -> animateMove(event, next);
            case DODGE -> animateDodge(event, next);
            case TILE_ATTACHED -> {
                if (event.getFx() != null) animateTileThrow(event, next);
                else next.run();
            }
            case ATTACK_CREATURE -> animateAttackCreature(event, startsSwing(events, index), next);
            case ATTACK_PLAYER -> animateAttackPlayer(event, next);

            case DEATH -> {
                // The shown health and puppet strings are dropped before the death started in
                // playCombatEvents is finished.
                boardView.forgetShownHealth(event.getCreature());
                boardView.cutPuppets(event.getCreature());
                animateDeath(event, next);
            }

            case SPELL_FX -> animateSpellFx(event, next);

            case PLAYER_DAMAGE -> {
                // Redirected hero damage plays its redirect first; otherwise the hit lands at once
                // and the beat holds ABILITY_FX_DURATION.
                if (event.getRedirectedFrom() != null) {
                    animateProtectedHit(event, next);
                    break;
                }
                landHeroHit(event);
                var hit = pause(ABILITY_FX_DURATION);
                hit.setOnFinished(e -> next.run());
                hit.play();
            }
            case ABILITY_DAMAGE -> animateAbilityDamage(event, next);
            case ABILITY_CAST -> animateAbilityCast(event, next);
            case STATUS_APPLIED -> {
                // A sol beam with no hits after it: heartOfSol starts the cast and beam, and the
                // beat waits for the sweep time it reports, or not at all when no beam is
                // returned.
                if (isSolBeam(event)) {
                    after(sweptMs(heartOfSol(event.getSource(), event.getFromTile())), next);
                } else if ("form".equals(event.getFx())) {
                    animateFormChange(event, next);
                } else if (event.getFx() != null && !isBaelFx(event.getFx())) {
                    animateCardFx(event, next);
                } else if (event.getFx() != null) {
                    boolean web = isWeb(event.getFx());
                    boardView.focusOnTile(event.getFromTile());
                    if (web) boardView.markVenomWeb(event.getCreature(), "venom_web".equals(event.getFx()));
                    boardView.showStatusFxShot(web, event.getToTile(), event.getFromTile(),
                            event.getCreature());
                    var fly = pause(Duration.millis(web ? WEB_FX_MS : DASH_FX_MS));
                    fly.setOnFinished(e -> next.run());
                    fly.play();
                } else if (event.getSource() == null) {
                    boardView.showRageEffect(event.getFromTile(), event.getCreature());
                    var flare = pause(Duration.millis(rageFxMs()));
                    flare.setOnFinished(e -> next.run());
                    flare.play();
                } else {
                    boardView.focusOnTile(event.getFromTile());
                    var lead = pause(Duration.millis(TAG_LEAD_MS));
                    lead.setOnFinished(e0 -> {
                        boardView.showPuppetString(event.getSource(), event.getCreature());
                        boardView.showRageEffect(event.getFromTile(), event.getCreature());
                        var tag = pause(Duration.millis(rageFxMs()));
                        tag.setOnFinished(e -> next.run());
                        tag.play();
                    });
                    lead.play();
                }
            }
            // Heals and stat changes show an indicator and move on without waiting.
            case HEAL -> {
                if (event.getTargetPlayer() != null)
                    boardView.showPlayerHealIndicator(event.getTargetPlayer(), event.getDamage());
                else
                    boardView.showHealIndicator(event.getTargetCard(),
                            event.getFromTile(), event.getDamage());
                next.run();
            }
            case STAT_CHANGE -> {
                boardView.showStatChange(event.getCreature(),
                        event.getFromTile(), event.getFx(), event.getDamage());
                next.run();
            }
            default -> next.run();
        }
    }

    /**
     * Creature highlighted as the actor of a beat; a TILE_ATTACHED event has one only when it
     * carries a thrown effect.
     */
    private static CreatureCard actorOf(CombatEvent event) {
        return switch (event.getType()) {
            case ATTACK_CREATURE, ATTACK_PLAYER, ABILITY_CAST, THROW -> event.getCreature();
            case TILE_ATTACHED -> event.getFx() != null ? event.getCreature() : null;
            case ABILITY_DAMAGE, STATUS_APPLIED -> event.getSource();
            default -> null;
        };
    }

    /**
     * Duration comes from the Chebyshev distance: from (2,1) to (4,4) is max(2,3) = 3 tiles, 720
     * ms. A missing tile counts as one tile, and then no slide is started.
     */
    private void animateMove(CombatEvent event, Runnable onDone) {
        if (event.isTeleport()) {
            animateTeleport(event, onDone);
            return;
        }
        CreatureCard mover = event.getCreature();
        Tile from = event.getFromTile();
        Tile to = event.getToTile();
        double tiles = (from == null || to == null)
                ? 1.0 : Math.max(Math.abs(to.getCol() - from.getCol()),
                Math.abs(to.getRow() - from.getRow()));
        double durationMs = Math.max(MIN_MOVE_MS, Math.min(MAX_MOVE_MS, tiles * MS_PER_TILE));
        // A jump requires a mover, which lets the landing code below use mover without a null
        // check.
        boolean jump = event.isJump() && mover != null;
        double crouchMs = 0;
        if (jump) {
            // A jump shows the life spent at the from tile, using the event's count.
            boardView.showLifeSpent(from, event.getCount());
            double jumpMs = boardView.sheetMs(mover, SpriteState.JUMP);
            // When the jump sheet has a length, its crouch and air fractions replace the
            // distance-based time.
            if (jumpMs > 0) {
                crouchMs = jumpMs * JUMP_CROUCH;
                durationMs = jumpMs * JUMP_AIR;
            }
        }
        // A flying mover that passes over tiles takes at least one FLY sheet cycle, capped at
        // MAX_MOVE_MS.
        if (!jump && mover != null && mover.isFlying() && event.getFlownOver() > 0) {
            durationMs = Math.min(MAX_MOVE_MS, Math.max(durationMs, boardView.sheetMs(mover, SpriteState.FLY)));
        }
        final double slideMs = durationMs;
        final double crouch = crouchMs;
        boardView.focusReset();
        int over = event.getFlownOver();
        SpriteState travel = jump ? SpriteState.JUMP
                : mover != null && mover.isFlying() ? SpriteState.FLY : SpriteState.WALK;
        // Counts this move off; a positive remainder means another move by the same creature
        // follows in this chain.
        boolean moreMoves = mover != null && movesLeft.merge(mover, -1, Integer::sum) > 0;
        // When the mover has a stride effect it shows at the from tile now and, for non-jump
        // moves, at the to tile after the slide.
        boolean stride = mover != null && boardView.cardFxMs(mover, STRIDE_FX) > 0;
        if (stride && from != null) boardView.showCardFx(mover, STRIDE_FX, from);
        if (mover != null) {
            boardView.setCreatureSpriteState(mover, travel);
            BattleSfx.play(mover, travel.name().toLowerCase());
            if (from != null && to != null) {
                // Lift for this move: 0.9 for a jump, flat when nothing is flown over, 0.35 over
                // one tile and 0.6 over more.
                double lift = jump ? JUMP_LIFT_TILES : over == 0 ? 0.0 : over == 1 ? HOP_LIFT_TILES : FLIGHT_LIFT_TILES;
                Runnable go = () -> {
                    boardView.startSlide(mover, from, to, slideMs, lift);
                    // Pins the mover at this move's destination so its next move starts from here.
                    if (moreMoves) boardView.holdCreatureAt(mover, to);
                };
                // During the crouch the mover is pinned at its from tile, and the slide starts
                // when the crouch ends.
                if (crouch > 0) {
                    boardView.holdCreatureAt(mover, from);
                    var takeOff = pause(Duration.millis(crouch));
                    takeOff.setOnFinished(e -> go.run());
                    takeOff.play();
                } else {
                    go.run();
                }
            }
        }
        // The beat ends after crouch plus slide; a jump then plays the landing pose before
        // finishing, while other moves finish at once.
        var pause = pause(Duration.millis(crouch + slideMs));
        pause.setOnFinished(e -> {
            if (jump) {
                double landMs = boardView.setCreatureSpriteStateFrom(mover, SpriteState.LAND, LAND_SKIP);
                var land = pause(Duration.millis(landMs));
                land.setOnFinished(e2 -> {
                    // Only a living mover is returned to IDLE.
                    if (mover.isAlive()) boardView.setCreatureSpriteState(mover, SpriteState.IDLE);
                    boardView.render();
                    onDone.run();
                });
                land.play();
                return;
            }
            if (mover != null) {
                boardView.setCreatureSpriteState(mover, SpriteState.IDLE);
            }
            if (stride && to != null) boardView.showCardFx(mover, STRIDE_FX, to);
            boardView.render();
            onDone.run();
        });
        pause.play();
    }

    /**
     * A hit starts a new swing unless the previous event is an attack by the same creature from
     * the same tile; hits that continue a swing reuse its pose and get the short fixed windup.
     */
    private static boolean startsSwing(List<CombatEvent> events, int index) {
        if (index == 0) return true;
        CombatEvent prev = events.get(index - 1);
        CombatEvent cur = events.get(index);
        return prev.getType() != CombatEventType.ATTACK_CREATURE
                || prev.getCreature() != cur.getCreature()
                || prev.getFromTile() != cur.getFromTile();
    }

    private void animateAttackCreature(CombatEvent event, boolean startsSwing, Runnable onDone) {
        if (isThrower(event.getCreature())) {
            animateThrow(event, onDone);
            return;
        }
        Tile target = event.getToTile();
        if (target == null) {
            onDone.run();
            return;
        }
        CreatureCard attacker = event.getCreature();
        CreatureCard defender = event.getTargetCard();
        Tile attackerTile = event.getFromTile();
        if (attackerTile != null) boardView.focusOnTile(attackerTile);
        // A strike behind the attacker uses the tail-whip pose when the sprite has one; otherwise
        // its facing is flipped for the swing, and landAttack flips it back when the hold ends.
        boolean tail = tailWhip(attacker, attackerTile, target);
        boolean behind = !tail && boardView.strikesBehind(attacker, attackerTile, target);
        if (behind) boardView.setFacingReversed(attacker, true);
        if (attacker != null) {
            SpriteState swingPose = tail ? SpriteState.TAIL_WHIP : SpriteState.ATTACK;
            // A continuing hit keeps the running animation instead of restarting it.
            if (startsSwing) boardView.restartCreatureSpriteState(attacker, swingPose);
            else boardView.setCreatureSpriteState(attacker, swingPose);
            // The command_cleave trigger has its own sweep below, so it skips the generic trigger
            // effect.
            if (event.getTrigger() != null && !"command_cleave".equals(event.getTrigger()))
                boardView.showTriggerFx(event.getTrigger(), attacker, attackerTile);
            if (startsSwing) boardView.showBeam(attacker, attackerTile);
        }
        boardView.render();
        // A projectile flies only for attackers with projectile art more than one tile away; its
        // time uses the column distance, (65 × columns + 60) × the attacker's shot flight scale,
        // so 4 columns at scale 1 give 320 ms before readableMs.
        boolean bolt = attackerTile != null && boardView.hasProjectileArt(attacker)
                && Math.max(Math.abs(target.getCol() - attackerTile.getCol()),
                    Math.abs(target.getRow() - attackerTile.getRow())) > 1;
        double boltMs = bolt
                ? boardView.readableMs((BOLT_MS_PER_TILE * Math.abs(target.getCol() - attackerTile.getCol())
                    + 60.0) * boardView.shotFlightScale(attacker))
                : 0.0;
        // Contact time: -1 for a continuing hit (fixed 170 ms windup), 0.35 of the tail-whip sheet
        // for a tail whip, otherwise the sprite's contact time; the result is clamped to 120–1100
        // ms.
        double contactMs = !startsSwing ? -1
                : tail ? boardView.sheetMs(attacker, SpriteState.TAIL_WHIP) * TAIL_CONTACT
                : boardView.attackContactMs(attacker);
        double windupMs = contactMs < 0 ? WINDUP_DURATION.toMillis()
                : Math.max(MIN_WINDUP_MS, Math.min(MAX_WINDUP_MS, contactMs));
        // Melee only: the camera turns to the target shortly before contact.
        if (!bolt && attackerTile != null)
            after(Math.max(windupMs / 2.0, windupMs - CAM_LEAD_MS), () -> boardView.focusOnTile(target));
        // Swing sound and attack cry play 120 ms before contact, once per swing, for melee blows
        // only.
        if (!bolt && startsSwing)
            after(Math.max(0.0, windupMs - SWING_SFX_LEAD_MS), () -> {
                BattleSfx.play(attacker, "swing");
                BattleSfx.cry(attacker, "attack");
            });
        // The cleave sweep starts 225 ms before the blow lands, counting the projectile flight
        // when there is one.
        if ("command_cleave".equals(event.getTrigger()))
            after(Math.max(0.0, windupMs + (bolt ? boltMs : 0.0) - CLEAVE_SWEEP_LEAD_MS),
                    () -> boardView.showCleaveSweep(attackerTile, target));
        // After the windup a melee blow lands at once; a ranged one launches its bullet and lands
        // when the flight ends.
        var windup = pause(Duration.millis(windupMs));
        windup.setOnFinished(e -> {
            if (!bolt) {
                landAttack(event, attacker, defender, attackerTile, target, behind, false, onDone);
                return;
            }
            boardView.showBullet(attacker, attackerTile, target, boltMs, 0.9);
            BattleSfx.play(attacker, "shoot");
            BattleSfx.cry(attacker, "attack");
            var fly = pause(Duration.millis(boltMs));
            fly.setOnFinished(f -> landAttack(event, attacker, defender, attackerTile, target,
                    behind, true, onDone));
            fly.play();
        });
        windup.play();
    }

    /**
     * A CLEAVE run: an untriggered first hit that starts a swing, followed by every attack that
     * continues the same swing; -1 when the first event does not qualify.
     */
    private static int cleaveEnd(List<CombatEvent> events, int start) {
        CombatEvent first = events.get(start);
        if (first.getType() != CombatEventType.ATTACK_CREATURE || first.getTrigger() != null
                || first.getCreature() == null || first.getFromTile() == null || first.getToTile() == null
                || first.getCreature().getAttackPattern() != AttackPattern.CLEAVE
                || !startsSwing(events, start)) return -1;
        int end = start;
        while (end + 1 < events.size()
                && events.get(end + 1).getType() == CombatEventType.ATTACK_CREATURE
                && events.get(end + 1).getToTile() != null
                && !startsSwing(events, end + 1)) end++;
        return end;
    }

    /**
     * All blows of the cleave land together at contact, each revealed as it lands; the beat then
     * holds ATTACK_DURATION plus the longest hit-stop, or DODGE_MS when a dodge happened and that
     * is longer.
     */
    private void animateCleave(List<CombatEvent> events, int start, int end, Runnable onDone) {
        CombatEvent first = events.get(start);
        CreatureCard attacker = first.getCreature();
        Tile from = first.getFromTile();
        boardView.focusReset();
        boardView.restartCreatureSpriteState(attacker, SpriteState.ATTACK);
        boardView.render();
        double contactMs = boardView.attackContactMs(attacker);
        double windupMs = contactMs < 0 ? WINDUP_DURATION.toMillis()
                : Math.max(MIN_WINDUP_MS, Math.min(MAX_WINDUP_MS, contactMs));
        // With a cleave ring effect the ring starts 300 ms before contact and the per-target slash
        // is left out.
        boolean ring = boardView.cardFxMs(attacker, CLEAVE_RING) > 0;
        after(Math.max(0.0, windupMs - SWING_SFX_LEAD_MS), () -> {
            BattleSfx.play(attacker, "swing");
            BattleSfx.cry(attacker, "attack");
        });
        if (ring)
            after(Math.max(0.0, windupMs - CLEAVE_RING_LEAD_MS),
                    () -> boardView.showCardFx(attacker, CLEAVE_RING, from));
        after(windupMs, () -> {
            double stop = 0;
            double dodge = 0;
            for (int k = start; k <= end; k++) {
                CombatEvent e = events.get(k);
                reveal(e);
                if (e.isDodged() && e.getTargetCard() != null) dodge = GameBoardView.DODGE_MS;
                stop = Math.max(stop, landCleaveBlow(e, attacker, from, !ring));
            }
            boardView.render();
            after(Math.max(ATTACK_DURATION.toMillis() + stop, dodge), () -> {
                boardView.render();
                onDone.run();
            });
        });
    }

    /**
     * Same run rule as cleaveEnd, for the SWATH pattern.
     */
    private static int swathEnd(List<CombatEvent> events, int start) {
        CombatEvent first = events.get(start);
        if (first.getType() != CombatEventType.ATTACK_CREATURE || first.getTrigger() != null
                || first.getCreature() == null || first.getFromTile() == null || first.getToTile() == null
                || first.getCreature().getAttackPattern() != AttackPattern.SWATH
                || !startsSwing(events, start)) return -1;
        int end = start;
        while (end + 1 < events.size()
                && events.get(end + 1).getType() == CombatEventType.ATTACK_CREATURE
                && events.get(end + 1).getToTile() != null
                && !startsSwing(events, end + 1)) end++;
        return end;
    }

    /**
     * Lead of the swing sound and cry before contact.
     */
    private static final double SWING_SFX_LEAD_MS = 120.0;

    /**
     * Card effect name shown around a cleaving attacker; CLEAVE_RING_LEAD_MS is how far before
     * contact it starts.
     */
    static final String CLEAVE_RING = "cleave_ring";

    private static final double CLEAVE_RING_LEAD_MS = 300.0;

    /**
     * Card effect names for the rift sequence of a SWATH attacker: opening, looping hold, fizzle,
     * and conversion into a summon.
     */
    static final String RIFT_OPEN = "rift_open";
    static final String RIFT_HOLD = "rift_hold";
    static final String RIFT_FIZZLE = "rift_fizzle";
    static final String RIFT_CONVERT = "rift_convert";
    /**
     * The rift opens at windup − min(600, windup) and the blows land 600 ms after that; a 400 ms
     * windup opens at 0 and strikes at 600 ms, a 900 ms windup opens at 300 ms and strikes at 900
     * ms.
     */
    static final double RIFT_STRIKE_LEAD_MS = 600.0;
    /**
     * Fractions of the convert effect: the summoned body appears at 0.45 and the summon beat ends
     * at 0.7, so a 1000 ms convert shows the body at 450 ms and ends at 700 ms.
     */
    private static final double RIFT_BODY_AT = 0.45;
    private static final double RIFT_CONVERT_HOLD = 0.7;
    private static final double RIFT_CONVERT_MAX_MS = 1400.0;
    /**
     * Longest a rift may loop its hold before it fizzles on its own.
     */
    private static final double RIFT_HOLD_CAP_MS = 8000.0;
    /**
     * One rift left open by a swath: finish is set by the summon beat that converts it, and idle
     * marks a rift whose hold loop stopped because the caster has no hold art.
     */
    private static final class OpenRift {
        final CreatureCard caster;
        Runnable finish;
        boolean idle;
        OpenRift(CreatureCard caster) { this.caster = caster; }
    }

    /**
     * Rifts outlive the swath beat until the later summon beat, keyed by tile identity; holdRift
     * and animateRiftSummons remove the entries.
     */
    private final java.util.Map<Tile, OpenRift> openRifts = new java.util.IdentityHashMap<>();

    private static boolean isRiftSummon(CombatEvent e) {
        return e.getType() == CombatEventType.SUMMON && "rift".equals(e.getFx());
    }

    // Tiles of the rift summons that follow this strike, up to the next creature that acts.
    private static Set<Tile> riftPortalTiles(List<CombatEvent> events, int end) {
        Set<Tile> tiles = Collections.newSetFromMap(new IdentityHashMap<>());
        CreatureCard striker = events.get(end).getCreature();
        for (int k = end + 1; k < events.size(); k++) {
            CombatEvent e = events.get(k);
            if (isRiftSummon(e) && e.getFromTile() != null) {
                tiles.add(e.getFromTile());
                continue;
            }
            boolean action = switch (e.getType()) {
                case MOVE, ATTACK_CREATURE, ATTACK_PLAYER, THROW -> true;
                default -> false;
            };
            // Scanning ends at the first move, attack or throw by a creature other than the
            // striker; anything else, including the striker's own actions, lets the scan go on.
            if (action && e.getCreature() != striker) return tiles;
        }
        return tiles;
    }

    /**
     * Plays a SWATH run like a cleave; when the attacker has rift art, each struck tile opens a
     * rift first and the blows land RIFT_STRIKE_LEAD_MS after the opening.
     */
    private void animateSwath(List<CombatEvent> events, int start, int end, Runnable onDone) {
        CombatEvent first = events.get(start);
        CreatureCard attacker = first.getCreature();
        Tile from = first.getFromTile();
        boardView.focusReset();
        boardView.restartCreatureSpriteState(attacker, SpriteState.ATTACK);
        boardView.render();
        double contactMs = boardView.attackContactMs(attacker);
        double windupMs = contactMs < 0 ? WINDUP_DURATION.toMillis()
                : Math.max(MIN_WINDUP_MS, Math.min(MAX_WINDUP_MS, contactMs));
        double openMs = boardView.cardFxMs(attacker, RIFT_OPEN);
        boolean rift = openMs > 0;
        after(Math.max(0.0, windupMs - SWING_SFX_LEAD_MS), () -> {
            BattleSfx.play(attacker, "swing");
            BattleSfx.cry(attacker, "attack");
        });
        double lead = Math.min(RIFT_STRIKE_LEAD_MS, windupMs);
        double strikeAt = windupMs - lead + RIFT_STRIKE_LEAD_MS;
        if (rift) {
            // Rifts on tiles that spawn a summon stay open; the rest fizzle out.
            Set<Tile> portals = riftPortalTiles(events, end);
            // opened holds each struck tile once. Tiles used by a following rift summon are
            // registered in openRifts now, before the opening plays, so a summon beat that comes
            // early still finds its rift, and its finish runs when holdRift first looks at it.
            Set<Tile> opened = Collections.newSetFromMap(new IdentityHashMap<>());
            for (int k = start; k <= end; k++) {
                Tile t = events.get(k).getToTile();
                if (opened.add(t) && portals.contains(t)) openRifts.put(t, new OpenRift(attacker));
            }
            after(windupMs - lead, () -> {
                for (Tile t : opened) {
                    boardView.showCardFx(attacker, RIFT_OPEN, t);
                    // Portal tiles begin the hold loop when the opening effect ends; the others
                    // fizzle at that point.
                    if (portals.contains(t)) after(openMs, () -> holdRift(t, 0.0));
                    else after(openMs, () -> boardView.showCardFx(attacker, RIFT_FIZZLE, t));
                }
            });
        }
        after(rift ? strikeAt : windupMs, () -> {
            double stop = 0;
            double dodge = 0;
            for (int k = start; k <= end; k++) {
                CombatEvent e = events.get(k);
                reveal(e);
                if (e.isDodged() && e.getTargetCard() != null) dodge = GameBoardView.DODGE_MS;
                // With rifts the slash is left out; all blows are revealed and landed at the
                // strike time.
                stop = Math.max(stop, landCleaveBlow(e, attacker, from, !rift));
            }
            boardView.render();
            after(Math.max(ATTACK_DURATION.toMillis() + stop, dodge), () -> {
                boardView.render();
                onDone.run();
            });
        });
    }

    // Loops the hold animation until a summon converts the rift or the cap runs out.
    private void holdRift(Tile tile, double heldMs) {
        // Each pass either finishes a rift whose summon is waiting, fizzles it once
        // RIFT_HOLD_CAP_MS is reached, marks it idle when there is no hold art, or shows the hold
        // once and reschedules after its length. With a 1000 ms hold the loop shows at 0, 1000 …
        // 7000 ms and fizzles at 8000 ms. A tile removed from openRifts ends the loop.
        OpenRift r = openRifts.get(tile);
        if (r == null) return;
        // A waiting finish runs at the end of the current hold cycle, so the convert follows the
        // hold.
        if (r.finish != null) {
            openRifts.remove(tile);
            r.finish.run();
            return;
        }
        if (heldMs >= RIFT_HOLD_CAP_MS) {
            openRifts.remove(tile);
            boardView.showCardFx(r.caster, RIFT_FIZZLE, tile);
            return;
        }
        double ms = boardView.cardFxMs(r.caster, RIFT_HOLD);
        // Without hold art the rift waits idle; animateRiftSummons then finishes it right away.
        if (ms <= 0) {
            r.idle = true;
            return;
        }
        boardView.showCardFx(r.caster, RIFT_HOLD, tile);
        after(ms, () -> holdRift(tile, heldMs + ms));
    }

    /**
     * Runs the convert of every open rift in the group and calls onDone when the last one reaches
     * RIFT_CONVERT_HOLD; left counts the converts still running.
     */
    private void animateRiftSummons(List<CombatEvent> summons, Runnable onDone) {
        int[] left = {0};
        Runnable oneDone = () -> {
            if (--left[0] == 0) onDone.run();
        };
        for (CombatEvent e : summons) {
            Tile tile = e.getFromTile();
            OpenRift r = tile == null ? null : openRifts.get(tile);
            CreatureCard portal = e.getCreature();
            double convertMs = r == null ? 0.0 : boardView.cardFxMs(r.caster, RIFT_CONVERT);
            // A summon without an open rift, convert art or creature is skipped; removing its rift
            // also ends that rift's hold loop at its next pass.
            if (convertMs <= 0 || portal == null) {
                if (tile != null) openRifts.remove(tile);
                continue;
            }
            left[0]++;
            boardView.holdArrival(portal);
            // The open rift runs this once its current hold loop ends.
            r.finish = () -> {
                boardView.showCardFx(r.caster, RIFT_CONVERT, tile);
                after(convertMs * RIFT_BODY_AT, () -> {
                    boardView.releaseArrival(portal);
                    boardView.render();
                });
                after(convertMs * RIFT_CONVERT_HOLD, oneDone);
            };
            // An idle rift has no loop to pick up finish, so it converts now; a looping one
            // converts when its current cycle ends.
            if (r.idle) {
                openRifts.remove(tile);
                r.finish.run();
            }
        }
        boardView.focusOnTile(summons.get(0).getFromTile());
        // When nothing converts, the beat ends at once.
        if (left[0] == 0) onDone.run();
    }

    /**
     * Effect shown along a COLUMN attacker's line; its blows land GRAVE_LINE_HIT_MS after it
     * starts, and GRAVE_BOLT_SCALE is the bullet size of the shot that carries it.
     */
    static final String GRAVE_LINE = "grave_line";
    static final double GRAVE_LINE_HIT_MS = 150.0;
    private static final double GRAVE_BOLT_SCALE = 1.6;

    /**
     * Share of the tail-whip sheet at which the tail connects.
     */
    private static final double TAIL_CONTACT = 0.35;

    private static final String STRIDE_FX = "stride";

    /**
     * BOLT_MS_PER_TILE shapes ranged attack flights, SHOT_GAP_MS spaces gunner bullets,
     * IMPACT_LINGER_MS holds after the last impact, the bullet constants set bullet flights,
     * VOLLEY_GAP_MS delays a second throw group, and CARD_FX_HOLD_MS caps how long a card effect
     * holds its beat.
     */
    private static final double BOLT_MS_PER_TILE = 65.0;
    private static final double SHOT_GAP_MS = 150.0;
    private static final double IMPACT_LINGER_MS = 280.0;
    private static final double BULLET_MS_PER_TILE = 70.0;
    private static final double MIN_BULLET_MS = 110.0;
    private static final double VOLLEY_GAP_MS = 180.0;
    private static final double CARD_FX_HOLD_MS = 800.0;

    /**
     * A COLUMN run follows the cleave rule and also needs the attacker to have GRAVE_LINE art;
     * without it the hits fall through to the later detectors.
     */
    private int columnEnd(List<CombatEvent> events, int start) {
        CombatEvent first = events.get(start);
        if (first.getType() != CombatEventType.ATTACK_CREATURE || first.getTrigger() != null
                || first.getCreature() == null || first.getFromTile() == null || first.getToTile() == null
                || first.getCreature().getAttackPattern() != AttackPattern.COLUMN
                || !startsSwing(events, start)
                || boardView.cardFxMs(first.getCreature(), GRAVE_LINE) <= 0) return -1;
        int end = start;
        while (end + 1 < events.size()
                && events.get(end + 1).getType() == CombatEventType.ATTACK_CREATURE
                && events.get(end + 1).getToTile() != null
                && !startsSwing(events, end + 1)) end++;
        return end;
    }

    /**
     * centre is the tile in the attacker's row under the first target's column, falling back to
     * the target tile; a bolt flies there first when it is more than one column away, then the
     * line effect shows and all blows land 150 ms later.
     */
    private void animateColumn(List<CombatEvent> events, int start, int end, Runnable onDone) {
        CombatEvent first = events.get(start);
        CreatureCard attacker = first.getCreature();
        Tile from = first.getFromTile();
        Tile mid = boardView.getBoard().getTile(from.getRow(), first.getToTile().getCol());
        Tile centre = mid != null ? mid : first.getToTile();
        boardView.focusReset();
        boardView.restartCreatureSpriteState(attacker, SpriteState.ATTACK);
        boardView.render();
        double contactMs = boardView.attackContactMs(attacker);
        double windupMs = contactMs < 0 ? WINDUP_DURATION.toMillis()
                : Math.max(MIN_WINDUP_MS, Math.min(MAX_WINDUP_MS, contactMs));
        // For an attacker in column 1 and a centre in column 5, 4 tiles give 65 × 4 + 60 = 320 ms
        // times the shot flight scale, before readableMs; one column or less means no bolt.
        int tiles = Math.abs(centre.getCol() - from.getCol());
        double boltMs = tiles <= 1 ? 0.0
                : boardView.readableMs((BOLT_MS_PER_TILE * tiles + 60.0)
                    * boardView.shotFlightScale(attacker));
        after(windupMs, () -> {
            if (boltMs > 0) {
                boardView.showBullet(attacker, from, centre, boltMs, GRAVE_BOLT_SCALE);
                BattleSfx.play(attacker, "shoot");
            }
            BattleSfx.cry(attacker, "attack");
        });
        after(windupMs + boltMs, () -> boardView.showCardFx(attacker, GRAVE_LINE, centre));
        after(windupMs + boltMs + GRAVE_LINE_HIT_MS, () -> {
            double stop = 0;
            double dodge = 0;
            for (int k = start; k <= end; k++) {
                CombatEvent e = events.get(k);
                reveal(e);
                if (e.isDodged() && e.getTargetCard() != null) dodge = GameBoardView.DODGE_MS;
                stop = Math.max(stop, landCleaveBlow(e, attacker, from, false));
            }
            boardView.render();
            after(Math.max(ATTACK_DURATION.toMillis() + stop, dodge), () -> {
                boardView.render();
                onDone.run();
            });
        });
    }

    /**
     * Lands one blow of a multi-target swing and returns the hit-stop from landHit, or 0 for a
     * dodge or an empty target. When slash is true and the board draws a slash, the generic burst
     * is left out.
     */
    private double landCleaveBlow(CombatEvent event, CreatureCard attacker, Tile from, boolean slash) {
        Tile target = event.getToTile();
        CreatureCard defender = event.getTargetCard();
        if (event.isDodged() && defender != null) {
            boardView.setCreatureSpriteState(defender, SpriteState.DODGE);
            boardView.showDodge(defender, attacker);
            if (slash) boardView.showSlash(attacker, from, target);
            return 0.0;
        }
        if (defender != null) boardView.setCreatureSpriteState(defender, SpriteState.HURT);
        boolean ownFx = slash && boardView.showSlash(attacker, from, target);
        ImpactProfile profile = ImpactStyles.forAttack(attacker.getName(), false);
        double stopMs = defender == null ? 0.0
                : boardView.landHit(defender, attacker, target, event.getDamage(),
                        !ownFx && !ImpactStyles.burstless(attacker.getName()), profile, false);
        if (event.getArmourBlocked() > 0) boardView.showArmourBlock(target);
        boardView.showHitWord(target, event.getHitWord());
        if (event.getDamage() > 0 && attacker.modifiers().hasStatus(Status.HEROIC))
            boardView.showAuricGlow(attacker);
        boardView.showShield(defender, target);
        boardView.showDamageIndicator(defender, target, event.getDamage());
        return stopMs;
    }

    /**
     * A tail whip needs a strike behind the attacker and a TAIL_WHIP sprite.
     */
    private boolean tailWhip(CreatureCard attacker, Tile from, Tile to) {
        return boardView.strikesBehind(attacker, from, to)
                && boardView.hasSprite(attacker, SpriteState.TAIL_WHIP);
    }

    /**
     * Reveals the target's held statuses at contact, then shows either a dodge, held for the
     * longer of ATTACK_DURATION and DODGE_MS, or a hit, held for ATTACK_DURATION plus the
     * hit-stop. Facing flipped for a behind strike is restored when the hold ends.
     */
    private void landAttack(CombatEvent event, CreatureCard attacker, CreatureCard defender,
                            Tile attackerTile, Tile target, boolean behind, boolean bolt, Runnable onDone) {
        reveal(event);
        if (event.isDodged() && defender != null) {
            boardView.focusOnTile(target);
            boardView.setCreatureSpriteState(defender, SpriteState.DODGE);
            boardView.showDodge(defender, attacker);
            // A dodged bolt shows its impact only when it does not fly in an arc; a dodged melee
            // blow still shows its slash.
            if (bolt) {
                if (!boardView.shootsArced(attacker))
                    boardView.showImpact(attacker, target, 1.1);
            } else {
                boardView.showSlash(attacker, attackerTile, target);
            }
            boardView.render();
            var miss = pause(Duration.millis(Math.max(ATTACK_DURATION.toMillis(), GameBoardView.DODGE_MS)));
            miss.setOnFinished(e -> {
                if (behind) boardView.setFacingReversed(attacker, false);
                boardView.render();
                onDone.run();
            });
            miss.play();
            return;
        }
        boardView.focusOnTile(target);
        if (defender != null) boardView.setCreatureSpriteState(defender, SpriteState.HURT);
        // ownFx is true when the board drew its own impact or slash; then landHit skips the
        // generic burst, as it also does for burstless attackers. A tail whip never draws the
        // slash.
        boolean ownFx = bolt ? boardView.showImpact(attacker, target, 1.1)
                : !tailWhip(attacker, attackerTile, target) && boardView.showSlash(attacker, attackerTile, target);
        ImpactProfile profile = ImpactStyles.forAttack(
                attacker == null ? null : attacker.getName(), bolt);
        double stopMs = defender == null ? 0.0
                : boardView.landHit(defender, attacker, target, event.getDamage(),
                        !ownFx && !ImpactStyles.burstless(attacker == null ? null : attacker.getName()),
                        profile, false);
        if (event.getArmourBlocked() > 0) boardView.showArmourBlock(target);
        boardView.showHitWord(target, event.getHitWord());
        if (attacker != null && event.getDamage() > 0 && attacker.modifiers().hasStatus(Status.HEROIC))
            boardView.showAuricGlow(attacker);
        boardView.showShield(defender, target);
        boardView.showDamageIndicator(defender, target, event.getDamage());
        boardView.render();
        var hit = pause(ATTACK_DURATION.add(Duration.millis(stopMs)));
        hit.setOnFinished(e -> {
            if (behind) boardView.setFacingReversed(attacker, false);
            boardView.render();
            onDone.run();
        });
        hit.play();
    }
    /**
     * A hero attack: throwers use the throw animation; others wind up, then land at once or fire a
     * bolt when the hero is more than one column away and they have projectile art.
     */
    private void animateAttackPlayer(CombatEvent event, Runnable onDone) {
        CreatureCard attacker = event.getCreature();
        if (attacker == null) {
            onDone.run();
            return;
        }
        if (isThrower(attacker)) {
            animateThrow(event, onDone);
            return;
        }
        Tile from = event.getFromTile();
        PlayerId victim = event.getTargetPlayer();
        boardView.focusOnTile(from);
        boardView.restartCreatureSpriteState(attacker, SpriteState.ATTACK);
        boardView.render();
        double contactMs = boardView.attackContactMs(attacker);
        double windupMs = contactMs < 0 ? WINDUP_DURATION.toMillis()
                : Math.max(MIN_WINDUP_MS, Math.min(MAX_WINDUP_MS, contactMs));
        int reach = heroReach(from, victim);
        boolean bolt = boardView.hasProjectileArt(attacker) && reach > 1;
        double boltMs = bolt ? boardView.readableMs(
                        (BOLT_MS_PER_TILE * reach + 60.0)
                                * boardView.shotFlightScale(attacker)) : 0.0;
        if (!bolt) after(Math.max(windupMs / 2.0, windupMs - CAM_LEAD_MS),
                () -> boardView.focusOnHero(victim));
        after(windupMs, () -> {
            if (!bolt) {
                landAttackOnHero(event, false, onDone);
                return;
            }
            boardView.showBulletAtHero(attacker, from, victim, boltMs, 0.9);
            // For a bolt the camera turns to the hero 200 ms before it lands.
            after(Math.max(0.0, boltMs - CAM_LEAD_MS), () -> boardView.focusOnHero(victim));
            after(boltMs, () -> landAttackOnHero(event, true, onDone));
        });
    }

    /**
     * Columns from the attacker to the victim's edge: col + 1 toward a left-side avatar, cols −
     * col toward a right-side one; on 8 columns an attacker in column 2 is 3 away from the left
     * and 6 from the right. A missing tile, victim or avatar gives 1.
     */
    private int heroReach(Tile from, PlayerId victim) {
        return from != null && victim != null && boardView.getBoard().getPlayerAvatar(victim) != null
                ? boardView.getBoard().getPlayerAvatar(victim).getSide() == BoardSide.LEFT
                ? from.getCol() + 1 : boardView.getBoard().getCols() - from.getCol()
                : 1;
    }

    /**
     * The hit lands, the hero's shown health drops by the damage, and the beat holds
     * ATTACK_DURATION plus the hit-stop.
     */
    private void landAttackOnHero(CombatEvent event, boolean bolt, Runnable onDone) {
        CreatureCard attacker = event.getCreature();
        PlayerId victim = event.getTargetPlayer();
        boolean ownFx = bolt ? boardView.showImpactOnHero(attacker, victim, 1.1)
                : boardView.showSlashOnHero(attacker, victim);
        ImpactProfile profile = ImpactStyles.forAttack(attacker.getName(), bolt);
        double stopMs = boardView.landHeroHit(victim, attacker, event.getDamage(), !ownFx
                && !ImpactStyles.burstless(attacker.getName()), profile, false);
        boardView.hitShownPlayer(victim, event.getDamage());
        boardView.showPlayerDamageIndicator(victim, event.getDamage());
        boardView.showHeroHitWord(victim, event.getHitWord());
        after(ATTACK_DURATION.toMillis() + stopMs, () -> {
            boardView.render();
            onDone.run();
        });
    }

    /**
     * A thrown or shot hit on a hero, always styled as a ranged impact.
     */
    private void flashAvatar(CreatureCard attacker, int damage, PlayerId victim) {
        boardView.hitShownPlayer(victim, damage);
        boolean ownFx = boardView.showImpactOnHero(attacker, victim, 1.1);
        boardView.landHeroHit(victim, attacker, damage, !ownFx && !ImpactStyles.burstless(
                        attacker == null ? null : attacker.getName()),
                ImpactStyles.forAttack(attacker == null ? null : attacker.getName(), true), false);
        boardView.showPlayerDamageIndicator(victim, damage);
    }

    /**
     * DOUBLE and FALLOFF attackers play their attacks as throws; FALLOFF ones fire one-way bullets
     * instead of returning projectiles.
     */
    private static boolean isThrower(CreatureCard c) {
        return c != null && (c.getAttackPattern() == AttackPattern.DOUBLE || isGunner(c));
    }

    private static boolean isGunner(CreatureCard c) {
        return c != null && c.getAttackPattern() == AttackPattern.FALLOFF;
    }

    /**
     * Bullet and impact size by column distance: up to 1 column 1.0, 2 columns 0.8, farther 0.6.
     */
    private static double bulletScale(Tile from, Tile to) {
        int d = Math.abs(to.getCol() - from.getCol());
        return d <= 1 ? 1.0 : d == 2 ? 0.8 : 0.6;
    }

    /**
     * A single throw outside a THROW group. A gunner's bullet lands after one flight and the beat
     * ends IMPACT_LINGER_MS later; other throwers send the projectile out and back over two
     * flights, the hit lands at the halfway point and the catch sound plays on return.
     */
    private void animateThrow(CombatEvent event, Runnable onDone) {
        CreatureCard attacker = event.getCreature();
        Tile from = event.getFromTile();
        Tile target = throwTarget(event);
        if (attacker == null || from == null || target == null) {
            onDone.run();
            return;
        }
        double flightMs = startThrowPose(attacker, from, target);
        if (isGunner(attacker)) {
            boardView.showBullet(attacker, from, target, flightMs, bulletScale(from, target));
            after(flightMs, () -> landThrow(event, target));
            after(flightMs + IMPACT_LINGER_MS, () -> endThrowPose(attacker, from, onDone));
            return;
        }
        boardView.showProjectile(attacker, from, target, flightMs * 2.0);
        BattleSfx.play(attacker, "throw");
        after(flightMs * 2.0, () -> BattleSfx.play(attacker, "catch"));
        boardView.render();
        var out = pause(Duration.millis(flightMs));
        out.setOnFinished(e -> {
            landThrow(event, target);
            var back = pause(Duration.millis(flightMs));
            back.setOnFinished(e2 -> endThrowPose(attacker, from, onDone));
            back.play();
        });
        out.play();
    }

    /**
     * Plays one or two throw groups from the same pose; the beat ends when the longer group is
     * done, but never before a full out-and-back of the first throw.
     */
    private void animateThrows(List<CombatEvent> events, int a0, int a1, int b0, int b1, Runnable onDone) {
        CombatEvent throwA = events.get(a0);
        CreatureCard attacker = throwA.getCreature();
        Tile from = throwA.getFromTile();
        if (attacker == null || from == null || throwA.getToTile() == null) {
            onDone.run();
            return;
        }
        double fa = startThrowPose(attacker, from, throwA.getToTile());
        double total = launch(events, a0, a1, 0.0);
        if (b0 >= 0) total = Math.max(total, launch(events, b0, b1, VOLLEY_GAP_MS));
        var done = pause(Duration.millis(Math.max(total, fa * 2.0)));
        done.setOnFinished(e -> endThrowPose(attacker, from, onDone));
        done.play();
    }

    /**
     * Starts one throw group after delayMs and returns when it ends. Each hit lands at its share
     * of the outbound leg: with the throw reaching 4 columns, a hit 2 columns out lands at half
     * the flight. Deaths finish when the projectile reaches its far point.
     */
    private double launch(List<CombatEvent> events, int g0, int g1, double delayMs) {
        CombatEvent t = events.get(g0);
        CreatureCard attacker = t.getCreature();
        Tile from = t.getFromTile();
        Tile end = t.getToTile();
        if (isGunner(attacker)) return volley(events, g0, g1, delayMs);
        double reach = Math.max(1, Math.abs(end.getCol() - from.getCol()));
        double flight = flightFor(from, end);
        after(delayMs, () -> {
            boardView.showProjectile(attacker, from, end, flight * 2.0);
            BattleSfx.play(attacker, "throw");
        });
        after(delayMs + flight * 2.0, () -> BattleSfx.play(attacker, "catch"));
        for (int i = g0 + 1; i <= g1; i++) {
            CombatEvent e = events.get(i);
            if (e.getType() == CombatEventType.DEATH) {
                after(delayMs + flight, () -> animateDeath(e, () -> { }));
            } else {
                Tile target = throwTarget(e);
                double along = Math.min(reach, Math.max(1, Math.abs(target.getCol() - from.getCol())));
                after(delayMs + flight * along / reach, () -> landThrow(e, target));
            }
        }
        return delayMs + flight * 2.0;
    }

    /**
     * Gunner groups fire one bullet per hit, SHOT_GAP_MS apart; three hits leave at 0, 150 and 300
     * ms after delayMs. Deaths finish after the last bullet lands, and the return adds
     * IMPACT_LINGER_MS.
     */
    private double volley(List<CombatEvent> events, int g0, int g1, double delayMs) {
        CombatEvent t = events.get(g0);
        CreatureCard attacker = t.getCreature();
        Tile from = t.getFromTile();
        double lastLand = delayMs;
        int shot = 0;
        for (int i = g0 + 1; i <= g1; i++) {
            CombatEvent e = events.get(i);
            if (e.getType() == CombatEventType.DEATH) continue;
            Tile target = throwTarget(e);
            // shot counts only bullets, so deaths in the group open no gaps.
            double leave = delayMs + shot++ * SHOT_GAP_MS;
            double land = leave + bulletFlight(from, target);
            after(leave, () -> boardView.showBullet(attacker, from, target, land - leave, bulletScale(from, target)));
            after(land, () -> landThrow(e, target));
            lastLand = Math.max(lastLand, land);
        }
        for (int i = g0 + 1; i <= g1; i++) {
            CombatEvent e = events.get(i);
            if (e.getType() == CombatEventType.DEATH) after(lastLand, () -> animateDeath(e, () -> { }));
        }
        return lastLand + IMPACT_LINGER_MS;
    }

    /**
     * 70 ms per column with a 110 ms floor before readableMs; 1 column gives 110 ms and 3 give 210
     * ms.
     */
    private double bulletFlight(Tile from, Tile to) {
        double tiles = Math.max(1, Math.abs(to.getCol() - from.getCol()));
        return boardView.readableMs(Math.max(MIN_BULLET_MS, tiles * BULLET_MS_PER_TILE));
    }

    /**
     * A zero or negative delay runs the action inside this call, before the caller's next
     * statement.
     */
    private void after(double ms, Runnable r) {
        if (ms <= 0) { r.run(); return; }
        var p = pause(Duration.millis(ms));
        p.setOnFinished(e -> r.run());
        p.play();
    }

    /**
     * Extends from the THROW over the thrower's own attacks and any deaths, stopping at the first
     * other event; returns start when nothing follows.
     */
    private int throwGroupEnd(List<CombatEvent> events, int start) {
        CreatureCard thrower = events.get(start).getCreature();
        int k = start + 1;
        while (k < events.size()) {
            CombatEvent n = events.get(k);
            boolean hit = isAttack(n) && n.getCreature() == thrower;
            if (!hit && n.getType() != CombatEventType.DEATH) break;
            k++;
        }
        return k - 1;
    }

    private boolean throwsBehind(CombatEvent t) {
        return boardView.strikesBehind(t.getCreature(), t.getFromTile(), t.getToTile());
    }

    private static boolean isAttack(CombatEvent e) {
        return e.getType() == CombatEventType.ATTACK_CREATURE
                || e.getType() == CombatEventType.ATTACK_PLAYER;
    }

    /**
     * A hit on a player aims at the edge tile of the attacker's row on the victim's side.
     */
    private Tile throwTarget(CombatEvent e) {
        return e.getType() == CombatEventType.ATTACK_PLAYER
                ? avatarEdgeTile(e.getCreature(), e.getFromTile(), e.getTargetPlayer())
                : e.getToTile();
    }

    private double flightFor(Tile from, Tile to) {
        double tiles = Math.max(1, Math.abs(to.getCol() - from.getCol()));
        return boardView.readableMs(Math.max(MIN_THROW_MS, tiles * THROW_MS_PER_TILE));
    }

    /**
     * Loops a throw pose for the whole group: POSE_BACK or POSE_FRONT by direction, else ATTACK
     * with facing flipped for a behind throw; endThrowPose restores facing. Returns one leg's
     * flight time.
     */
    private double startThrowPose(CreatureCard attacker, Tile from, Tile target) {
        boolean behind = boardView.strikesBehind(attacker, from, target);
        SpriteState pose = behind ? SpriteState.POSE_BACK : SpriteState.POSE_FRONT;
        if (!boardView.hasSprite(attacker, pose)) {
            pose = SpriteState.ATTACK;
            if (behind) boardView.setFacingReversed(attacker, true);
        }
        boardView.focusOnTile(from);
        boardView.loopCreatureSpriteState(attacker, pose);
        return isGunner(attacker) ? bulletFlight(from, target) : flightFor(from, target);
    }

    /**
     * Reveals held statuses as the projectile arrives; only gunners draw their own impact, sized
     * 1.2 × bulletScale.
     */
    private void landThrow(CombatEvent event, Tile target) {
        reveal(event);
        BattleSfx.play(event.getCreature(), "hit");
        if (event.getType() == CombatEventType.ATTACK_PLAYER) {
            flashAvatar(event.getCreature(), event.getDamage(), event.getTargetPlayer());
            boardView.showHeroHitWord(event.getTargetPlayer(), event.getHitWord());
        } else {
            CreatureCard defender = event.getTargetCard();
            boardView.focusOnTile(target);
            boolean ownFx = isGunner(event.getCreature()) && boardView.showImpact(event.getCreature(), target,
                    1.2 * bulletScale(event.getFromTile(), target));
            if (defender != null) {
                boardView.setCreatureSpriteState(defender, SpriteState.HURT);
                ImpactProfile profile = ImpactStyles.forAttack(
                        event.getCreature() == null ? null : event.getCreature().getName(), true);
                boardView.landHit(defender, event.getCreature(), target, event.getDamage(), !ownFx, profile, false);
            }
            boardView.showShield(defender, target);
            boardView.showDamageIndicator(defender, target, event.getDamage());
        }
        boardView.render();
    }

    /**
     * Facing is reset unconditionally; only a living thrower returns to IDLE.
     */
    private void endThrowPose(CreatureCard attacker, Tile from, Runnable onDone) {
        boardView.setFacingReversed(attacker, false);
        if (attacker.isAlive()) boardView.setCreatureSpriteState(attacker, SpriteState.IDLE);
        boardView.focusOnTile(from);
        boardView.render();
        onDone.run();
    }

    /**
     * With no victim, the victim side is taken as left when the attacker's owner is not on the
     * left. Returns the tile in the attacker's row at column 0 or the last column.
     */
    private Tile avatarEdgeTile(CreatureCard attacker, Tile from, PlayerId victim) {
        if (from == null) return null;
        Board board = boardView.getBoard();
        boolean victimLeft = victim != null
                ? board.getPlayerSide(victim) == BoardSide.LEFT
                : attacker != null && board.getPlayerSide(attacker.getOwnerId()) != BoardSide.LEFT;
        return board.getTile(from.getRow(), victimLeft ? 0 : board.getCols() - 1);
    }

    /**
     * The death itself was started in playCombatEvents; this ends it and moves on without waiting.
     */
    private void animateDeath(CombatEvent event, Runnable onDone) {
        CreatureCard dying = event.getCreature();
        if (dying != null) boardView.endDeath(dying);
        boardView.render();
        onDone.run();
    }

    private double castMs(CreatureCard caster, SpriteState pose) {
        return Math.max(CAST_DURATION.toMillis(), boardView.sheetMs(caster, pose));
    }

    /**
     * Status effect names that play as a shot between tiles instead of a card effect.
     */
    private static boolean isBaelFx(String fx) {
        return isWeb(fx) || "dash".equals(fx);
    }

    private static boolean isWeb(String fx) {
        return "web".equals(fx) || "venom_web".equals(fx);
    }

    /**
     * Waits for the lead-in (at least 1 ms), shows the source's card effect, then holds its length
     * clamped to 250–800 ms.
     */
    private void animateCardFx(CombatEvent event, Runnable onDone) {
        Tile at = event.getFromTile();
        boardView.focusOnTile(at);
        double lead = leadIn(event.getFx(), event.getToTile(), at);
        var reach = pause(Duration.millis(Math.max(1.0, lead)));
        reach.setOnFinished(e -> {
            boardView.showCardFx(event.getSource(), event.getFx(), at);
            double ms = Math.min(CARD_FX_HOLD_MS, boardView.cardFxMs(event.getSource(), event.getFx()));
            var hold = pause(Duration.millis(Math.max(250.0, ms)));
            hold.setOnFinished(e2 -> onDone.run());
            hold.play();
        });
        reach.play();
    }

    /**
     * The transform effect starts and the chain moves on at once; the display form switches
     * FORM_SWAP_AT_MS later, during whatever beats follow.
     */
    private void animateFormChange(CombatEvent event, Runnable onDone) {
        CreatureCard c = event.getCreature();
        Tile at = event.getFromTile();
        if (c == null || at == null) {
            onDone.run();
            return;
        }
        boardView.showCardFx(c, "transform", at);
        after(FORM_SWAP_AT_MS, () -> {
            boardView.setDisplayForm(c, event.getFormName());
            boardView.setCreatureSpriteState(c, SpriteState.IDLE);
        });
        onDone.run();
    }

    /**
     * Soul split statuses; a corpse tile is needed to group them.
     */
    private static boolean isLegionSoul(CombatEvent e) {
        return e.getType() == CombatEventType.STATUS_APPLIED
                && ("legion_soul".equals(e.getFx()) || "verus_siphon".equals(e.getFx()))
                && e.getToTile() != null;
    }

    // Souls split from one corpse, one per warlord, plus the heals those warlords receive.
    private static int legionSoulEnd(List<CombatEvent> events, int start) {
        Tile corpse = events.get(start).getToTile();
        Set<CreatureCard> warlords = Collections.newSetFromMap(new IdentityHashMap<>());
        int end = start;
        for (int k = start; k < events.size(); k++) {
            CombatEvent e = events.get(k);
            // A soul joins only for a warlord not yet seen on this corpse, and a heal only for a
            // warlord already seen; in [soul→W1, soul→W2, heal W1, heal W2, soul→W1] the group
            // stops before the second soul to W1.
            boolean soul = isLegionSoul(e) && e.getToTile() == corpse && warlords.add(e.getCreature());
            boolean heal = e.getType() == CombatEventType.HEAL && warlords.contains(e.getTargetCard());
            if (!soul && !heal) break;
            end = k;
        }
        return end;
    }

    /**
     * Souls without a destination tile are dropped. showSoulSplit returns each soul's landing
     * time; a warlord's heals land with its soul, and the beat ends IMPACT_LINGER_MS after the
     * last landing. Attack and health values come from each event's count and damage.
     */
    private void animateLegionSouls(List<CombatEvent> events, int start, int end, Runnable onDone) {
        List<CombatEvent> souls = new ArrayList<>();
        Map<CreatureCard, List<CombatEvent>> heals = new IdentityHashMap<>();
        for (int k = start; k <= end; k++) {
            CombatEvent e = events.get(k);
            if (isLegionSoul(e)) {
                if (e.getFromTile() != null) souls.add(e);
            } else {
                heals.computeIfAbsent(e.getTargetCard(), c -> new ArrayList<>()).add(e);
            }
        }
        if (souls.isEmpty()) {
            onDone.run();
            return;
        }
        boardView.focusReset();
        Tile[] to = new Tile[souls.size()];
        int[] atk = new int[to.length];
        int[] hp = new int[to.length];
        for (int i = 0; i < to.length; i++) {
            to[i] = souls.get(i).getFromTile();
            atk[i] = souls.get(i).getCount();
            hp[i] = souls.get(i).getDamage();
        }
        double[] land = boardView.showSoulSplit(souls.get(0).getToTile(), to, atk, hp,
                "verus_siphon".equals(souls.get(0).getFx()));
        double last = 0.0;
        for (int i = 0; i < to.length; i++) {
            // A warlord's heals show when its soul arrives.
            List<CombatEvent> mine = heals.getOrDefault(souls.get(i).getCreature(), List.of());
            after(land[i], () -> {
                BattleSfx.shared("buff");
                for (CombatEvent h : mine) landInVolley(h);
                boardView.render();
            });
            last = Math.max(last, land[i]);
        }
        after(last + IMPACT_LINGER_MS, onDone);
    }

    /**
     * A stand-alone dodge holds DODGE_MS.
     */
    private void animateDodge(CombatEvent event, Runnable onDone) {
        CreatureCard dodger = event.getCreature();
        if (dodger == null || event.getFromTile() == null) {
            onDone.run();
            return;
        }
        boardView.focusOnTile(event.getFromTile());
        boardView.setCreatureSpriteState(dodger, SpriteState.DODGE);
        boardView.showDodge(dodger, null);
        var hold = pause(Duration.millis(GameBoardView.DODGE_MS));
        hold.setOnFinished(e -> onDone.run());
        hold.play();
    }

    /**
     * Vanish and reappear: effect at the from tile, lead, vanish, VANISH_MS, effect at the to
     * tile, lead, appear, APPEAR_MS. The lead is PORTAL_LEAD_MS only when the event names an
     * effect; otherwise "blink" is used with no lead.
     */
    private void animateTeleport(CombatEvent event, Runnable onDone) {
        CreatureCard mover = event.getCreature();
        Tile from = event.getFromTile();
        Tile to = event.getToTile();
        if (mover == null || from == null || to == null) {
            onDone.run();
            return;
        }
        boolean moreMoves = movesLeft.merge(mover, -1, Integer::sum) > 0;
        CreatureCard caster = event.getSource() != null ? event.getSource() : mover;
        String fx = event.getFx() != null ? event.getFx() : "blink";
        double lead = event.getFx() != null ? PORTAL_LEAD_MS : 0.0;
        boardView.focusOnTile(from);
        boardView.showCardFx(caster, fx, from);
        after(lead, () -> {
            boardView.vanish(mover);
            after(GameBoardView.VANISH_MS, () -> {
                boardView.focusOnTile(to);
                boardView.showCardFx(caster, fx, to);
                after(lead, () -> {
                    boardView.appear(mover, to, moreMoves);
                    if (event.getFx() != null) boardView.restartCreatureSpriteState(mover, SpriteState.REVEAL);
                    after(GameBoardView.APPEAR_MS, onDone);
                });
            });
        });
    }

    /**
     * Lob time is 110 ms per tile of Chebyshev distance clamped to 360–820 ms, then readableMs; 2
     * tiles give 360, 5 give 550, 9 give 820. With no lob drawn the wait is 1 ms. On arrival the
     * held tile effect is released and "<fx>_land" plays, holding 250–800 ms.
     */
    private void animateTileThrow(CombatEvent event, Runnable onDone) {
        Tile from = event.getFromTile();
        Tile to = event.getToTile();
        CreatureCard thrower = event.getSource();
        if (to == null) {
            onDone.run();
            return;
        }
        double tiles = from == null ? 1.0
                : Math.max(Math.abs(to.getCol() - from.getCol()), Math.abs(to.getRow() - from.getRow()));
        double flight = boardView.readableMs(Math.max(TILE_LOB_MIN_MS,
                Math.min(TILE_LOB_MAX_MS, tiles * TILE_LOB_MS_PER_TILE)));
        if (from == to || !boardView.showLob(thrower, event.getFx(), from, to, flight)) flight = 1.0;
        boardView.focusOnTile(to);
        var fly = pause(Duration.millis(flight));
        fly.setOnFinished(e -> {
            boardView.releaseTileFx(to);
            String land = event.getFx() + "_land";
            boardView.showCardFx(thrower, land, to);
            double ms = Math.min(CARD_FX_HOLD_MS, boardView.cardFxMs(thrower, land));
            var hold = pause(Duration.millis(Math.max(250.0, ms)));
            hold.setOnFinished(e2 -> onDone.run());
            hold.play();
        });
        fly.play();
    }

    /**
     * An explicit pose must be the exact name of a SpriteState constant; otherwise AURA or CAST.
     */
    private static SpriteState castPose(CombatEvent event) {
        if (event.getPose() != null) return SpriteState.valueOf(event.getPose());
        return event.isAura() ? SpriteState.AURA : SpriteState.CAST;
    }

    /**
     * A caster with a host plays the strangle instead. Otherwise the cast pose holds for the
     * longer of castMs and 0.6 of the reanimate effect.
     */
    private void animateAbilityCast(CombatEvent event, Runnable onDone) {
        CreatureCard caster = event.getCreature();
        if (caster == null) {
            onDone.run();
            return;
        }
        CreatureCard host = boardView.hostOf(caster);
        if (host != null) {
            animateStrangle(event, caster, host, onDone);
            return;
        }
        SpriteState pose = castPose(event);
        boardView.focusOnTile(event.getFromTile());
        boardView.setCreatureSpriteState(caster, pose);
        BattleSfx.play(caster, "cast");
        double riseMs = "reanimate".equals(event.getFx())
                ? boardView.showReanimate(caster, event.getFromTile()) * REANIMATE_HOLD : 0.0;
        boardView.render();
        var hold = pause(Duration.millis(Math.max(castMs(caster, pose), riseMs)));
        hold.setOnFinished(e -> {
            if (caster.isAlive()) boardView.setCreatureSpriteState(caster, SpriteState.IDLE);
            boardView.render();
            onDone.run();
        });
        hold.play();
    }

    private static boolean isRaise(CombatEvent e) {
        return e.getType() == CombatEventType.SUMMON && "reanimate".equals(e.getFx());
    }

    /**
     * Curse raises wait CURSE_CLAIM_MS when any claim effect shows. Each raise with reanimate art
     * holds its body, starts its effect after its lead and releases the body at 0.2 of the effect;
     * the beat ends at the latest lead + 0.6 × length. With a 1000 ms effect and a curse lead, the
     * body shows at 600 ms and the beat ends at 1000 ms.
     */
    private void animateRaises(List<CombatEvent> raises, Runnable onDone) {
        boardView.focusOnTile(raises.get(0).getFromTile());
        // Curse raises wait for the claim effect before rising.
        double claim = 0.0;
        for (CombatEvent e : raises)
            if (isCurseRaise(e) && boardView.showCurseClaim(e.getFromTile()) > 0) claim = CURSE_CLAIM_MS;
        double fxMs = 0.0;
        for (CombatEvent e : raises) {
            double lead = isCurseRaise(e) ? claim : 0.0;
            double ms = boardView.reanimateMs(e.getCreature());
            if (ms <= 0) continue;
            fxMs = Math.max(fxMs, lead + ms * REANIMATE_HOLD);
            CreatureCard risen = e.getCreature();
            // Held again here, after revealRange may have just released it, so the body appears
            // partway into the effect.
            if (risen != null) boardView.holdArrival(risen);
            after(lead, () -> boardView.showReanimate(e.getCreature(), e.getFromTile()));
            if (risen != null) after(lead + ms * REANIMATE_BODY_AT, () -> boardView.releaseArrival(risen));
        }
        if (fxMs <= 0) {
            onDone.run();
            return;
        }
        after(fxMs, onDone);
    }

    /**
     * Matched by card name.
     */
    private static boolean isCurseRaise(CombatEvent e) {
        return e.getCreature() != null && "Skeleton Giant".equals(e.getCreature().getName());
    }

    /**
     * Slides the hosted caster to its host's tile over 240 ms, then loops CAST for CAST_DURATION.
     */
    private void animateStrangle(CombatEvent event, CreatureCard serpent, CreatureCard host, Runnable onDone) {
        Tile from = event.getFromTile();
        Tile to = boardView.tileOf(host);
        boardView.focusOnTile(to);
        double durationMs = 240.0;
        if (from != null && to != null) {
            boardView.setCreatureSpriteState(serpent, SpriteState.WALK);
            boardView.startSlide(serpent, from, to, durationMs);
        }
        var lunge = pause(Duration.millis(durationMs));
        lunge.setOnFinished(e -> {
            boardView.loopCreatureSpriteState(serpent, SpriteState.CAST);
            var hold = pause(CAST_DURATION);
            hold.setOnFinished(e2 -> onDone.run());
            hold.play();
        });
        lunge.play();
    }

    /**
     * Redirected damage first draws the redirect from the aimed tile to the hit tile in guard or
     * martyr colours, waits 180 ms, shows the spell's trigger on the target, then lands; plain
     * damage lands at once. Both hold ABILITY_FX_DURATION.
     */
    private void animateAbilityDamage(CombatEvent event, Runnable onDone) {
        Tile tile = event.getFromTile();
        if (tile == null) {
            onDone.run();
            return;
        }
        boardView.focusOnTile(tile);
        Tile aimedAt = event.getRedirectedFrom();
        if (aimedAt != null) {
            boolean guard = "astarte_guard".equals(event.getSpell());
            boardView.showRedirect(aimedAt, tile, null, guard ? GUARD_GLOW : MARTYR_GLOW,
                    guard ? GUARD_SPARK : MARTYR_SPARK);
            var reach = pause(Duration.millis(180.0));
            reach.setOnFinished(e0 -> {
                boardView.showTriggerFx(event.getSpell(), event.getTargetCard(), tile);
                landAbilityHit(event);
                var hold = pause(ABILITY_FX_DURATION);
                hold.setOnFinished(e -> {
                    boardView.render();
                    onDone.run();
                });
                hold.play();
            });
            reach.play();
            return;
        }
        landAbilityHit(event);
        var pause = pause(ABILITY_FX_DURATION);
        pause.setOnFinished(e -> {
            boardView.render();
            onDone.run();
        });
        pause.play();
    }

    // Damage aimed at a creature's tile is redirected onto the hero.
    private void animateProtectedHit(CombatEvent event, Runnable onDone) {
        // Only called for events with a redirected-from tile; the card there counts as shielded
        // when it is a creature.
        Tile aimedAt = event.getRedirectedFrom();
        CreatureCard shielded = aimedAt.getCard() instanceof CreatureCard c ? c : null;
        boardView.focusReset();
        boardView.showTriggerFx(event.getSpell(), shielded, aimedAt);
        boardView.showRedirect(aimedAt, null, event.getTargetPlayer(), PROTECT_GLOW, PROTECT_SPARK);
        var reach = pause(Duration.millis(180.0));
        reach.setOnFinished(e0 -> {
            landHeroHit(event);
            var hit = pause(ABILITY_FX_DURATION);
            hit.setOnFinished(e -> onDone.run());
            hit.play();
        });
        reach.play();
    }

    /**
     * Impact style: a named spell uses its skill style, a BLOW with a known source uses that
     * ability's style, anything else its hit kind. The generic burst is left out when the spell or
     * source has its own art, and tick hits are flagged to landHit.
     */
    private void landAbilityHit(CombatEvent event) {
        Tile tile = event.getFromTile();
        CreatureCard target = event.getTargetCard();
        if (target != null && target.isAlive()) boardView.setCreatureSpriteState(target, SpriteState.HURT);
        HitKind kind = event.getHitKind();
        CreatureCard source = event.getSource();
        ImpactProfile profile = event.getSpell() != null ? ImpactStyles.forSkill(event.getSpell(), kind)
                : kind == HitKind.BLOW && source != null
                ? ImpactStyles.forAbility(source.getName(), boardView.hasProjectileArt(source))
                : ImpactStyles.forHit(kind);
        boolean ownArt = event.getSpell() != null ? boardView.spellFxMs(event.getSpell()) > 0
                : boardView.hasAbilityArt(source);
        boardView.landHit(target, null, tile, event.getDamage(), !ownArt, profile, kind.isTick());
        boardView.showAbilityEffect(event.getSource(), tile);
        boardView.showDamageIndicator(target, tile, event.getDamage());
        if (event.getArmourBlocked() > 0) boardView.showArmourBlock(tile);
        boardView.showHitWord(tile, event.getHitWord());
        boardView.render();
    }

    private static final Color MARTYR_GLOW  = Color.web("#d7263d");
    private static final Color MARTYR_SPARK = Color.web("#ffc2b3");
    private static final Color GUARD_GLOW   = Color.web("#2ecc71");
    private static final Color GUARD_SPARK  = Color.web("#c8ffd8");
    private static final Color PROTECT_GLOW  = Color.web("#f5c542");
    private static final Color PROTECT_SPARK = Color.web("#fff3c4");
    /**
     * 225 ms, three quarters of the ring lead.
     */
    private static final double CLEAVE_SWEEP_LEAD_MS = CLEAVE_RING_LEAD_MS * 0.75;

    /**
     * Gap between flurry hits; BLADE_GAP_MS and TWIN_CLAW_GAP_MS space blade-flurry and twin-claw
     * blows.
     */
    private static final double FLURRY_GAP_MS = 150.0;

    private static final double BLADE_GAP_MS = 170.0;

    static double TWIN_CLAW_GAP_MS = 440.0;

    /**
     * Groups STATUS_APPLIED or ABILITY_DAMAGE beats from one caster (the same card or one with the
     * same name) with the same type and effect, counting dodges the caster causes as beats; heals
     * on creatures already reached and stat, voice and summon events ride along uncounted. Needs
     * two beats, else start. For [damage, STAT_CHANGE, damage] from one source with one effect,
     * all three form the volley.
     */
    private static int volleyEnd(List<CombatEvent> events, int start) {
        CombatEvent first = events.get(start);
        CreatureCard caster = volleyCaster(first);
        if (caster == null) return start;
        java.util.Set<CreatureCard> reached = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
        reached.add(first.getCreature());
        int end = start;
        int beats = 1;
        for (int k = start + 1; k < events.size(); k++) {
            CombatEvent e = events.get(k);
            boolean sameBeat = sameCaster(volleyCaster(e), caster) && sameKind(first, e);
            boolean dodge = e.getType() == CombatEventType.DODGE && e.getSource() == caster;
            boolean heal = e.getType() == CombatEventType.HEAL
                    && reached.contains(e.getTargetCard());
            boolean stat = e.getType() == CombatEventType.STAT_CHANGE
                    || e.getType() == CombatEventType.VOICE_CUE
                    || e.getType() == CombatEventType.SUMMON;
            if (sameBeat || dodge) { beats++; reached.add(e.getCreature()); }
            else if (!heal && !stat) break;
            end = k;
        }
        return beats > 1 ? end : start;
    }

    /**
     * Repeated ABILITY_DAMAGE of one spell on the same target card; returns start for a single
     * hit.
     */
    private static int flurryEnd(List<CombatEvent> events, int start) {
        CombatEvent first = events.get(start);
        if (first.getSpell() == null || first.getType() != CombatEventType.ABILITY_DAMAGE
                || first.getTargetCard() == null) return start;
        int end = start;
        for (int k = start + 1; k < events.size(); k++) {
            CombatEvent e = events.get(k);
            if (e.getType() != CombatEventType.ABILITY_DAMAGE
                    || !first.getSpell().equals(e.getSpell())
                    || e.getTargetCard() != first.getTargetCard()) break;
            end = k;
        }
        return end;
    }

    /**
     * Hit n lands n × 150 ms in with a numbered flurry slash; three hits land at 0, 150 and 300 ms
     * and the beat ends at 820 ms.
     */
    private void animateFlurry(List<CombatEvent> events, int start, int end, Runnable onDone) {
        boardView.focusReset();
        for (int k = start; k <= end; k++) {
            CombatEvent hit = events.get(k);
            int n = k - start;
            var at = pause(Duration.millis(n * FLURRY_GAP_MS));
            at.setOnFinished(e -> {
                boardView.showFlurrySlash(hit.getFromTile(), n);
                landAbilityHit(hit);
            });
            at.play();
        }
        var all = pause(Duration.millis((end - start) * FLURRY_GAP_MS + ABILITY_FX_DURATION.toMillis()));
        all.setOnFinished(e -> {
            boardView.render();
            onDone.run();
        });
        all.play();
    }

    /**
     * Consecutive attacks by a FLURRY or TWIN_CLAW creature from the same tile, with no need to
     * continue a swing.
     */
    private static int bladeFlurryEnd(List<CombatEvent> events, int start) {
        CombatEvent first = events.get(start);
        if (first.getType() != CombatEventType.ATTACK_CREATURE || first.getCreature() == null
                || (first.getCreature().getAttackPattern() != AttackPattern.FLURRY
                    && first.getCreature().getAttackPattern() != AttackPattern.TWIN_CLAW)) return start;
        int end = start;
        for (int k = start + 1; k < events.size(); k++) {
            CombatEvent e = events.get(k);
            if (e.getType() != CombatEventType.ATTACK_CREATURE
                    || e.getCreature() != first.getCreature()
                    || e.getFromTile() != first.getFromTile()) break;
            end = k;
        }
        return end;
    }

    /**
     * One attack pose covers every blow; blow k lands at windup + k × gap. With a 300 ms windup
     * and three blade blows they land at 300, 470 and 640 ms and the beat ends at 1000 ms.
     */
    private void animateBladeFlurry(List<CombatEvent> events, int start, int end, Runnable onDone) {
        CombatEvent first = events.get(start);
        CreatureCard attacker = first.getCreature();
        Tile from = first.getFromTile();
        boolean behind = boardView.strikesBehind(attacker, from, first.getToTile());
        if (behind) boardView.setFacingReversed(attacker, true);
        if (from != null) boardView.focusOnTile(from);
        boardView.restartCreatureSpriteState(attacker, SpriteState.ATTACK);
        boardView.render();
        double contactMs = boardView.attackContactMs(attacker);
        double windupMs = contactMs < 0 ? WINDUP_DURATION.toMillis()
                : Math.max(MIN_WINDUP_MS, Math.min(MAX_WINDUP_MS, contactMs));
        double gap = attacker != null && attacker.getAttackPattern() == AttackPattern.TWIN_CLAW
                ? TWIN_CLAW_GAP_MS : BLADE_GAP_MS;
        if (first.getToTile() != null)
            after(Math.max(windupMs / 2.0, windupMs - CAM_LEAD_MS),
                    () -> boardView.focusOnTile(first.getToTile()));
        for (int k = start; k <= end; k++) {
            CombatEvent blow = events.get(k);
            after(windupMs + (k - start) * gap, () -> landBlade(blow, attacker, from));
        }
        after(windupMs + (end - start) * gap + ATTACK_DURATION.toMillis(), () -> {
            if (behind) boardView.setFacingReversed(attacker, false);
            boardView.render();
            onDone.run();
        });
    }

    /**
     * The slash is drawn even for a dodge; a blow without a target tile is only revealed.
     */
    private void landBlade(CombatEvent blow, CreatureCard attacker, Tile from) {
        reveal(blow);
        CreatureCard defender = blow.getTargetCard();
        Tile target = blow.getToTile();
        if (target == null) return;
        boolean ownFx = boardView.showSlash(attacker, from, target);
        if (blow.isDodged() && defender != null) {
            boardView.setCreatureSpriteState(defender, SpriteState.DODGE);
            boardView.showDodge(defender, attacker);
            boardView.render();
            return;
        }
        if (defender != null) {
            boardView.setCreatureSpriteState(defender, SpriteState.HURT);
            boardView.landHit(defender, attacker, target, blow.getDamage(), !ownFx,
                    ImpactStyles.forAttack(attacker == null ? null : attacker.getName(), false), false);
        }
        if (blow.getArmourBlocked() > 0) boardView.showArmourBlock(target);
        boardView.showHitWord(target, blow.getHitWord());
        boardView.showDamageIndicator(defender, target, blow.getDamage());
        boardView.render();
    }

    /**
     * Consecutive events of the first event's type and spell, with stat changes and voice cues
     * riding along; returns start unless at least two spell events match.
     */
    private static int spellVolleyEnd(List<CombatEvent> events, int start) {
        CombatEvent first = events.get(start);
        if (first.getSpell() == null) return start;
        int end = start;
        int beats = 1;
        for (int k = start + 1; k < events.size(); k++) {
            CombatEvent e = events.get(k);
            if (e.getType() == CombatEventType.STAT_CHANGE
                    || e.getType() == CombatEventType.VOICE_CUE) {
                end = k;
            } else if (first.getSpell().equals(e.getSpell())
                    && e.getType() == first.getType()) {
                end = k;
                beats++;
            } else {
                break;
            }
        }
        return beats > 1 ? end : start;
    }

    /**
     * Plays a hero-cast spell and returns how long its beat needs: the cast lead, the projectile
     * flight if any, and the effect's length clamped to 250–800 ms, so a 200 ms lead, a 300 ms
     * flight and a 1000 ms effect give 1300 ms. The effect lands on a hero, across an area between
     * the two tiles, or on one tile.
     */
    private double landSpellFx(CombatEvent event) {
        String skill = event.getSpell() != null ? event.getSpell() : event.getFx();
        SpellLaunches.Launch launch = SpellLaunches.forSkill(skill);
        var caster = event.getCastBy();
        var toHero = event.getTargetPlayer();
        Tile to = event.getFromTile();
        // The projectile flies only when the skill's launch flies and the cast-by value differs
        // from the targeted player.
        boolean flies = caster != null && launch.flies() && caster != toHero;
        double lead = 0;
        double flight = 0;
        if (caster != null) {
            boardView.heroCast(caster);
            lead = boardView.heroCastLeadMs(caster);
            if (flies)
                flight = boardView.spellFlightMs(launch.projectile(), caster,
                        to, toHero, launch.delivery() == SpellLaunches.Delivery.LOB);
        }
        final double flightMs = flight;
        after(lead, () -> {
            if (caster != null) boardView.showCastFlare(caster, launch.flare());
            if (flightMs > 0) boardView.launchSpellProjectile(launch.projectile(), caster, to, toHero,
                    launch.delivery() == SpellLaunches.Delivery.LOB);
            after(flightMs, () -> {
                if (toHero != null) boardView.showSpellFxOnHero(event.getFx(), toHero, event.isFlipped());
                else if (event.getToTile() != null) boardView.showAreaFx(event.getFx(), to, event.getToTile());
                else boardView.showSpellFx(event.getFx(), to, event.isFlipped());
            });
        });
        return lead + flightMs + Math.max(250.0, Math.min(800.0, boardView.spellFxMs(event.getFx())));
    }

    /**
     * The camera centres on the target tile unless a projectile flies, in which case it is reset
     * instead.
     */
    private void animateSpellFx(CombatEvent event, Runnable onDone) {
        boolean flies = event.getCastBy() != null
                && SpellLaunches.forSkill(
                event.getSpell() != null ? event.getSpell() : event.getFx()).flies();
        if (event.getFromTile() != null && !flies) boardView.focusOnTile(event.getFromTile());
        else boardView.focusReset();
        var hold = pause(Duration.millis(landSpellFx(event)));
        hold.setOnFinished(e -> onDone.run());
        hold.play();
    }

    /**
     * The spell's own art replaces the generic burst only for a direct, non-redirected hit.
     */
    private void landHeroHit(CombatEvent event) {
        String skill = event.getSpell();
        ImpactProfile profile = skill != null
                ? ImpactStyles.forSkill(skill, event.getHitKind())
                : ImpactStyles.forHit(event.getHitKind());
        boolean ownArt = skill != null && boardView.spellFxMs(skill) > 0
                && event.getRedirectedFrom() == null;
        boardView.landHeroHit(event.getTargetPlayer(), null, event.getDamage(),
                !ownArt, profile, event.getHitKind().isTick());
        boardView.hitShownPlayer(event.getTargetPlayer(), event.getDamage());
        boardView.showPlayerDamageIndicator(event.getTargetPlayer(), event.getDamage());
        boardView.render();
    }
    /**
     * Caster of an event for volley grouping; only ability damage and status events have one.
     */
    private static CreatureCard volleyCaster(CombatEvent e) {
        return switch (e.getType()) {
            case ABILITY_DAMAGE, STATUS_APPLIED -> e.getSource();
            default -> null;
        };
    }

    /**
     * Two distinct cards with the same name count as one caster.
     */
    private static boolean sameCaster(CreatureCard a, CreatureCard b) {
        return a == b || (a != null && b != null && a.getName().equals(b.getName()));
    }

    private static boolean sameKind(CombatEvent a, CombatEvent b) {
        return a.getType() == b.getType() && Objects.equals(a.getFx(), b.getFx());
    }

    /**
     * Every event lands at once and the beat holds for the longest returned time, at least 1 ms.
     */
    private void animateVolley(List<CombatEvent> events, int start, int end, Runnable onDone) {
        boardView.focusReset();
        double hold = 0;
        for (int k = start; k <= end; k++) hold = Math.max(hold, landInVolley(events.get(k)));
        boardView.render();
        var all = pause(Duration.millis(Math.max(1.0, hold)));
        all.setOnFinished(e -> {
            boardView.render();
            onDone.run();
        });
        all.play();
    }

    /**
     * A mass cast starts at a non-death, non-redirected cast outcome with a spell name, a source,
     * or, right after an ABILITY_CAST, that caster. It runs while events keep the same spell or
     * caster, or are spell-less, sourceless riders: dodges, deaths, summons, heals, stat changes,
     * voice cues, or any outcome when the run follows a cast pose. Only more than MASS_TARGETS
     * distinct targets make a group: five hits on five creatures do, four do not.
     */
    private static int massCastEnd(List<CombatEvent> events, int start) {
        CombatEvent first = events.get(start);
        if (!isCastOutcome(first) || first.getType() == CombatEventType.DEATH) return start;
        String spell = first.getSpell();
        boolean afterPose = start > 0
                && events.get(start - 1).getType() == CombatEventType.ABILITY_CAST;
        CreatureCard caster = spell != null ? null
                : first.getSource() != null ? first.getSource()
                : afterPose ? events.get(start - 1).getCreature() : null;
        if (spell == null && caster == null) return start;
        java.util.Set<Object> reached = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
        int end = start;
        for (int k = start; k < events.size(); k++) {
            CombatEvent e = events.get(k);
            if (!isCastOutcome(e)) break;
            boolean rides = e.getSpell() == null && e.getSource() == null && switch (e.getType()) {
                case DODGE, DEATH, SUMMON, HEAL, STAT_CHANGE, VOICE_CUE -> true;
                default -> afterPose;
            };
            boolean mine = spell != null ? spell.equals(e.getSpell()) || rides
                    : e.getSpell() == null && (sameCaster(e.getSource(), caster) || rides);
            if (!mine) break;
            end = k;
            // Deaths, voice cues and summons never add a target; heals and stat changes add one
            // only in a run that starts with that same type.
            if (e.getType() != CombatEventType.DEATH
                    && e.getType() != CombatEventType.VOICE_CUE
                    && e.getType() != CombatEventType.SUMMON
                    && (!(e.getType() == CombatEventType.HEAL
                        || e.getType() == CombatEventType.STAT_CHANGE)
                    || e.getType() == first.getType())) {

                // Targets are counted by identity: a player, else the target card, else the
                // event's creature.
                Object who = e.getTargetPlayer() != null ? e.getTargetPlayer()
                        : e.getTargetCard() != null ? e.getTargetCard() : e.getCreature();
                if (who != null) reached.add(who);
            }
        }

        return reached.size() > MASS_TARGETS ? end : start;
    }

    /**
     * Redirected events never join a mass cast.
     */
    private static boolean isCastOutcome(CombatEvent e) {
        if (e.getRedirectedFrom() != null) return false;
        return switch (e.getType()) {
            case DODGE, DEATH, SUMMON, SPELL_FX, PLAYER_DAMAGE, ABILITY_DAMAGE,
                 STATUS_APPLIED, HEAL, STAT_CHANGE, VOICE_CUE -> true;
            default -> false;
        };
    }

    /**
     * Three phases: spell effects and sol beams first; after the longest of them, every other
     * outcome at once; after the longest of those, at least 1 ms, all deaths end together.
     */
    private void animateMassCast(List<CombatEvent> events, int start, int end, Runnable onDone) {
        boardView.focusReset();
        java.util.List<CombatEvent> looks = new java.util.ArrayList<>();
        java.util.List<CombatEvent> lands = new java.util.ArrayList<>();
        java.util.List<CombatEvent> deaths = new java.util.ArrayList<>();
        for (int k = start; k <= end; k++) {
            CombatEvent e = events.get(k);
            switch (e.getType()) {
                case SPELL_FX -> looks.add(e);
                case STATUS_APPLIED -> (isSolBeam(e) ? looks : lands).add(e);
                case DEATH -> deaths.add(e);
                default -> lands.add(e);
            }
        }
        double lookHold = 0.0;
        for (CombatEvent e : looks)
            lookHold = Math.max(lookHold, isSolBeam(e) ? landInVolley(e) : landSpellFx(e));
        boardView.render();
        after(lookHold, () -> {
            double hold = 0.0;
            for (CombatEvent e : lands) hold = Math.max(hold, landMassBeat(e));
            boardView.render();
            after(Math.max(1.0, hold), () -> {
                for (CombatEvent d : deaths) {
                    boardView.forgetShownHealth(d.getCreature());
                    boardView.cutPuppets(d.getCreature());
                    if (d.getCreature() != null) boardView.endDeath(d.getCreature());
                }
                boardView.render();
                onDone.run();
            });
        });
    }

    /**
     * A sourceless, effect-less status shows only the rage flare, with no puppet string; anything
     * else lands as in a volley.
     */
    private double landMassBeat(CombatEvent event) {
        if (event.getType() == CombatEventType.STATUS_APPLIED
                && event.getFx() == null && event.getSource() == null) {
            boardView.showRageEffect(event.getFromTile(), event.getCreature());
            return rageFxMs();
        }
        return landInVolley(event);
    }

    private static final int MASS_TARGETS = 4;

    /**
     * Shows one event's effect at once and returns how long its beat should hold; heals, stat
     * changes and voice cues return 0.
     */
    private double landInVolley(CombatEvent event) {
        switch (event.getType()) {
            case DODGE -> {
                CreatureCard dodger = event.getCreature();
                if (dodger == null || event.getFromTile() == null) return 0.0;
                boardView.setCreatureSpriteState(dodger, SpriteState.DODGE);
                boardView.showDodge(dodger, null);
                return GameBoardView.DODGE_MS;
            }
            case SPELL_FX -> {
                return landSpellFx(event);
            }
            case PLAYER_DAMAGE -> {
                landHeroHit(event);
                return ABILITY_FX_DURATION.toMillis();
            }
            case ABILITY_DAMAGE -> {
                if (event.getFromTile() == null) return 0.0;
                landAbilityHit(event);
                return ABILITY_FX_DURATION.toMillis();
            }
            case HEAL -> {
                if (event.getTargetPlayer() != null)
                    boardView.showPlayerHealIndicator(event.getTargetPlayer(), event.getDamage());
                else
                    boardView.showHealIndicator(event.getTargetCard(), event.getFromTile(), event.getDamage());
                return 0.0;
            }
            case STAT_CHANGE -> {
                boardView.showStatChange(event.getCreature(), event.getFromTile(),
                        event.getFx(), event.getDamage());
                return 0.0;
            }
            // The voice system gets a one-event list so the cue is handled like a beat of its own.
            case VOICE_CUE -> {
                voices.beat(java.util.List.of(event), 0);
                BattleSfx.play(event.getCreature(), event.getFx());
                return 0.0;
            }
            case STATUS_APPLIED -> {
                String fx = event.getFx();
                if (fx == null) {
                    boardView.showPuppetString(event.getSource(), event.getCreature());
                    boardView.showRageEffect(event.getFromTile(), event.getCreature());
                    return rageFxMs();
                }
                if (isBaelFx(fx)) {
                    boolean web = isWeb(fx);
                    if (web) boardView.markVenomWeb(event.getCreature(), "venom_web".equals(fx));
                    boardView.showStatusFxShot(web, event.getToTile(), event.getFromTile(),
                            event.getCreature());
                    return web ? WEB_FX_MS : DASH_FX_MS;
                }
                if (isLegionSoul(event)) {
                    if (event.getFromTile() == null || event.getToTile() == null) return 0.0;
                    // A lone soul split landing inside a volley returns its single landing time.
                    return boardView.showSoulSplit(event.getToTile(), new Tile[]{ event.getFromTile() },
                            new int[]{ event.getCount() }, new int[]{ event.getDamage() })[0];
                }
                Tile at = event.getFromTile();
                if (isSolBeam(event))
                    return sweptMs(heartOfSol(event.getSource(), at));
                double hold = Math.max(250.0, Math.min(CARD_FX_HOLD_MS,
                        boardView.cardFxMs(event.getSource(), fx)));
                // A card effect with a lead-in appears after it and the beat holds lead plus hold.
                double lead = leadIn(fx, event.getToTile(), at);
                if (lead <= 0) {
                    boardView.showCardFx(event.getSource(), fx, at);
                    return hold;
                }
                var reach = pause(Duration.millis(lead));
                reach.setOnFinished(e -> boardView.showCardFx(event.getSource(), fx, at));
                reach.play();
                return lead + hold;
            }
            default -> {
                return 0.0;
            }
        }
    }

    private static double sweptMs(SolBeamVfx fx) { return fx == null ? 0.0 : fx.sweptMs(); }

    /**
     * A sol beam followed by FIRE ability damage and dodges from the same source and any deaths;
     * returns start if none follow.
     */
    private static int solSweepEnd(List<CombatEvent> events, int start) {
        CombatEvent first = events.get(start);
        if (!isSolBeam(first)) return start;
        int end = start;
        for (int k = start + 1; k < events.size(); k++) {
            CombatEvent e = events.get(k);
            boolean hit = e.getType() == CombatEventType.ABILITY_DAMAGE
                    && e.getSource() == first.getSource()
                    && e.getHitKind() == HitKind.FIRE;
            boolean dodge = e.getType() == CombatEventType.DODGE
                    && e.getSource() == first.getSource();
            if (!hit && !dodge && e.getType() != CombatEventType.DEATH) break;
            end = k;
        }
        return end;
    }

    /**
     * Each hit lands when the beam reaches its column, as fx.hitMs reports; without a beam or tile
     * it lands at the latest time so far. Deaths end together ABILITY_FX_DURATION after the later
     * of the sweep and the last hit.
     */
    private void animateSolSweep(List<CombatEvent> events, int start, int end, Runnable onDone) {
        CombatEvent beam = events.get(start);
        SolBeamVfx fx = heartOfSol(beam.getSource(), beam.getFromTile());
        double last = sweptMs(fx);
        List<CombatEvent> deaths = new ArrayList<>();
        for (int k = start + 1; k <= end; k++) {
            CombatEvent e = events.get(k);
            if (e.getType() == CombatEventType.DEATH) {
                deaths.add(e);
                continue;
            }
            Tile t = e.getFromTile();
            double when = fx != null && t != null ? fx.hitMs(t.getCol()) : last;
            last = Math.max(last, when);
            after(when, () -> { landInVolley(e); boardView.render(); });
        }
        after(last + ABILITY_FX_DURATION.toMillis(), () -> {
            for (CombatEvent d : deaths) {
                boardView.forgetShownHealth(d.getCreature());
                boardView.cutPuppets(d.getCreature());
                if (d.getCreature() != null) boardView.endDeath(d.getCreature());
            }
            boardView.render();
            onDone.run();
        });
    }

    private static boolean isSolBeam(CombatEvent e) {
        return e.getType() == CombatEventType.STATUS_APPLIED
                && "sol_beam".equals(e.getFx());
    }

    /**
     * Starts the caster's HEART_OF_SOL pose and an 850 ms levitate, returns a living caster to
     * IDLE after the longer of its cast time and 850 ms, and returns the beam from showSolBeam,
     * which may be null.
     */
    private SolBeamVfx heartOfSol(CreatureCard sol, Tile at) {
        boardView.focusOnTile(at);
        if (sol != null) {
            boardView.setCreatureSpriteState(sol, SpriteState.HEART_OF_SOL);
            boardView.startLevitate(sol, at, 850.0, 0.32);
            BattleSfx.play(sol, "cast");
            var settle = pause(Duration.millis(Math.max(castMs(sol, SpriteState.HEART_OF_SOL), 850.0)));
            settle.setOnFinished(e -> {
                if (sol.isAlive()) boardView.setCreatureSpriteState(sol, SpriteState.IDLE);
                boardView.render();
            });
            settle.play();
        }
        return boardView.showSolBeam(sol, at);
    }

    private static final Color FALL_GLOW  = Color.web("#3fe0a0");
    private static final Color FALL_SPARK = Color.web("#c77dff");
    /**
     * Upper bound on swoop time, used only by the chain estimate.
     */
    private static final double SWOOP_MAX_MS = SwoopVfx.flightMs(12.0);
    /**
     * Time after the transform effect starts when the displayed form switches.
     */
    private static final double FORM_SWAP_AT_MS = 520.0;
    /**
     * Soul split bound used only by the chain estimate.
     */
    private static final double SOUL_SPLIT_MAX_MS = 2760.0;

    /**
     * Wait on each side of a teleport that names its own portal effect.
     */
    private static final double PORTAL_LEAD_MS = 380.0;

    private static final double TILE_LOB_MS_PER_TILE = 110.0;
    private static final double TILE_LOB_MIN_MS = 360.0;
    private static final double TILE_LOB_MAX_MS = 820.0;
    /**
     * Wait before a curse raise rises, once its claim effect shows.
     */
    private static final double CURSE_CLAIM_MS = 400.0;

    /**
     * Fractions of the reanimate effect: the body appears at 0.2 and the raise beat ends at 0.6.
     */
    private static final double REANIMATE_BODY_AT = 0.2;

    private static final double REANIMATE_HOLD = 0.6;

    /**
     * Starts an effect's lead-in and returns its length: "fall" draws a thread between the two
     * tiles and takes 180 ms, "seventh_bridegroom" swoops when the tiles differ, and any other
     * effect has none.
     */
    private double leadIn(String fx, Tile from, Tile at) {
        if ("fall".equals(fx)) {
            boardView.showThread(from, at, FALL_GLOW, FALL_SPARK);
            return 180.0;
        }
        if ("seventh_bridegroom".equals(fx) && from != null && from != at)
            return boardView.showSwoop(from, at);
        return 0.0;
    }

    private double boardStartX() { return boardView.getBoardStartX(); }
    private double boardStartY() { return boardView.getBoardStartY(); }
}
