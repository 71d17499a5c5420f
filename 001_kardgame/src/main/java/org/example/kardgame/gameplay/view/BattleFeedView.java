/*
 * Shows a JavaFX overlay feed that turns card plays, status ticks and combat event chains into
 * short text "pills" that slide in, wait, and fade away. Public calls build an Entry describing
 * who did what to whom. push hands it to a queue that is drained on the FX thread within a small
 * time budget per frame. add then builds an Item with its visual node. During a chain, chain,
 * nextIndex and the identity set consumed are shared so that events folded into a grouped pill are
 * not reported again. Callers are expected to call chainStarted before beat and chainEnded
 * afterwards. Pressing a pill pins it, and a pinned pill's labels open card or ability detail
 * panels beside the feed.
 */
package org.example.kardgame.gameplay.view;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.prefs.Preferences;

import javafx.animation.FadeTransition;
import javafx.animation.ParallelTransition;
import javafx.animation.PauseTransition;
import javafx.animation.TranslateTransition;
import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tooltip;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.StrokeType;
import javafx.util.Duration;

import org.example.kardgame.dev.GamePrefs;
import org.example.kardgame.gameplay.model.ability.SpecialAbility;
import org.example.kardgame.gameplay.model.board.Board;
import org.example.kardgame.gameplay.model.card.Card;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.card.SpellCard;
import org.example.kardgame.gameplay.model.combat.CombatEvent;
import org.example.kardgame.gameplay.model.combat.CombatEventType;
import org.example.kardgame.gameplay.model.combat.HitKind;
import org.example.kardgame.gameplay.model.enums.AbilityTrigger;
import org.example.kardgame.gameplay.model.enums.PlayerId;
import org.example.kardgame.gameplay.model.game.GameState;
import org.example.kardgame.gameplay.model.player.Player;
import org.example.kardgame.gameplay.model.spell.mythos.SkillCatalog;
import org.example.kardgame.gameplay.model.spell.mythos.SkillDef;
import org.example.kardgame.gameplay.view.grimoire.CardArt;
import org.example.kardgame.ui.ForgeTheme;

public final class BattleFeedView {

    /**
     * Preference node and key holding whether the feed is shown; the value survives restarts and
     * defaults to shown.
     */
    private static final Preferences PREFS = GamePrefs.node("ui");
    private static final String PREF_ON = "battle_feed_on";

    /**
     * When a sixth live pill arrives, the oldest live pill that is not already leaving starts
     * fading.
     */
    private static final int MAX_LIVE = 5;
    /**
     * Pinning a seventh pill drops the bottom pinned pill, which is the oldest because new pins go
     * to the top.
     */
    private static final int MAX_PINNED = 6;

    /**
     * HOLD is how long a live pill stays fully visible before fading. It restarts whenever the
     * mouse leaves an unpinned pill.
     */
    private static final Duration HOLD = Duration.seconds(4.5);
    private static final Duration FADE = Duration.millis(650);

    private static final double FEED_WIDTH = 320;
    private static final double PILL_HEIGHT = 32;
    private static final double DETAIL_WIDTH = 260;
    /**
     * Target lists longer than LIST_ROWS rows are put in a scroll pane sized from ROW_HEIGHT.
     */
    private static final int LIST_ROWS = 8;
    private static final double ROW_HEIGHT = 26;
    private static final double PORTRAIT = 26;
    private static final double ROW_PORTRAIT = 22;

    private static final String MINUS = "\u2212";
    private static final String SKULL = "\u2620";

    private final GameBoardView board;
    private final GameState gameState;

    private final HBox root;
    private final VBox pinnedBox = new VBox(3);
    private final VBox liveBox = new VBox(3);
    private final VBox detailBox = new VBox();

    /**
     * Anchor label whose detail panel is currently shown. Clicking the same anchor again closes
     * the panel instead of rebuilding it.
     */
    private Node openDetailFor;
    private boolean on;

    /**
     * Snapshot of the current combat chain and the cursor of the next event not yet read. Both are
     * reset by chainStarted and chainEnded.
     */
    private List<CombatEvent> chain = List.of();
    private int nextIndex;
    /**
     * Events already shown, either on their own or folded into a grouped pill. The set uses
     * identity, so two events that compare equal are still tracked separately.
     */
    private final Set<CombatEvent> consumed = Collections.newSetFromMap(new IdentityHashMap<>());

    /**
     * Entries waiting for the FX thread. draining is true while a drain pass is scheduled, so only
     * one pass runs at a time.
     */
    private final ArrayDeque<Entry> waiting = new ArrayDeque<>();
    private boolean draining;
    /**
     * Per-frame time budget of 2 ms for building pills. Further entries wait for the next frame.
     */
    private static final long PILL_BUDGET_NS = 2_000_000L;

    /**
     * Lays out the detail box to the left of a column that holds pinned pills above live ones.
     * Every container has pickOnBounds off, so clicks on empty parts of the overlay reach whatever
     * lies beneath. The saved visibility is then applied; if the preference store throws, the feed
     * falls back to shown.
     */
    public BattleFeedView(GameBoardView board, GameState gameState) {
        this.board = board;
        this.gameState = gameState;

        pinnedBox.setAlignment(Pos.TOP_RIGHT);
        liveBox.setAlignment(Pos.TOP_RIGHT);

        VBox column = new VBox(8, pinnedBox, liveBox);
        column.setAlignment(Pos.TOP_RIGHT);
        column.setMinWidth(FEED_WIDTH);
        column.setPrefWidth(FEED_WIDTH);
        pinnedBox.setFillWidth(true);
        liveBox.setFillWidth(true);
        column.setPickOnBounds(false);
        pinnedBox.setPickOnBounds(false);
        liveBox.setPickOnBounds(false);
        detailBox.setPickOnBounds(false);
        detailBox.setAlignment(Pos.TOP_RIGHT);

        root = new HBox(8, detailBox, column);
        root.setAlignment(Pos.TOP_RIGHT);
        // The top inset keeps the feed below the top edge, and the right inset keeps it off the
        // window border.
        root.setPadding(new Insets(56, 12, 0, 0));
        root.setPickOnBounds(false);
        // Caps the overlay at its preferred size so a larger parent cannot stretch it across the
        // board.
        root.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
        ForgeTheme.skin(root);

        boolean saved;
        try {
            saved = PREFS.getBoolean(PREF_ON, true);
        } catch (RuntimeException e) {
            saved = true;
        }
        setOn(saved);
    }

    public Region getRoot() { return root; }

    public boolean isOn() { return on; }

    /**
     * Hiding also takes the overlay out of layout, clears live and pinned pills, and closes any
     * detail. Entries still queued are dropped later by add, which checks the flag. The new value
     * is stored on a best-effort basis.
     */
    public void setOn(boolean on) {
        this.on = on;
        root.setVisible(on);
        root.setManaged(on);
        if (!on) {
            liveBox.getChildren().clear();
            pinnedBox.getChildren().clear();
            closeDetail();
        }
        try {
            PREFS.putBoolean(PREF_ON, on);
        } catch (RuntimeException ignored) {
            // best-effort persistence
        }
    }

    /**
     * When no seat is given, the owner falls back to the card's creature owner, or null for a
     * spell. A spell yields a single "cast" entry. A creature yields a "deployed" entry, followed
     * by one "activates" entry for each on-placement ability, in ability order.
     */
    public void cardPlayed(Card card, PlayerId seat) {
        if (card == null) return;
        PlayerId owner = seat != null ? seat : ownerOf(card);
        Entry e = subject(card, owner);
        e.by = owner;
        if (card instanceof SpellCard) {
            e.verb = "cast";
            e.abilityName = card.getName();
            e.abilityTrigger = "Skill card";
            e.abilityText = describe(card, card.getName(), null);
            push(e);
            return;
        }
        e.verb = "deployed";
        push(e);
        if (card instanceof CreatureCard cc) {
            for (SpecialAbility a : cc.getSpecialAbilities()) {
                if (a != null && a.getTrigger() == AbilityTrigger.ON_PLACEMENT) {
                    Entry c = subject(cc, owner);
                    c.by = owner;
                    c.verb = "activates";
                    setAbility(c, cc, a.getName(), a);
                    push(c);
                }
            }
        }
    }

    /**
     * Ticks with a null target or a non-positive amount produce nothing.
     */
    public void statusTick(CreatureCard target, int amount, HitKind kind, Card source) {
        if (target == null || amount <= 0) return;
        push(tickEntry(target, amount, tickName(kind), source));
    }

    /**
     * Copies the event list so later changes by the caller do not shift indices. It also resets
     * the cursor and forgets what was consumed.
     */
    public void chainStarted(List<CombatEvent> events) {
        chain = events != null ? new ArrayList<>(events) : List.of();
        nextIndex = 0;
        consumed.clear();
    }

    /**
     * Events not in the chain are shown alone. Otherwise every unread event from the cursor up to
     * this one is read, so skipped beats still appear in order. For example, with the cursor at 2
     * and a beat for index 5, indices 2 through 5 are read and the cursor becomes 6. A beat for an
     * earlier index reads nothing and leaves the cursor where it is.
     */
    public void beat(CombatEvent ev) {
        if (ev == null) return;
        int at = indexOf(ev);
        if (at < 0) {
            read(List.of(ev), 0);
            return;
        }
        for (int i = nextIndex; i <= at; i++) {
            read(chain, i);
        }
        nextIndex = Math.max(nextIndex, at + 1);
    }

    /**
     * Flushes any events never beaten, then clears the chain state so a later beat without
     * chainStarted is treated as a lone event.
     */
    public void chainEnded() {
        for (int i = nextIndex; i < chain.size(); i++) {
            read(chain, i);
        }
        chain = List.of();
        nextIndex = 0;
        consumed.clear();
    }

    /**
     * Matches by reference, in line with the identity-based consumed set.
     */
    private int indexOf(CombatEvent ev) {
        for (int i = 0; i < chain.size(); i++) {
            if (chain.get(i) == ev) return i;
        }
        return -1;
    }

    /**
     * Skips events that are already consumed. Only the five listed types open a pill; other types
     * appear only when folded into another pill's target list.
     */
    private void read(List<CombatEvent> events, int i) {
        CombatEvent ev = events.get(i);
        if (!consumed.add(ev)) return;
        switch (ev.getType()) {
            case ABILITY_CAST: castPill(events, i); break;
            case ATTACK_CREATURE: attackPill(events, i); break;
            case ATTACK_PLAYER: heroAttackPill(ev); break;
            case ABILITY_DAMAGE: damagePill(events, i); break;
            case DEATH: deathPill(events, i); break;
            default: break;
        }
    }

    /**
     * Folds the run of events that follows into this cast's target list. Deaths, voice cues,
     * effects and tile attachments are stepped over without being consumed, so deaths still get
     * their own pill. The run stops at the first event that does not belong to the cast.
     */
    private void castPill(List<CombatEvent> events, int i) {
        CombatEvent ev = events.get(i);
        CreatureCard caster = ev.getCreature();
        if (caster == null) return;
        Entry e = subject(caster, caster.getOwnerId());
        e.by = caster.getOwnerId();
        e.verb = "activates";
        setAbility(e, caster, ev.getAbilityName(), null);

        Map<Object, Hit> hits = new LinkedHashMap<>();
        for (int j = i + 1; j < events.size(); j++) {
            CombatEvent x = events.get(j);
            CombatEventType t = x.getType();
            if (t == CombatEventType.DEATH || t == CombatEventType.VOICE_CUE
                    || t == CombatEventType.SPELL_FX || t == CombatEventType.TILE_ATTACHED) {
                continue;
            }
            if (!belongsToCast(x, caster)) break;
            consumed.add(x);
            addTo(hits, x);
        }
        finishTargets(e, hits, events, i);
        push(e);
    }

    /**
     * Decides whether an event belongs to the creature's cast. Damage qualifies only if it is not
     * from a spell, has no cause, is not a tick, and comes from this caster or no source. Statuses
     * and dodges need this caster or no source. Heals, shields, stat changes, pushes and summons
     * only need to be spell-free.
     */
    private static boolean belongsToCast(CombatEvent x, CreatureCard caster) {
        CreatureCard src = x.getSource();
        return switch (x.getType()) {
            case ABILITY_DAMAGE -> x.getSpell() == null && x.getCause() == null
                    && !x.getHitKind().isTick() && (src == null || src == caster);
            case STATUS_APPLIED, DODGE -> src == null || src == caster;
            case HEAL, SHIELD_GRANTED, STAT_CHANGE, PUSH, SUMMON -> x.getSpell() == null;
            default -> false;
        };
    }

    /**
     * Merges consecutive attacks by the same attacker into one pill, stepping over deaths and
     * voice cues. When the attack has a cause that is a card, the pill is credited to that card's
     * owner rather than the attacker's.
     */
    private void attackPill(List<CombatEvent> events, int i) {
        CombatEvent ev = events.get(i);
        CreatureCard attacker = ev.getCreature();
        if (attacker == null) return;
        Map<Object, Hit> hits = new LinkedHashMap<>();
        addTo(hits, ev);
        for (int j = i + 1; j < events.size(); j++) {
            CombatEvent x = events.get(j);
            if (x.getType() == CombatEventType.DEATH || x.getType() == CombatEventType.VOICE_CUE) continue;
            if (x.getType() != CombatEventType.ATTACK_CREATURE || x.getCreature() != attacker) break;
            consumed.add(x);
            addTo(hits, x);
        }
        Entry e = subject(attacker, attacker.getOwnerId());
        e.verb = "attacks";
        e.by = attacker.getOwnerId();
        if (ev.getCauseName() != null) {
            e.cause = ev.getCauseName();
            e.causeCard = ev.getCause();
            if (ev.getCause() != null) e.by = ownerOf(ev.getCause());
        }
        finishTargets(e, hits, events, i);
        push(e);
    }

    private void heroAttackPill(CombatEvent ev) {
        CreatureCard attacker = ev.getCreature();
        if (attacker == null) return;
        // A hit word of DODGED turns the pill into a miss, which shows "dodged" instead of a
        // damage amount.
        boolean missed = "DODGED".equals(ev.getHitWord());
        Entry e = subject(attacker, attacker.getOwnerId());
        e.by = attacker.getOwnerId();
        e.verb = missed ? "misses" : "attacks";
        e.what = playerName(ev.getTargetPlayer());
        e.whatOwner = ev.getTargetPlayer();
        e.amount = missed ? "dodged" : MINUS + ev.getDamage();
        push(e);
    }

    /**
     * Three cases are handled. A tick reports damage taken from a status. Spell damage is grouped
     * under the spell's name. Direct damage is attributed to its source creature. Damage with no
     * spell and no source-and-target pair yields no pill.
     */
    private void damagePill(List<CombatEvent> events, int i) {
        CombatEvent ev = events.get(i);
        CreatureCard target = ev.getCreature();
        if (ev.getHitKind().isTick()) {
            if (target != null) {
                push(tickEntry(target, ev.getDamage(),
                        ev.getCauseName() != null ? ev.getCauseName() : tickName(ev.getHitKind()),
                        ev.getCause()));
            }
            return;
        }
        if (ev.getSpell() != null) {
            String id = ev.getSpell();
            Map<Object, Hit> hits = new LinkedHashMap<>();
            addTo(hits, ev);
            for (int j = i + 1; j < events.size(); j++) {
                CombatEvent x = events.get(j);
                CombatEventType t = x.getType();
                if (t == CombatEventType.DEATH || t == CombatEventType.VOICE_CUE) continue;
                // Every following event with the same spell id is consumed, but only damage and
                // heals are added as hits.
                if (!id.equals(x.getSpell())) break;
                consumed.add(x);
                if (t == CombatEventType.ABILITY_DAMAGE || t == CombatEventType.HEAL) addTo(hits, x);
            }
            Entry e = new Entry();
            e.whoName = spellName(id);
            e.verb = "hits";
            finishTargets(e, hits, events, i);
            push(e);
            return;
        }
        CreatureCard src = ev.getSource();
        if (src != null && target != null) {
            Entry e = subject(src, src.getOwnerId());
            e.by = src.getOwnerId();
            e.verb = "hits";
            e.what = target.getName();
            e.whatCard = target;
            e.whatOwner = target.getOwnerId();
            e.amount = MINUS + ev.getDamage();
            // Names the most recent ability that the source cast earlier in the chain as the
            // reason for the hit.
            e.cause = lastAbilityOf(events, i, src);
            push(e);
        }
    }

    /**
     * Searches backwards for the nearest landed attack on the dead creature, or the nearest
     * ability damage to it; the first match decides the wording. A tick gives "died to" and names
     * the status. A spell, or a different source creature, gives "slain by". Self-inflicted or
     * sourceless damage gives "died". With no match, the creature simply "fell".
     */
    private void deathPill(List<CombatEvent> events, int i) {
        CreatureCard dead = events.get(i).getCreature();
        if (dead == null) return;
        Entry e = subject(dead, dead.getOwnerId());
        e.death = true;
        e.verb = "fell";
        for (int j = i - 1; j >= 0; j--) {
            CombatEvent x = events.get(j);
            if (x.getType() == CombatEventType.ATTACK_CREATURE && x.getTargetCard() == dead && !x.isDodged()) {
                CreatureCard killer = x.getCreature();
                e.verb = "slain by";
                e.what = killer != null ? killer.getName() : null;
                e.whatCard = killer;
                e.whatOwner = killer != null ? killer.getOwnerId() : null;
                e.by = e.whatOwner;
                if (x.getCauseName() != null) {
                    e.cause = x.getCauseName();
                    e.causeCard = x.getCause();
                    if (x.getCause() != null) e.by = ownerOf(x.getCause());
                }
                break;
            }
            if (x.getType() != CombatEventType.ABILITY_DAMAGE || x.getCreature() != dead) continue;
            if (x.getHitKind().isTick()) {
                e.verb = "died to";
                e.cause = x.getCauseName() != null ? x.getCauseName() : tickName(x.getHitKind());
                e.causeCard = x.getCause();
                e.by = ownerOf(x.getCause());
            } else if (x.getSpell() != null) {
                e.verb = "slain by";
                e.what = spellName(x.getSpell());
            } else if (x.getSource() != null && x.getSource() != dead) {
                CreatureCard killer = x.getSource();
                e.verb = "slain by";
                e.what = killer.getName();
                e.whatCard = killer;
                e.whatOwner = killer.getOwnerId();
                e.by = killer.getOwnerId();
                e.cause = lastAbilityOf(events, j, killer);
            } else {
                e.verb = "died";
            }
            break;
        }
        push(e);
    }

    /**
     * Starts an entry whose subject is the given card, shown under the card's name.
     */
    private Entry subject(Card card, PlayerId owner) {
        Entry e = new Entry();
        e.card = card;
        e.whoName = card.getName();
        e.owner = owner;
        return e;
    }

    /**
     * Credits a tick to the owner of the source card, which is null unless the source is a
     * creature.
     */
    private Entry tickEntry(CreatureCard target, int amount, String what, Card source) {
        Entry e = subject(target, target.getOwnerId());
        e.verb = "takes";
        e.amount = MINUS + amount;
        e.cause = what;
        e.causeCard = source;
        e.by = ownerOf(source);
        return e;
    }

    /**
     * Uses the known ability if given, otherwise looks it up by name. A missing or blank name
     * becomes "Ability". The trigger and description are filled in for the detail panel.
     */
    private void setAbility(Entry e, CreatureCard caster, String name, SpecialAbility known) {
        SpecialAbility ability = known != null ? known : abilityOf(caster, name);
        String n = ability != null ? ability.getName() : name;
        if (n == null || n.isBlank()) n = "Ability";
        e.what = n;
        e.abilityName = n;
        e.abilityTrigger = ability != null ? triggerText(ability.getTrigger()) : null;
        e.abilityText = describe(caster, n, ability);
    }

    /**
     * Collects per-target totals keyed by the struck card, or by the player when no card is
     * involved. Attacks use the target card; other events use the event creature. The map keeps
     * first-hit order. Events with neither a card nor a player are ignored. For example, two blows
     * on one card, dealing 3 and then a dodge, give blows 2, damage 3 and dodged true.
     */
    private void addTo(Map<Object, Hit> hits, CombatEvent x) {
        CreatureCard c = x.getType() == CombatEventType.ATTACK_CREATURE
                ? x.getTargetCard() : x.getCreature();
        Object key = c != null ? c : x.getTargetPlayer();
        if (key == null) return;
        Hit h = hits.computeIfAbsent(key, k -> {
            Hit n = new Hit();
            n.card = c;
            n.owner = c != null ? c.getOwnerId() : x.getTargetPlayer();
            n.name = c != null ? c.getName() : playerName(x.getTargetPlayer());
            return n;
        });
        switch (x.getType()) {
            case ATTACK_CREATURE -> {
                h.blows++;
                if (x.isDodged()) h.dodged = true;
                else h.damage += x.getDamage();
            }
            case ABILITY_DAMAGE -> h.damage += x.getDamage();
            case STATUS_APPLIED -> h.notes.add(x.getFx() != null ? pretty(x.getFx()) : "afflicted");
            case DODGE -> h.dodged = true;
            case HEAL -> h.heal += x.getDamage();
            case SHIELD_GRANTED -> h.notes.add("+" + x.getDamage() + " shield");
            // Shows a signed percentage with the raw effect name. For example, -20 with the effect
            // ATTACK becomes "-20% ATTACK" written with the minus sign.
            case STAT_CHANGE -> h.notes.add((x.getDamage() >= 0 ? "+" : MINUS) + Math.abs(x.getDamage())
                    + "% " + (x.getFx() != null ? x.getFx() : "stat"));
            case PUSH -> h.notes.add("pushed");
            case SUMMON -> h.notes.add("summoned");
            default -> {
            }
        }
    }

    /**
     * Marks targets that have a later death in the chain. A single target of a non-ability pill is
     * shown inline with its summary. Every ability pill, and any pill with several targets, gets a
     * target list instead.
     */
    private void finishTargets(Entry e, Map<Object, Hit> hits, List<CombatEvent> events, int from) {
        List<Hit> list = new ArrayList<>(hits.values());
        for (Hit h : list) {
            if (h.card == null) continue;
            for (int j = from + 1; j < events.size(); j++) {
                CombatEvent x = events.get(j);
                if (x.getType() == CombatEventType.DEATH && x.getCreature() == h.card) {
                    h.slain = true;
                    break;
                }
            }
        }
        if (list.size() == 1 && e.abilityName == null) {
            Hit h = list.get(0);
            e.what = h.name;
            e.whatCard = h.card;
            e.whatOwner = h.owner;
            e.amount = summary(h);
        } else if (!list.isEmpty()) {
            e.hits = list;
        }
    }

    /**
     * Joins damage, a dodge (only when no damage landed), healing and notes with spaces, or
     * returns null when there is nothing to show.
     */
    private static String summary(Hit h) {
        List<String> parts = new ArrayList<>();
        if (h.damage > 0) parts.add(MINUS + h.damage);
        if (h.dodged && h.damage == 0) parts.add("dodged");
        if (h.heal > 0) parts.add("+" + h.heal);
        parts.addAll(h.notes);
        return parts.isEmpty() ? null : String.join(" ", parts);
    }

    /**
     * Scans backwards from just before the given index and returns the canonical ability name when
     * the caster still has that ability.
     */
    private static String lastAbilityOf(List<CombatEvent> events, int before, CreatureCard who) {
        for (int j = before - 1; j >= 0; j--) {
            CombatEvent x = events.get(j);
            if (x.getType() == CombatEventType.ABILITY_CAST && x.getCreature() == who) {
                SpecialAbility a = abilityOf(who, x.getAbilityName());
                return a != null ? a.getName() : x.getAbilityName();
            }
        }
        return null;
    }

    /**
     * Entries may come from any thread, but the queue is only touched on the FX thread.
     */
    private void push(Entry e) {
        if (Platform.isFxApplicationThread()) enqueue(e);
        else Platform.runLater(() -> enqueue(e));
    }

    /**
     * Starts a drain chain only if none is running, so bursts of entries share one chain.
     */
    private void enqueue(Entry e) {
        waiting.add(e);
        if (!draining) {
            draining = true;
            nextFrame();
        }
    }

    /**
     * A 1 ms pause defers the drain to a later animation pulse, which lets the frame render
     * between batches.
     */
    private void nextFrame() {
        PauseTransition t = new PauseTransition(Duration.millis(1));
        t.setOnFinished(e -> drain());
        t.play();
    }

    /**
     * Builds at least one pill per pass and stops once the 2 ms budget is used up. It reschedules
     * itself until the queue is empty, then clears the draining flag.
     */
    private void drain() {
        long t0 = System.nanoTime();
        while (!waiting.isEmpty()) {
            add(waiting.poll());
            if (System.nanoTime() - t0 >= PILL_BUDGET_NS) break;
        }
        if (waiting.isEmpty()) draining = false;
        else nextFrame();
    }

    /**
     * Pills credited to the friendly side align left and slide in from the left. Other pills align
     * right and slide in from the right. Hovering freezes a pill, and leaving an unpinned pill
     * restarts its wait. Going over MAX_LIVE fades the oldest pill that is not already leaving.
     */
    private void add(Entry e) {
        if (!on) return;
        Item it = new Item(e);
        boolean friendly = board.isFriendly(e.by != null ? e.by : e.owner);
        it.node.setAlignment(friendly ? Pos.TOP_LEFT : Pos.TOP_RIGHT);
        it.node.setMaxWidth(Double.MAX_VALUE);
        it.node.setPickOnBounds(false);
        it.node.setUserData(it);

        it.pill = buildPill(it);
        it.node.getChildren().add(it.pill);
        liveBox.getChildren().add(it.node);

        it.node.setOpacity(0);
        it.node.setTranslateX(friendly ? -24 : 24);
        FadeTransition in = new FadeTransition(Duration.millis(180), it.node);
        in.setToValue(1);
        TranslateTransition slide = new TranslateTransition(Duration.millis(180), it.node);
        slide.setToX(0);
        new ParallelTransition(in, slide).play();

        it.node.setOnMouseEntered(ev -> hold(it));
        it.node.setOnMouseExited(ev -> {
            if (!it.pinned) startHold(it);
        });
        startHold(it);

        List<Item> live = liveItems();
        if (live.size() > MAX_LIVE) fadeOut(live.get(0));
    }

    /**
     * Leaving pills are excluded, so the cap counts only pills that are still fully alive.
     */
    private List<Item> liveItems() {
        List<Item> out = new ArrayList<>();
        for (Node n : liveBox.getChildren()) {
            if (n.getUserData() instanceof Item it && !it.leaving) out.add(it);
        }
        return out;
    }

    /**
     * Replaces any running timer, so each call gives a full HOLD period before fading.
     */
    private void startHold(Item it) {
        if (it.hold != null) it.hold.stop();
        it.hold = new PauseTransition(HOLD);
        it.hold.setOnFinished(ev -> fadeOut(it));
        it.hold.play();
    }

    /**
     * Stopping the fade prevents its finish handler from removing the node. Clearing leaving makes
     * the pill count as live again.
     */
    private void hold(Item it) {
        if (it.hold != null) it.hold.stop();
        if (it.fade != null) it.fade.stop();
        it.leaving = false;
        it.node.setOpacity(1);
    }

    /**
     * Does nothing for pinned pills, pills already fading, or nodes no longer in the live box. The
     * removal check on finish respects a hover that cancelled the fade.
     */
    private void fadeOut(Item it) {
        if (it.pinned || it.leaving || it.node.getParent() != liveBox) return;
        it.leaving = true;
        if (it.hold != null) it.hold.stop();
        it.fade = new FadeTransition(FADE, it.node);
        it.fade.setToValue(0);
        it.fade.setOnFinished(ev -> {
            if (it.leaving) liveBox.getChildren().remove(it.node);
        });
        it.fade.play();
    }

    /**
     * Builds the pill in reading order: an optional skull, a portrait or a dot, the subject, the
     * verb, the object with its own portrait, the amount, the cause, a targets chip and a "by
     * player" tag. Colours come from the board's relation to each owner.
     */
    private HBox buildPill(Item it) {
        Entry e = it.e;
        Color side = board.relationColorOf(e.owner);
        HBox pill = ForgeTheme.pill();

        if (e.death) {
            Label skull = small(SKULL, "forge-short");
            skull.setTextFill(side);
            pill.getChildren().add(skull);
        }
        Node face = portrait(e.card, side, PORTRAIT, e.death);
        if (face != null) pill.getChildren().add(face);
        else if (!e.death) {
            // The fallback dot uses the side colour when a card exists, and a fixed colour for
            // cardless subjects such as spell hits.
            Circle dot = new Circle(4.5, e.card != null ? side : Color.web("#d9a845"));
            dot.setStroke(Color.web("#0f0c08"));
            dot.setStrokeWidth(0.8);
            pill.getChildren().add(dot);
        }

        it.who = small(e.whoName, "forge-name");
        if (e.death) it.who.setTextFill(side);
        pill.getChildren().addAll(it.who, small(e.verb, "forge-caption"));

        if (e.what != null) {
            it.what = small(e.what, e.abilityName != null ? "forge-amount" : "forge-name");
            if (e.abilityName == null) {
                Color whatSide = board.relationColorOf(e.whatOwner);
                it.what.setTextFill(whatSide);
                Node whatFace = portrait(e.whatCard, whatSide, PORTRAIT, false);
                if (whatFace != null) pill.getChildren().add(whatFace);
            }
            pill.getChildren().add(it.what);
        }
        if (e.amount != null) {
            pill.getChildren().add(small(e.amount, "forge-short"));
        }
        // Builds the cause text from the cause name and the cause card. For example, cause Thorns
        // with cause card X gives "Thorns from X"; a card with no cause name gives "from X". The
        // card is not named when it is already the pill's object.
        if (e.cause != null || e.causeCard != null) {
            String text = e.cause != null ? e.cause : "";
            if (e.causeCard != null && e.causeCard != e.whatCard) {
                text = (text.isEmpty() ? "from " : text + " from ") + e.causeCard.getName();
            }
            it.cause = small(text, "forge-amount");
            pill.getChildren().add(it.cause);
        }
        if (!e.hits.isEmpty()) {
            it.chip = small(targetsText(e.hits.size(), false), "forge-caption");
            it.chip.setStyle("-fx-font-size: 12px;"
                    + " -fx-border-color: rgba(243,205,130,0.55); -fx-border-radius: 8;"
                    + " -fx-background-radius: 8; -fx-padding: 0 5 0 5;");
            it.chip.setCursor(Cursor.HAND);
            lazyTip(it.chip, "Show who it reached", null, null);
            // Consuming the click keeps it from reaching the pill, which would otherwise pin
            // through its own handler.
            it.chip.setOnMouseClicked(ev -> {
                toggleList(it);
                ev.consume();
            });
            pill.getChildren().add(it.chip);
        }

        String byName = playerName(e.by);
        if (byName != null) {
            Label byLabel = small("by " + byName, "forge-caption");
            byLabel.setTextFill(board.relationColorOf(e.by));
            byLabel.setOpacity(0.85);
            pill.getChildren().add(byLabel);
        }

        pill.setSpacing(5);
        pill.setPadding(new Insets(3, 12, 3, 4));
        pill.setMinHeight(PILL_HEIGHT);
        pill.setPrefHeight(PILL_HEIGHT);
        pill.setMaxHeight(PILL_HEIGHT);
        pill.setMaxWidth(Region.USE_PREF_SIZE);
        pill.setCursor(Cursor.HAND);

        // The pin tooltip is handed back so pin can uninstall it. It is skipped if the pill is
        // already pinned at first hover.
        lazyTip(pill, e.hits.isEmpty()
                        ? "Press to pin" : "Press to pin \u2014 the chip lists who it reached",
                t -> it.pinTip = t, () -> it.pinned);
        pill.setOnMouseClicked(ev -> {
            if (!it.pinned) pin(it);
            ev.consume();
        });
        return pill;
    }

    /**
     * Produces "1 target" or "N targets", followed by a marker that shows whether the list is
     * open.
     */
    private static String targetsText(int n, boolean open) {
        return n + " target" + (n == 1 ? "" : "s") + (open ? " \u25b4" : " \u25be");
    }

    /**
     * Freezes the pill, moves it to the top of the pinned box and trims the oldest pinned pills
     * beyond the cap, closing their detail if it was open. The pin tooltip and click handler are
     * then replaced by a pin mark and a close button, and the subject, object and cause labels
     * become links.
     */
    private void pin(Item it) {
        Entry e = it.e;
        hold(it);
        it.pinned = true;
        liveBox.getChildren().remove(it.node);
        pinnedBox.getChildren().add(0, it.node);
        while (pinnedBox.getChildren().size() > MAX_PINNED) {
            Node gone = pinnedBox.getChildren().remove(pinnedBox.getChildren().size() - 1);
            if (isInside(openDetailFor, gone)) closeDetail();
        }

        HBox pill = it.pill;
        if (it.pinTip != null) Tooltip.uninstall(pill, it.pinTip);
        pill.setOnMouseClicked(null);
        pill.setCursor(Cursor.DEFAULT);

        Label pinMark = small("\u2726", "forge-amount");
        pinMark.setStyle("-fx-font-size: 12px;");
        pinMark.setPadding(new Insets(0, 0, 0, 4));
        pill.getChildren().add(0, pinMark);

        Label close = small("\u00d7", "forge-caption");
        close.setStyle("-fx-font-size: 15px; -fx-font-weight: bold;");
        close.setPadding(new Insets(0, 0, 0, 4));
        close.setCursor(Cursor.HAND);
        lazyTip(close, "Unpin", null, null);
        close.setOnMouseClicked(ev -> {
            if (isInside(openDetailFor, it.node)) closeDetail();
            pinnedBox.getChildren().remove(it.node);
            ev.consume();
        });
        pill.getChildren().add(close);

        if (e.card != null) link(it.who, "Show " + e.card.getName(),
                () -> characterDetail(e.card, e.owner));
        // An ability pill's object links to the ability description. Otherwise the object links to
        // the object card's panel.
        if (it.what != null && e.abilityName != null && e.card != null) {
            link(it.what, "What " + e.abilityName + " does", () -> abilityDetail(e));
        } else if (it.what != null && e.whatCard != null) {
            link(it.what, "Show " + e.whatCard.getName(),
                    () -> characterDetail(e.whatCard, e.whatOwner));
        }
        if (it.cause != null && e.causeCard != null) {
            link(it.cause, "Show " + e.causeCard.getName(),
                    () -> characterDetail(e.causeCard, ownerOf(e.causeCard)));
        }
    }

    /**
     * Turns a label into an underlined toggle that opens or closes the panel built by the
     * supplier.
     */
    private void link(Label l, String tipText, java.util.function.Supplier<Node> detail) {
        l.setCursor(Cursor.HAND);
        l.setUnderline(true);
        lazyTip(l, tipText, null, null);
        l.setOnMouseClicked(ev -> {
            toggleDetail(l, detail);
            ev.consume();
        });
    }

    /**
     * Opening the target list always pins the pill first. Closing the list also closes any detail
     * panel opened from a row inside it.
     */
    private void toggleList(Item it) {
        if (!it.pinned) pin(it);
        if (it.list != null) {
            if (isInside(openDetailFor, it.list)) closeDetail();
            it.node.getChildren().remove(it.list);
            it.list = null;
            it.chip.setText(targetsText(it.e.hits.size(), false));
            return;
        }
        it.list = buildList(it.e);
        it.node.getChildren().add(it.list);
        it.chip.setText(targetsText(it.e.hits.size(), true));
        it.list.setOpacity(0);
        FadeTransition in = new FadeTransition(Duration.millis(140), it.list);
        in.setToValue(1);
        in.play();
    }

    /**
     * More than LIST_ROWS targets go in a vertical scroll pane whose viewport is 8 × 26 + 20 = 228
     * pixels high.
     */
    private Node buildList(Entry e) {
        VBox rows = new VBox(1);
        for (Hit h : e.hits) rows.getChildren().add(row(h));
        rows.setPadding(new Insets(6, 10, 6, 10));
        Node body = rows;
        if (e.hits.size() > LIST_ROWS) {
            ScrollPane sp = new ScrollPane(rows);
            sp.setFitToWidth(true);
            sp.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
            sp.setPrefViewportHeight(ROW_HEIGHT * LIST_ROWS + 20);
            sp.setStyle("-fx-background-color: transparent; -fx-background: transparent;");
            body = sp;
        }
        VBox box = ForgeTheme.styled(new VBox(body), "forge-glass");
        box.setMaxWidth(Region.USE_PREF_SIZE);
        box.setMaxHeight(Region.USE_PREF_SIZE);
        return box;
    }

    /**
     * Slain targets get a skull and a greyed portrait, and other targets get a portrait or a dot.
     * A flexible gap pushes the damage, dodge, heal, note and slain labels to the right edge.
     */
    private HBox row(Hit h) {
        Color side = board.relationColorOf(h.owner);
        Node face = portrait(h.card, side, ROW_PORTRAIT, h.slain);
        Node mark;
        if (h.slain) {
            Label s = small(SKULL, "forge-short");
            s.setTextFill(side);
            mark = face == null ? s : new HBox(3, s, face);
            if (mark instanceof HBox hb) hb.setAlignment(Pos.CENTER_LEFT);
        } else {
            mark = face != null ? face : new Circle(4, side);
        }
        Label name = small(h.name, "forge-name");
        name.setTextFill(side);
        if (h.card != null) {
            Card c = h.card;
            PlayerId o = h.owner;
            link(name, "Show " + c.getName(), () -> characterDetail(c, o));
        }
        HBox r = new HBox(6, mark, name);
        r.setAlignment(Pos.CENTER_LEFT);
        r.setMinHeight(ROW_HEIGHT);
        Region gap = new Region();
        gap.setMinWidth(10);
        HBox.setHgrow(gap, Priority.ALWAYS);
        r.getChildren().add(gap);

        if (h.damage > 0) r.getChildren().add(small(MINUS + h.damage, "forge-short"));
        if (h.dodged && h.damage == 0) r.getChildren().add(small("dodged", "forge-caption"));
        if (h.heal > 0) r.getChildren().add(small("+" + h.heal, "forge-enough"));
        for (String n : h.notes) r.getChildren().add(small(n, "forge-amount"));
        if (h.slain) {
            Label slain = small("slain", "forge-short");
            slain.setStyle("-fx-font-size: 12px; -fx-font-weight: bold;");
            r.getChildren().add(slain);
        }
        return r;
    }

    /**
     * Walks up the parent chain from n. A null n, such as when no detail is open, returns false.
     */
    private static boolean isInside(Node n, Node parent) {
        for (Node p = n; p != null; p = p.getParent()) {
            if (p == parent) return true;
        }
        return false;
    }

    /**
     * The same anchor closes its panel. Any other anchor replaces the open panel. Clicking the
     * panel itself closes it. A null build result leaves nothing open.
     */
    private void toggleDetail(Node anchor, java.util.function.Supplier<Node> build) {
        if (openDetailFor == anchor) {
            closeDetail();
            return;
        }
        closeDetail();
        Node detail = build.get();
        if (detail == null) return;
        openDetailFor = anchor;
        detail.setOnMouseClicked(ev -> {
            closeDetail();
            ev.consume();
        });
        detailBox.getChildren().setAll(detail);
        detail.setOpacity(0);
        FadeTransition in = new FadeTransition(Duration.millis(140), detail);
        in.setToValue(1);
        in.play();
    }

    private void closeDetail() {
        openDetailFor = null;
        detailBox.getChildren().clear();
    }

    /**
     * Creature cards are drawn against the current board, and other cards without it. The canvas
     * is sized by measuring the card at tooltip width.
     */
    private Node characterDetail(Card card, PlayerId seat) {
        CardDetailPanel.Owner owner = board.ownerLineOf(seat);
        Board live = card instanceof CreatureCard ? gameState.getBoard() : null;
        double w = CardDetailPanel.WIDTH_TOOLTIP;
        double h = CardDetailPanel.measure(card, w, owner);
        Canvas c = new Canvas(w, h);
        CardDetailPanel.draw(c.getGraphicsContext2D(), card, 0, 0, w, live, owner);
        c.setCursor(Cursor.HAND);
        return c;
    }

    /**
     * The header line reads subject, then player in brackets, then trigger, leaving out parts that
     * are null. "No description." is shown when no text was found.
     */
    private Node abilityDetail(Entry e) {
        Label title = ForgeTheme.label(e.abilityName, "forge-heading");
        title.setWrapText(true);
        String player = playerName(e.by);
        Label by = ForgeTheme.label(e.whoName + (player != null ? " (" + player + ")" : "")
                        + (e.abilityTrigger != null ? "  \u2022  " + e.abilityTrigger : ""),
                "forge-caption");
        by.setWrapText(true);
        Label body = ForgeTheme.label(e.abilityText != null ? e.abilityText : "No description.", "forge-text");
        body.setWrapText(true);
        body.setStyle("-fx-font-size: 12px;");
        VBox box = ForgeTheme.styled(new VBox(4, title, by, body), "forge-glass");
        box.setPadding(new Insets(10, 12, 10, 12));
        box.setPrefWidth(DETAIL_WIDTH);
        box.setMaxWidth(DETAIL_WIDTH);
        box.setMaxHeight(Region.USE_PREF_SIZE);
        box.setCursor(Cursor.HAND);
        return box;
    }

    /**
     * With a name, returns the case-insensitive match or null. Without a name, returns the first
     * ability with a cast trigger, otherwise the first ability of any kind.
     */
    private static SpecialAbility abilityOf(CreatureCard caster, String name) {
        SpecialAbility firstCast = null;
        SpecialAbility first = null;
        for (SpecialAbility a : caster.getSpecialAbilities()) {
            if (a == null) continue;
            if (name != null && name.equalsIgnoreCase(a.getName())) return a;
            if (first == null) first = a;
            if (firstCast == null && CreatureCard.isCastTrigger(a.getTrigger())) firstCast = a;
        }
        return name != null ? null : (firstCast != null ? firstCast : first);
    }

    /**
     * Prefers the card text entry whose title matches the ability name. For a spell it then takes
     * the first entry. It then falls back to the ability's own description, and finally to the
     * card description.
     */
    private static String describe(Card card, String abilityName, SpecialAbility ability) {
        CardText.Info info = CardText.forCard(card);
        if (info != null) {
            for (CardText.Entry en : info.entries()) {
                if (en.title() != null && en.title().equalsIgnoreCase(abilityName)) {
                    return CardText.plain(en.body());
                }
            }
            if (card instanceof SpellCard && !info.entries().isEmpty()) {
                return CardText.plain(info.entries().get(0).body());
            }
        }
        if (ability != null && ability.getDescription() != null) return ability.getDescription();
        return card.getDescription();
    }

    private static String triggerText(AbilityTrigger t) {
        return t == null ? null : pretty(t.name());
    }

    /**
     * Null kinds and kinds not listed are named Burn.
     */
    private static String tickName(HitKind kind) {
        if (kind == null) return "Burn";
        return switch (kind) {
            case POISON_TICK -> "Poison";
            case BLEED_TICK -> "Bleed";
            case FROST_TICK -> "Frostbite";
            case DECAY_TICK -> "Decay";
            default -> "Burn";
        };
    }

    /**
     * Uses the catalog name when the id is known, otherwise a prettified id.
     */
    private static String spellName(String id) {
        SkillDef def = id != null ? SkillCatalog.get(id) : null;
        return def != null ? def.name() : pretty(id);
    }

    /**
     * Replaces underscores and capitalises only the first letter. For example, ON_PLACEMENT
     * becomes "On placement". Null and empty input are returned unchanged.
     */
    private static String pretty(String s) {
        if (s == null || s.isEmpty()) return s;
        String t = s.replace('_', ' ').toLowerCase();
        return Character.toUpperCase(t.charAt(0)) + t.substring(1);
    }

    private static PlayerId ownerOf(Card c) {
        return c instanceof CreatureCard cc ? cc.getOwnerId() : null;
    }

    private String playerName(PlayerId seat) {
        Player p = seat != null ? gameState.getPlayer(seat) : null;
        return p != null ? p.getName() : null;
    }

    /**
     * Crops a square from the art: 62% of the width, capped at the height, centred horizontally
     * and starting 8% down, clamped to fit. For a 400 × 600 image, crop is 248, x is 76 and y is
     * 48. Returns null when there is no usable art. Dead subjects are shown desaturated and
     * darkened.
     */
    private static Node portrait(Card card, Color side, double size, boolean dead) {
        Image art = CardArt.portrait(card);
        if (art == null || art.getWidth() <= 0) return null;
        double w = art.getWidth();
        double h = art.getHeight();
        double crop = Math.min(w * 0.62, h);
        double x = (w - crop) / 2;
        double y = Math.min(h * 0.08, h - crop);
        ImageView view = new ImageView(art);
        view.setViewport(new Rectangle2D(x, y, crop, crop));
        view.setFitWidth(size);
        view.setFitHeight(size);
        view.setSmooth(true);
        Rectangle clip = new Rectangle(size, size);
        clip.setArcWidth(5);
        clip.setArcHeight(5);
        view.setClip(clip);
        if (dead) {
            ColorAdjust grey = new ColorAdjust();
            grey.setSaturation(-1.0);
            grey.setBrightness(-0.25);
            view.setEffect(grey);
        }
        Rectangle ring = new Rectangle(size, size);
        ring.setArcWidth(5);
        ring.setArcHeight(5);
        ring.setFill(Color.TRANSPARENT);
        ring.setStroke(side);
        ring.setStrokeWidth(1.4);
        ring.setStrokeType(StrokeType.INSIDE);

        StackPane face = new StackPane(view, ring);
        face.setMinSize(size, size);
        face.setMaxSize(size, size);
        face.setMouseTransparent(true);
        return face;
    }

    /**
     * The minimum width stays at the preferred width so labels in a tight pill are not truncated.
     */
    private static Label small(String text, String cls) {
        Label l = ForgeTheme.label(text, cls);
        l.setStyle("-fx-font-size: 12px;");
        l.setMinWidth(Region.USE_PREF_SIZE);
        return l;
    }

    /**
     * Creates the tooltip only on the first hover, then removes its own handler, so later hovers
     * use the installed tooltip. The skip check runs just that once.
     */
    private static void lazyTip(Node n, String text,
                                java.util.function.Consumer<Tooltip> got,
                                java.util.function.BooleanSupplier skip) {
        n.addEventHandler(MouseEvent.MOUSE_ENTERED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent ev) {
                n.removeEventHandler(MouseEvent.MOUSE_ENTERED, this);
                if (skip != null && skip.getAsBoolean()) return;
                Tooltip t = tip(text);
                Tooltip.install(n, t);
                if (got != null) got.accept(t);
            }
        });
    }

    private static Tooltip tip(String text) {
        Tooltip t = new Tooltip(text);
        t.setShowDelay(Duration.millis(300));
        return t;
    }

    /**
     * Running totals for one target of a pill, filled by addTo and marked slain by finishTargets.
     */
    private static final class Hit {
        Card card;
        PlayerId owner;
        String name;
        int damage;
        int heal;
        /**
         * Counts attack blows landed on or dodged by this target.
         */
        int blows;
        boolean dodged;
        boolean slain;
        final List<String> notes = new ArrayList<>();
    }

    /**
     * Plain description of one pill. owner colours the subject, and by, when set, decides the side
     * and the "by" tag in place of owner.
     */
    private static final class Entry {
        Card card;
        String whoName;
        PlayerId owner;
        boolean death;
        String verb;
        String what;
        Card whatCard;
        PlayerId whatOwner;
        String abilityName;
        String abilityTrigger;
        String abilityText;
        String amount;
        String cause;
        Card causeCard;
        PlayerId by;
        /**
         * Stays empty unless finishTargets puts a multi-target or ability list here, which shows
         * the targets chip.
         */
        List<Hit> hits = List.of();
    }

    /**
     * Visual state of one displayed pill: its wrapper node, the labels that pin turns into links,
     * and its timers.
     */
    private static final class Item {
        final Entry e;
        final VBox node = new VBox(2);
        HBox pill;
        Label who;
        Label what;
        Label cause;
        Label chip;
        Tooltip pinTip;
        /**
         * Open target list under the pill, or null when it is closed.
         */
        Node list;
        boolean pinned;
        /**
         * True while fading out. Cleared by hover so the fade's finish handler does not remove the
         * node.
         */
        boolean leaving;
        PauseTransition hold;
        FadeTransition fade;

        Item(Entry e) {
            this.e = e;
        }
    }
}
