/*
 * Builds the JavaFX arena screen for one selected format and rebuilds it whenever its state
 * changes. It runs in two modes. Offline, ArenaService matchmakes a roster that the player
 * reviews, enters and then sees rated. Online, the player or their party leader queues on the
 * match server, and server messages update the queue count. Each action changes fields on this
 * component and then calls the captured redraw, which rebuilds the whole scene from those fields
 * instead of patching widgets. A public show overload must run first to store the wallet,
 * inventory and mode and to wire party and battle-return callbacks. Pop-ups sit on the root
 * StackPane and vanish with each rebuild.
 */
package org.example.kardgame.arena.view;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.example.kardgame.arena.model.ArenaFormat;
import org.example.kardgame.arena.model.ArenaMatch;
import org.example.kardgame.arena.model.ArenaProfile;
import org.example.kardgame.arena.model.RankTier;
import org.example.kardgame.arena.model.RatingChange;
import org.example.kardgame.arena.service.ArenaProfileService;
import org.example.kardgame.arena.service.ArenaService;
import org.example.kardgame.arena.service.HonorShopService;
import org.example.kardgame.chat.service.ChatService;
import org.example.kardgame.friends.service.FriendService;
import org.example.kardgame.gameplay.model.enums.PlayerId;
import org.example.kardgame.gameplay.service.DeckPersistence;
import org.example.kardgame.gameplay.service.DeckSlot;
import org.example.kardgame.gameplay.view.grimoire.GrimoireView;
import org.example.kardgame.multiplayer.OnlineBattles;
import org.example.kardgame.multiplayer.PartyClient;
import org.example.kardgame.net.MatchClient;
import org.example.kardgame.shop.model.CardInventory;
import org.example.kardgame.shop.model.Currency;
import org.example.kardgame.shop.model.PlayerWallet;
import org.example.kardgame.ui.ForgeTheme;
import org.example.kardgame.ui.Passage;
import org.springframework.stereotype.Component;

/**
 * The Arena screen: the ladder of one format (rank, tier, stats), the queue
 * workflow with the stakes line, the seating roster, the confirmed result with its applied/raw
 * breakdown — and the Honor Medal shop, reachable from here.
 */
@Component
public class ArenaView {

  /** Top-of-ladder rows always shown on the board; the viewer's own row is appended when below this. */
  private static final int LADDER_ROWS = 12;
  /**
   * Supplies the win/loss stakes, builds offline rosters through queue, and turns a finished match
   * plus its win flag into a RatingChange through report.
   */
  private final ArenaService arena;
  /**
   * Per-format profiles and leaderboards; the profile card's rank line and the ladder column both
   * read from it.
   */
  private final ArenaProfileService profiles;
  /**
   * Runs the duel for a confirmed offline roster, reports the win flag through a callback and then
   * runs the given return action.
   */
  private final ArenaMatchLauncher launcher;
  private final GrimoireView grimoire;
  private final ChatService chat;
  private final HonorShopService honor;
  private final HonorShopView honorShop;
  private final DeckPersistence decks;
  /**
   * Holds the return-to-arena action; each public show and each joinQueue replaces it.
   */
  private final OnlineBattles battles;
  /**
   * Party state shared by both modes: members, leader, deck adverts, invites, the online list and
   * pending errors. Its change callback repaints this screen.
   */
  private final PartyClient party;
  /** Whether this visit queues against real players through the match server. */
  private boolean online;
  // Online queue state — per screen visit.
  private ArenaFormat queuedFor;
  /**
   * Seats filled so far in the online queue. It starts at the party size on join and is then
   * overwritten by each matching AQUEUED message.
   */
  private int queueHave;
  /**
   * Seats the online queue needs before a match starts. Seeded formats count every slot, while
   * other formats count only one team.
   */
  private int queueNeed;
  /** Last queue-layer error shown to the player. */
  private String queueNote;
  /**
   * The match-server client this view is subscribed to. leaveQueue and a solo joinQueue send
   * through it, and listen compares against it so onServer is not added twice to the same client.
   */
  private MatchClient listening;

  /** Repaint helper captured at show time so server and party events can redraw the screen. */
  private Runnable redrawNow = () -> {};

  /**
   * Currently selected format. Stakes, panels and the ladder are all computed for it, and
   * switching tabs clears pending and result because both are format-specific.
   */
  private ArenaFormat format = ArenaFormat.TWO_V_TWO;

  /** The matchmade roster awaiting confirmation — nothing is banked until the player entered. */
  private ArenaMatch pending;

  /** The last confirmed result, shown until the next queue. */
  private RatingChange result;
  /**
   * Honor Medals earned by the last confirmed match. It is set together with result and shown
   * beside it.
   */
  private int resultMedals;

  /**
   * Set by the public show. The Honor Shop reads it, and the bottom-bar medal pill shows 0 when it
   * is null.
   */
  private PlayerWallet wallet;
  private CardInventory inventory;

  /**
   * Root of the current scene, replaced on every repaint. Asynchronous callbacks check that it is
   * attached to a scene (and window) before they redraw.
   */
  private StackPane root;
  /**
   * The overlay stack currently added to root, or null when no pop-up is open.
   */
  private Node popupLayer;
  /**
   * Offline mirror-format choice passed to the launcher. It is a field so that it survives
   * repaints and format switches.
   */
  private boolean alliesMirror;
  /**
   * True while the Find players pop-up is open. An online repaint reopens the pop-up when this is
   * set, and closePopup clears it.
   */
  private boolean findingPlayers;
  private final FriendService friends;

  /**
   * Spring supplies every collaborator through this constructor, and all of them are kept for the
   * component's lifetime.
   */
  public ArenaView(
      ArenaService arena,
      ArenaProfileService profiles,
      ArenaMatchLauncher launcher,
      GrimoireView grimoire,
      ChatService chat,
      HonorShopService honor,
      HonorShopView honorShop,
      DeckPersistence decks,
      OnlineBattles battles,
      PartyClient party,
      FriendService friends) {
    this.party = party;
    this.friends = friends;
    this.decks = decks;
    this.battles = battles;
    this.arena = arena;
    this.profiles = profiles;
    this.launcher = launcher;
    this.grimoire = grimoire;
    this.chat = chat;
    this.honor = honor;
    this.honorShop = honorShop;
  }

  /** Offline arena; the wallet and collection are used by the Honor Shop. */
  public void show(
      Stage stage,
      String username,
      org.example.kardgame.shop.model.PlayerWallet wallet,
      org.example.kardgame.shop.model.CardInventory inventory,
      Runnable onBack) {
    // Delegates with online false, so this overload always takes the offline wiring branch.
    show(stage, username, wallet, inventory, onBack, false);
  }

  /** When online, ranked matches against real players are queued through the match server. */
  public void show(
      Stage stage,
      String username,
      org.example.kardgame.shop.model.PlayerWallet wallet,
      org.example.kardgame.shop.model.CardInventory inventory,
      Runnable onBack,
      boolean online) {
    // Stored before any painting, because the private show and the Honor Shop pop-up read these
    // fields instead of taking them as arguments.
    this.wallet = wallet;
    this.inventory = inventory;
    this.online = online;
    // Both branches install the party callback and advertise the deck. The online branch also
    // opens the server connection and makes the battle return cancel the queue.
    if (online) {
      // The callback repaints only while root is attached to a scene in a window. Without that
      // check, party events after the player left would rebuild and show the arena again.
      party.setOnChange(
          () -> {
            if (root != null
                && root.getScene() != null
                && root.getScene().getWindow() != null) {
              redrawNow.run();
            }
          });
      // (Re)advertise our deck on this (possibly re-)established session and ask who is around.
      String code = myDeckCode();
      if (code != null) {
        party.deck(code, null);
      }
      party.refreshOnline();
      // The boolean result is ignored here. On failure listen has already set queueNote, and the
      // online panel shows that note on the first paint below.
      listen();
      // Re-arm the battle return; coming back from a battle ends any arena queue.
      battles.returnTo(
          () -> {
            queuedFor = null;
            // The private show repaints with the wallet, inventory and online flag already stored
            // in fields, so this callback does not need to capture them.
            show(stage, username, onBack);
          });
    } else {
      party.setOnChange(
          () -> {
            if (root != null
                && root.getScene() != null
                && root.getScene().getWindow() != null) {
              redrawNow.run();
            }
          });
      // Advertise our deck and ask who is around.
      String code = myDeckCode();
      if (code != null) {
        party.deck(code, null);
      }
      party.refreshOnline();
      // Offline, the return re-enters this public overload with online false, so the party
      // callback, deck advert and return action are all installed again.
      battles.returnTo(() -> show(stage, username, wallet, inventory, onBack, false));
    }
    // First paint for this visit; from here on, redraws go through redrawNow.
    show(stage, username, onBack);
  }

  /** Our share-code deck string, or null when the saved deck has fewer than 5 cards. */
  private String myDeckCode() {
    // Loads the saved card-name-to-count selection for the player slot, which is also the source
    // of the encoded share code.
    java.util.Map<String, Integer> sel =
        decks.loadSelection(org.example.kardgame.gameplay.service.DeckSlot.PLAYER);
    // The 5-card threshold is checked with DeckCode.mainCount. Every caller treats null as "build
    // a deck first" or skips the advert.
    return org.example.kardgame.net.DeckCode.mainCount(sel) < 5
        ? null
        : org.example.kardgame.net.DeckCode.encode(
            grimoire.resolvePlayerClass(), sel);
  }

  /**
   * Open the match connection and subscribe, keeping one connection per arena visit. Returns false —
   * with a friendly note — when the server is unreachable.
   */
  private boolean listen() {
    try {
      // A client is obtained on each call. The identity check adds onServer only when the client
      // differs from the one already held, so repeated calls do not stack duplicate handlers.
      MatchClient c = MatchClient.connect();
      if (c != listening) {
        c.addListener(this::onServer);
        listening = c;
      }
      return true;
    } catch (IOException ex) {
      // The note survives until a later action clears it, so the next paint shows why queuing
      // failed.
      queueNote = "Can't reach the game server: " + ex.getMessage();
      return false;
    }
  }

  /**
   * Rebuilds the entire screen from the current fields. The redraw lambda captures only stage,
   * username and onBack, so any other state that must survive a repaint has to live in fields.
   */
  private void show(Stage stage, String username, Runnable onBack) {
    Runnable redraw = () -> show(stage, username, onBack);
    // Published so that party, server and pop-up callbacks created outside this paint can repaint
    // with the same arguments.
    redrawNow = redraw;
    // The profile is looked up for the selected format only, so rating, tier and stats change with
    // the tab.
    ArenaProfile me = profiles.profileFor(username, format);

    // Format strip at the top of the frame.
    HBox strip = ForgeTheme.tabStrip();
    for (ArenaFormat f : ArenaFormat.values()) {
      // Subtitle per tab. Offline it counts bots as slots minus the viewer, so a slot count of 4
      // reads "3 bots". Online, seeded formats count every seat, and the others count only the
      // co-op team.
      String who =
          !online
              ? f.getSlotCount() - 1 + " bots"
              : f.getEnemyDecks() == ArenaFormat.EnemyDecks.SEEDED
                  ? f.getSlotCount() + " players"
                  : f.getTeamSize() + " players, co-op";
      Button b =
          ForgeTheme.tab(
              f.getDisplayName() + "  ·  " + who,
              f == format);
      b.setOnAction(
          e -> {
            // Clicking the active tab does nothing, which keeps any pending roster or result on
            // screen.
            if (f == format) return;
            // leaveQueue sends CANCEL before the format changes, so the server drops the seat for
            // the old format.
            if (queuedFor != null) leaveQueue();   // switching formats leaves the queue
            format = f;
            pending = null; // a matchmade roster is format-specific
            result = null;
            redraw.run();
          });
      strip.getChildren().add(b);
    }
    Label tagline =
        ArenaTheme.text(
            online
                ? "Ranked against real players: a match starts when every seat is filled"
                : "Ranked 2v2, 4v4 and 8v8 against seeded teams: invite friends, bots fill the rest",
            12, "#b9a58a", false);
    tagline.setPadding(new Insets(0, 0, 8, 0));
    // Lets the tagline wrap and shrink instead of forcing the tab strip wider.
    wrapping(tagline);
    strip.getChildren()
        .addAll(
            new Node[] {
              ArenaTheme.spacer(),
              tagline
            });

    // Body columns: profile | match state | ladder.
    Node profile = profileCard(username, me, redraw);
    Node middle = matchColumn(stage, username, me, redraw, onBack);
    Node ladder = ladder(me);
    // Only the middle column grows; the profile and ladder columns keep their preferred widths.
    HBox.setHgrow(middle, Priority.ALWAYS);
    HBox body = new HBox(18, profile, middle, ladder);

    // Bottom bar: the deck every arena match plays, and the honor-medal shop.
    java.util.List<org.example.kardgame.gameplay.model.card.Card> deck =
        grimoire.loadSavedPlayerDeck();
    Label deckLine =
        ArenaTheme.text(
            deck.isEmpty()
                ? "Deck: a seeded deck — your Grimoire deck has fewer than 5 cards"
                : "Deck: your Grimoire deck (" + deck.size() + " cards)",
            12,
            "#e2d3b4",
            false);
    wrapping(deckLine);
    Button shopButton = ArenaTheme.button("Honor Shop", false);
    // The shop's close action removes the overlay and then repaints, so the medal balance in the
    // bottom bar reflects any purchase.
    shopButton.setOnAction(
        e ->
            showPopup(
                honorShop.popup(
                    username,
                    wallet,
                    inventory,
                    () -> {
                      closePopup();
                      redraw.run();
                    })));
    HBox bottom =
        ForgeTheme.bottomBar(
            deckLine,
            ArenaTheme.spacer(),
            ForgeTheme.pill(
                ForgeTheme.medal(18),
                ForgeTheme.amount(
                    String.valueOf(wallet == null ? 0 : wallet.balance(Currency.HONOR)),
                    true)),
            shopButton);
    // Offline mirror format: choose whether your allies play copies of your own deck.
    if (format.getEnemyDecks() == ArenaFormat.EnemyDecks.MIRROR && !online) {
      ToggleButton allies =
          ForgeTheme.toggle(new ToggleButton("Allies use my deck"), alliesMirror);
      // The selection is set from the field on every paint, so the rebuilt button matches the
      // stored choice.
      allies.setSelected(alliesMirror);
      allies.setTooltip(
          new Tooltip(
              "Your three bot allies play a copy of your deck and Backup, "
                  + "at your levels and class"));
      allies.setOnAction(
          e -> {
            // Flips the field rather than reading the button, then repaints so the new toggle
            // takes its state from alliesMirror.
            alliesMirror = !alliesMirror;
            redraw.run();
          });
      // Index 1 places the toggle right after the deck line, ahead of the spacer, pill and shop
      // button.
      bottom.getChildren().add(1, allies);
    }

    // Cleared because any old overlay belongs to the root being discarded. closePopup would
    // otherwise try to remove it from the new root.
    popupLayer = null;
    root =
        ForgeTheme.screen(
            org.example.kardgame.ui.UiSkin.Wallpaper.ARENA_GATE,
            ForgeTheme.window(
                "Arena",
                "Back to town",
                () -> {
                  // Leaving the screen cancels any online queue first, so the server stops
                  // counting this seat after the player returns to town.
                  if (queuedFor != null) leaveQueue();
                  onBack.run();
                },
                strip,
                body,
                bottom),
            new Insets(18, 22, 128, 22));
    // A fresh Scene is created on each repaint; the screen switcher then shows it on the same
    // stage.
    Scene scene = new Scene(root);
    stage.setTitle("Cards of Magic - Arena");
    org.example.kardgame.ScreenSwitcher.show(stage, scene);
    stage.show();
    // A background battle finishing rebuilds this screen — it should come back with the picker open.
    if (online && findingPlayers) openFindPlayers(username);
  }

  /** Show {@code window} centered over the arena under a dimming scrim; Esc or a scrim click closes. */
  private void showPopup(Node window) {
    // Only one overlay exists at a time. closePopup also clears findingPlayers, which
    // openFindPlayers sets again after this call returns.
    closePopup();
    Region veil = new Region();
    veil.setStyle("-fx-background-color: rgba(0,0,0,0.45);");
    veil.setOnMouseClicked(e -> closePopup());
    StackPane layer = new StackPane(veil, window);
    // The 128-pixel bottom margin matches the screen inset used in show, keeping the pop-up above
    // the bottom bar.
    StackPane.setMargin(window, new Insets(24, 24, 128, 24));
    layer.setOnKeyPressed(
        e -> {
          if (e.getCode() == KeyCode.ESCAPE) closePopup();
        });
    popupLayer = layer;
    root.getChildren().add(layer);
    // Focus moves to the layer so the Escape key handler above receives key presses.
    layer.requestFocus();
  }

  private void closePopup() {
    // Does nothing when no overlay is open or before the first paint, so every close path can call
    // it freely.
    if (root != null && popupLayer != null) root.getChildren().remove(popupLayer);
    popupLayer = null;
    // Every close path, whether scrim click, Escape, the Close button or a new pop-up, clears the
    // flag so the next repaint does not reopen the picker.
    findingPlayers = false;
  }

  /** The matchmaking panel as a pop-up window over the arena — same widgets, browsable here. */
  private void openFindPlayers(String username) {
    // A tall panel (members + online + invites) needs its own scroll in the popup.
    javafx.scene.control.ScrollPane body =
        new javafx.scene.control.ScrollPane(partyPanel(username, true));
    body.setFitToWidth(true);
    body.setHbarPolicy(javafx.scene.control.ScrollPane.ScrollBarPolicy.NEVER);
    // Non-leaders see that only the leader can invite. A leader sees team size minus themselves,
    // so a team of 4 reads "Invite up to 3 players".
    HBox bottom =
        ForgeTheme.bottomBar(
            ForgeTheme.status(
                !party.iLead()
                    ? "Only the party leader can invite."
                    : "Invite up to "
                        + (format.getTeamSize() - 1)
                        + " players for "
                        + format.getDisplayName()
                        + ".",
                false));
    VBox window =
        ForgeTheme.window("Find players", "Close", this::closePopup, null, body, bottom);
    window.setMaxSize(560, 620);
    showPopup(window);
    // Must come after showPopup, whose closePopup call resets the flag to false.
    findingPlayers = true;
  }

  // ── Profile ────────────────────────────────────────────────────────────

  private Node profileCard(String username, ArenaProfile me, Runnable redraw) {
    RankTier tier = me.getTier();
    VBox names =
        new VBox(
            4,
            new Node[] {
              ArenaTheme.text(username, 18, "#f5ead2", true),
              ArenaTheme.row(
                  8,
                  ArenaTheme.tierChip(tier),
                  ArenaTheme.text(
                      String.valueOf(me.getRating()), 20, tier.getHexColor(), true))
            });
    HBox top =
        ArenaTheme.row(12, ArenaTheme.portrait(me.getAvatar(), 72, tier.getHexColor()), names);

    // At the top tier next() is null. Otherwise, a rating of 1180 with a next-tier floor of 1200
    // reads "1180 / 1200 to " followed by the next tier's name.
    String toNext =
        tier.next() == null
            ? tier.getDisplayName() + " — the top of the ladder"
            : me.getRating() + " / " + tier.nextFloor() + " to " + tier.next().getDisplayName();

    int played = me.getMatches();
    int streak = me.getStreak();
    GridPane stats = new GridPane();
    stats.setHgap(18);
    stats.setVgap(6);
    // The rank comes from rankOf, and the total is the full leaderboard size for this format.
    stat(stats, 0, "Ladder", "#" + profiles.rankOf(me) + " of " + profiles.leaderboard(format).size());
    stat(stats, 1, "Won / lost", me.getWins() + " / " + me.getLosses());
    // With no matches played a dash replaces the rate; otherwise the fraction is scaled and
    // rounded, so 0.667 shows as 67%.
    stat(stats, 2, "Win rate", played == 0 ? "—" : Math.round(me.getWinRate() * 100) + "%");
    // The streak's sign carries its kind: positive is wins and negative is losses, so -3 shows as
    // "L3" and 0 shows a dash.
    stat(stats, 3, "Streak", streak == 0 ? "—" : streak > 0 ? "W" + streak : "L" + -streak);
    stat(stats, 4, "Best", String.valueOf(me.getBestRating()));

    Button portrait = ArenaTheme.button("Change portrait", false);
    portrait.setOnAction(
        e ->
            new AvatarPickerDialog(
                    me.getAvatar(),
                    avatar -> {
                      // The new portrait is saved on the arena profile first and then sent to
                      // chat, and the repaint shows it on the card and ladder.
                      profiles.setAvatar(username, avatar);
                      // Tell the chat service about the new portrait too.
                      chat.identify(username, avatar);
                      redraw.run();
                    })
                .show());

    VBox card =
        new VBox(
            10,
            new Node[] {
              top,
              ArenaTheme.tierBar(me.getTierProgress(), tier),
              ArenaTheme.text(toNext, 11, "#b9a58a", false),
              stats,
              portrait
            });
    card.setPadding(new Insets(14));
    card.setPrefWidth(320);
    card.setMinWidth(260);
    ForgeTheme.styled(card, "forge-panel");
    return card;
  }

  /**
   * Row index is the grid row; the label goes in column 0 and the value in column 1.
   */
  private static void stat(GridPane grid, int row, String name, String value) {
    grid.add(ArenaTheme.text(name, 12, "#b9a58a", false), 0, row);
    grid.add(ArenaTheme.text(value, 13, "#f5ead2", true), 1, row);
  }

  // ── Match flow center column ───────────────────────────────────────────

  private Node matchColumn(
      Stage stage, String username, ArenaProfile me, Runnable redraw, Runnable onBack) {
    // Index 0 is the change on a win and index 1 the change on a loss. With pending null, the
    // service rates an even match.
    RatingChange[] stakes = arena.stakes(username, format, pending);
    Label stakesLine =
        wrapping(
            ArenaTheme.text(
                "A win "
                    + stakes[0].appliedText()
                    + "  ·  a loss "
                    + stakes[1].appliedText()
                    + (stakes[1].floorProtected()
                        ? "  (the " + me.getTier().getDisplayName() + " floor holds)"
                        : "")
                    + (pending == null
                        ? "  — against an even match"
                        : "  — against this roster"),
                13,
                "#e2d3b4",
                false));

    // Online, the column holds only the stakes and the queue panel; the offline roster, result and
    // friends panels are not shown.
    if (online) {
      VBox column =
          ForgeTheme.styled(
              new VBox(12, new Node[] {stakesLine, onlinePanel(stage, username, onBack)}),
              "forge-panel");
      column.setPadding(new Insets(14));
      javafx.scene.control.ScrollPane scroll =
          new javafx.scene.control.ScrollPane(column);
      scroll.setFitToWidth(true);
      scroll.setHbarPolicy(javafx.scene.control.ScrollPane.ScrollBarPolicy.NEVER);
      return scroll;
    }
    // A party of two or more always gets the party-start panel, even over a result or a pending
    // roster. Otherwise a result wins over a roster, which wins over the idle panel.
    Node panel =
        party.members().size() > 1
            ? partyStartPanel()
            : result != null
                ? resultPanel(stage, username, redraw)
                : pending != null
                    ? rosterPanel(stage, username, redraw, onBack)
                    : idlePanel(username, redraw);
    // Friends and party controls for offline play.
    Node friendsPanel =
        org.example.kardgame.multiplayer.FriendsPartyPanel.build(
            party,
            friends,
            username,
            format.getTeamSize(),
            this::myDeckCode,
            m -> queueNote = m,
            () -> redrawNow.run());
    VBox column =
        ForgeTheme.styled(new VBox(12, new Node[] {stakesLine, panel, friendsPanel}), "forge-panel");
    column.setPadding(new Insets(14));
    javafx.scene.control.ScrollPane scroll = new javafx.scene.control.ScrollPane(column);
    scroll.setFitToWidth(true);
    scroll.setHbarPolicy(javafx.scene.control.ScrollPane.ScrollBarPolicy.NEVER);
    return scroll;
  }

  /** A resting party starts as one entity: the leader enters the whole party. */
  private Node partyStartPanel() {
    VBox box = new VBox(10);
    box.setPadding(new Insets(16, 0, 0, 0));
    int n = party.members().size();
    // Bots fill the team up to its size, clamped at zero, so a team size of 4 with a party of 3
    // gives one ally bot.
    int bots = Math.max(0, format.getTeamSize() - n);
    String foe =
        switch (format.getEnemyDecks()) {
          case MIRROR -> "mirror copies of your team";
          case DEMONS -> "the demon horde";
          default -> "a seeded bot team";
        };
    box.getChildren()
        .add(
            wrapping(
                ArenaTheme.text(
                    "Your party of "
                        + n
                        + (bots > 0
                            ? " and " + bots + " ally bot" + (bots == 1 ? "" : "s")
                            : "")
                        + " against "
                        + foe
                        + ". Ranked like any arena match.",
                    13,
                    "#e2d3b4",
                    false)));
    // An oversized party gets this warning, and the start button below is disabled for the same
    // condition.
    if (n > format.getTeamSize()) {
      box.getChildren()
          .add(
              wrapping(
                  ArenaTheme.text(
                      "A party of "
                          + n
                          + " is too big for "
                          + format.getDisplayName()
                          + ": it fields "
                          + format.getTeamSize()
                          + " a side.",
                      12,
                      "#ff5a36",
                      false)));
    }
    if (!party.iLead()) {
      Button wait = ArenaTheme.button("Waiting for the leader", true);
      wait.setDisable(true);
      box.getChildren().add(wait);
    } else {
      Button start = ArenaTheme.button("Start  ·  party of " + n, true);
      // Start stays disabled while the party is too big or any member has not advertised a deck.
      start.setDisable(n > format.getTeamSize() || party.members().stream().anyMatch(m -> !party.hasDeck(m)));
      start.setOnAction(
          e -> {
            // The leader's own deck is checked again at click time, because the saved selection
            // may have changed since the party formed.
            String code = myDeckCode();
            if (code == null) {
              queueNote = "Build a deck of at least 5 cards in the Grimoire first.";
              redrawNow.run();
              return;
            }
            queueNote = null;
            // The deck advert is refreshed before the start request, so the party starts with the
            // leader's current deck.
            party.deck(code, null);
            party.arenaStart(format.name());
          });
      box.getChildren().add(start);
    }
    // A pending party error moves into queueNote, where it stays across repaints until an action
    // such as start, join or invite clears it.
    String partyError = party.takeError();
    if (partyError != null) queueNote = partyError;
    if (queueNote != null) {
      box.getChildren().add(wrapping(ArenaTheme.text(queueNote, 12, "#ff5a36", false)));
    }
    return box;
  }

  /** Online arena panel: queue against real players, or browse the room to build your party. */
  private Node onlinePanel(Stage stage, String username, Runnable onBack) {
    VBox box = new VBox(10);
    box.setPadding(new Insets(16, 0, 0, 0));
    // Every non-seeded format is treated as co-op against mirror copies or the demon horde.
    boolean coop = format.getEnemyDecks() != ArenaFormat.EnemyDecks.SEEDED;
    String how =
        coop
            ? "You and "
                + (format.getTeamSize() - 1)
                + " other players against "
                + (format.getEnemyDecks() == ArenaFormat.EnemyDecks.MIRROR
                    ? "mirror copies of your team."
                    : "the demon horde.")
            : format.getTeamSize()
                + " real players a side, teams balanced by rating. A party stays on one team.";
    box.getChildren().add(wrapping(ArenaTheme.text(how, 13, "#e2d3b4", false)));

    int n = party.members().size();
    boolean lead = party.iLead();
    // The waiting view appears only when the queue is for the format being shown.
    if (queuedFor == format) {
      box.getChildren()
          .add(
              ArenaTheme.text(
                  "Waiting for players: " + queueHave + " of " + queueNeed, 16, "#f5ead2", true));
      // The label warns that leaving also takes the whole party out of the queue.
      Button leave = ArenaTheme.button(n > 1 ? "Leave queue (the whole party)" : "Leave queue", false);
      leave.setOnAction(
          e -> {
            leaveQueue();
            redrawNow.run();
          });
      box.getChildren().add(leave);
    } else if (!lead) {
      Button wait = ArenaTheme.button("Waiting for the leader", true);
      wait.setDisable(true);
      box.getChildren().add(wait);
    } else {
      Button find = ArenaTheme.button(n > 1 ? "Find match  ·  party of "
          + n : "Find match", true);
      // Disabled when the party is larger than one team of this format, with the warning added
      // just below.
      find.setDisable(n > format.getTeamSize());
      find.setOnAction(e -> joinQueue(stage, username, onBack));
      box.getChildren().add(find);
      if (n > format.getTeamSize()) {
        box
            .getChildren()
            .add(
                wrapping(
                    ArenaTheme.text(
                        "A party of "
                            + n
                            + " is too big for "
                            + format.getDisplayName()
                            + ": it fields "
                            + format.getTeamSize()
                            + " a side.",
                        12,
                        "#ff5a36",
                        false)));
      }
    }
    // Same error hand-off as the party-start panel: a party error replaces any earlier note.
    String partyError = party.takeError();
    if (partyError != null) queueNote = partyError;
    if (queueNote != null) {
      box.getChildren().add(wrapping(ArenaTheme.text(queueNote, 12, "#ff5a36", false)));
    }

    // Opens the picker after asking for a fresh online list; the party change callback repaints,
    // and with findingPlayers set the picker reopens.
    Button findPlayers = ArenaTheme.button("Find players", false);
    findPlayers.setTooltip(new Tooltip("Invite players who are online to your party"));
    findPlayers.setOnAction(
        e -> {
          party.refreshOnline();
          openFindPlayers(username);
        });
    box.getChildren().addAll(partyPanel(username, false), findPlayers);
    return box;
  }

  /** The resting party: members, pending invites, and — when asked — who is online. */
  private Node partyPanel(String username, boolean withOnline) {
    VBox panel = ForgeTheme.styled(new VBox(8), "forge-panel");
    panel.setPadding(new Insets(12));
    java.util.List<String> members = party.members();
    // With no leader reported, the viewer is tagged as leader, which covers a solo player.
    String leader = party.leader() == null ? username : party.leader();
    panel
        .getChildren()
        .add(
            ForgeTheme.label(
                "Your party  ·  " + members.size() + " of " + format.getTeamSize(),
                "forge-heading"));
    for (String m : members) {
      // Tags combine; for example the viewer who leads and has no advert reads "name  (you)  ·
      // leader  ·  no deck yet".
      String tag =
          (m.equals(username) ? "  (you)" : "")
              + (m.equals(leader) ? "  ·  leader" : "")
              + (party.hasDeck(m) ? "" : "  ·  no deck yet");
      panel
          .getChildren()
          .add(
              ArenaTheme.text(
                  m + tag, 13, party.hasDeck(m) ? "#f5ead2" : "#ff5a36", m.equals(leader)));
    }
    for (String from : party.invites()) {
      Button join = ForgeTheme.button("Join");
      join.setOnAction(
          e -> {
            // Accepting needs a deck code, because the party needs this player's deck advert.
            String code = myDeckCode();
            if (code == null) {
              queueNote = "Build a deck of at least 5 cards in the Grimoire first.";
              redrawNow.run();
              return;
            }
            // Any running queue is cancelled before joining another party.
            if (queuedFor != null) leaveQueue();
            party.accept(from, code, null);
          });
      Button no = ForgeTheme.quietButton("Decline");
      no.setOnAction(e -> party.decline(from));
      Label who = wrapping(ArenaTheme.text(from + " invites you", 13, "#f5ead2", true));
      HBox.setHgrow(who, Priority.ALWAYS);
      panel.getChildren().add(ArenaTheme.row(8, who, join, no));
    }
    // The in-column panel stops after members and invites; only the pop-up lists online players.
    if (!withOnline) {
      return panel;
    }

    Button refresh = ForgeTheme.quietButton("Refresh");
    refresh.setTooltip(new Tooltip("Who is online now"));
    refresh.setOnAction(e -> party.refreshOnline());
    panel.getChildren().add(
        ArenaTheme.row(8, ForgeTheme.label("Players online", "forge-caption"), ArenaTheme.spacer(), refresh));
    // Copied before removeAll so that filtering out current members leaves the list from
    // party.online() untouched.
    java.util.List<String> others = new java.util.ArrayList<>(party.online());
    others.removeAll(members);
    if (others.isEmpty()) {
      panel.getChildren().add(ArenaTheme.text("Nobody else is online right now.", 12, "#b9a58a", false));
    }
    for (String u : others) {
      Button inv = ForgeTheme.quietButton("Invite");
      inv.setTooltip(new Tooltip("Ask " + u + " to join your party"));
      // Invites are disabled for non-leaders, for a full party (members at or above team size) and
      // while queued.
      inv.setDisable(
          !party.iLead()
              || members.size() >= format.getTeamSize()
              || queuedFor != null);   // no invites while queued
      inv.setOnAction(
          e -> {
            party.invite(u);
            // Clears any old error so the repaint shows only the invite's effect.
            queueNote = null;
            redrawNow.run();
          });
      Label name = wrapping(ArenaTheme.text(u, 13, "#f5ead2", false));
      HBox.setHgrow(name, Priority.ALWAYS);
      panel.getChildren().add(ArenaTheme.row(8, name, inv));
    }
    return panel;
  }

  /**
   * Online queue entry. It checks the deck and the connection, re-arms the battle return, records
   * queue state, then asks the server to queue the party or this single player.
   */
  private void joinQueue(Stage stage, String username, Runnable onBack) {
    // Clears the previous error, so a successful join shows no stale note.
    queueNote = null;
    String code = myDeckCode();
    if (code == null) {
      queueNote = "Build a deck of at least 5 cards in the Grimoire first.";
      redrawNow.run();
      return;
    }
    // On connection failure listen has set queueNote. The repaint shows it, and queuedFor stays
    // null, so the find button remains.
    if (!listen()) {
      redrawNow.run();
      return;
    }
    // Coming back from the battle ends the queue and returns to this screen.
    battles.returnTo(
        () -> {
          queuedFor = null;
          show(stage, username, onBack);
        });
    queuedFor = format;
    queueNeed =
        format.getEnemyDecks() == ArenaFormat.EnemyDecks.SEEDED
            ? format.getSlotCount()
            : format.getTeamSize();
    int n = party.members().size();
    // Starts the seat count at the party size, for example 1 for a solo player, until the first
    // AQUEUED message reports the server's count.
    queueHave = n;
    // A party enters through the party client as a single unit. A solo player sends AQUEUE with
    // the format name and deck code on the connection listen just confirmed.
    if (n > 1) {
      // A resting party: refresh its deck advert, then enter as one entity.
      party.deck(code, null);
      party.arenaQueue(format.name());
    } else {
      listening.send("AQUEUE", format.name(), code);
    }
    redrawNow.run();
  }

  private void leaveQueue() {
    // CANCEL is sent only when a connection exists. The local queue state clears at once, without
    // waiting for a reply.
    if (listening != null) listening.send("CANCEL");
    queuedFor = null;
  }

  /**
   * Handles server messages delivered as field lists, with the message kind in field 0. Unknown
   * kinds are ignored.
   */
  private void onServer(java.util.List<String> f) {
    switch (f.get(0)) {
      case "AQUEUED" -> {
        // AQUEUED carries the format name, seats filled and seats needed. A needed count of "0"
        // means the party left the queue.
        if ("0".equals(f.get(3))) {
          // The whole party left the queue.
          if (queuedFor != null && queuedFor.name().equals(f.get(1))) {
            queuedFor = null;
            queueNote = "Your party left the queue.";
            if (root != null && root.getScene() != null) {
              redrawNow.run();
            }
          }
          return;
        }
        // A party leader queued remotely: a member follows into the same format's screen.
        if (queuedFor == null && online && !party.iLead()) {
          queuedFor = ArenaFormat.valueOf(f.get(1));
          format = queuedFor;
          pending = null;
          result = null;
        }
        if (queuedFor != null && queuedFor.name().equals(f.get(1))) {
          // Updates the count only for the matching format; a message for another format leaves
          // the numbers alone.
          queueHave = Integer.parseInt(f.get(2));
          queueNeed = Integer.parseInt(f.get(3));
          // Repaints only when the queued format is on screen and root is attached to a scene in a
          // window.
          if (format == queuedFor
              && root != null
              && root.getScene() != null
              && root.getScene().getWindow() != null) {
            redrawNow.run();
          }
        }
      }
      // No repaint here; the battle's return action clears the queue again and rebuilds the
      // screen.
      case "BATTLE" ->
          // The match is starting; the queue is over.
          queuedFor = null;
      case "ERROR" -> {
        // Errors matter only while queued. The text in field 1 becomes the note, and the queue
        // ends.
        if (queuedFor != null) {
          queueNote = f.get(1);
          queuedFor = null;
          if (root != null && root.getScene() != null) {
            redrawNow.run();
          }
        }
      }
    }
  }


  /**
   * A minimum width of 0 lets the label shrink and wrap in narrow columns. The preferred minimum
   * height keeps the wrapped lines from being clipped.
   */
  private static Label wrapping(Label label) {
    label.setWrapText(true);
    label.setMinWidth(0);
    label.setMinHeight(Region.USE_PREF_SIZE);
    return label;
  }

  /** Buttons that wrap to extra rows rather than running off the card in a narrow column. */
  private static FlowPane buttonRow(Node... buttons) {
    FlowPane row = new FlowPane(8, 8, buttons);
    row.setMinWidth(0);
    // Buttons wrap to a new row once the row passes 360 pixels.
    row.setPrefWrapLength(360);
    return row;
  }

  private Node idlePanel(String username, Runnable redraw) {
    Button find = ArenaTheme.button("Find match", true);
    find.setOnAction(
        e -> {
          // Offline queuing only builds a roster for review; nothing is reported until the player
          // enters and finishes the match.
          pending = arena.queue(username, format);
          redraw.run();
        });
    VBox box =
        new VBox(
            10,
            new Node[] {
              wrapping(
                  ArenaTheme.text(
                      "Queue to see who you would face. Nothing is banked until you enter.",
                      13,
                      "#e2d3b4",
                      false)),
              find
            });
    box.setPadding(new Insets(16, 0, 0, 0));
    return box;
  }

  private Node rosterPanel(Stage stage, String username, Runnable redraw, Runnable onBack) {
    VBox box = new VBox(8);
    box.getChildren()
        .add(wrapping(ArenaTheme.text("Roster — " + pending.summary(), 14, "#f5ead2", true)));

    Map<PlayerId, ArenaProfile> seats = pending.seating();
    // Seats alternate between sides. Lane i puts seat 2i on our team and 2i+1 on theirs, so lane
    // index 2 pairs seats 4 and 5.
    for (int lane = 0; lane < pending.getFormat().getTeamSize(); lane++) {
      ArenaProfile ours = seats.get(PlayerId.forSeat(lane * 2));
      ArenaProfile theirs = seats.get(PlayerId.forSeat(lane * 2 + 1));
      HBox row =
          ArenaTheme.row(
              10,
              ArenaTheme.text("Lane " + (lane + 1), 11, "#b9a58a", false),
              seat(ours, !ours.isBot()),
              ArenaTheme.spacer(),
              ArenaTheme.text("vs", 12, "#b9a58a", true),
              ArenaTheme.spacer(),
              seat(theirs, false));
      row.setPadding(new Insets(6, 8, 6, 8));
      row.setStyle("-fx-background-color: #081e27; -fx-background-radius: 6;");
      box.getChildren().add(row);
    }

    Button enter = ArenaTheme.button("Enter the arena", true);
    enter.setOnAction(
        e -> {
          // The roster is copied to a local and pending is cleared before launching. Later
          // repaints then show no roster, and the result callback reports on the captured match.
          ArenaMatch match = pending;
          pending = null;
          // The passage animation covers the switch to the duel.
          Passage.go(
              stage,
              Passage.Dest.DUEL,
              () ->
                  launcher.launch(
                      stage,
                      match,
                      grimoire::loadSavedPlayerDeck,
                      () -> grimoire.loadSavedBackup(DeckSlot.PLAYER),
                      grimoire.resolvePlayerClass(),
                      alliesMirror,
                      won -> {
                    // The rating change and medals are recorded when the duel reports its outcome;
                    // the following action repaints this screen to show them.
                    result = arena.report(match, won);
                    resultMedals = HonorShopService.medalsFor(match.getFormat(), won);
                  },
                      () -> show(stage, username, onBack)));
        });
    Button reroll = ArenaTheme.button("Find different opponents", false);
    reroll.setOnAction(
        e -> {
          // Rerolling replaces the roster with a fresh queue call for the same format; the stakes
          // line recomputes against it on repaint.
          pending = arena.queue(username, format);
          redraw.run();
        });
    Button leave = ArenaTheme.button("Leave queue", false);
    leave.setOnAction(
        e -> {
          // Leaving just drops the roster; nothing is reported or banked.
          pending = null;
          redraw.run();
        });
    box.getChildren().add(buttonRow(enter, reroll, leave));
    return box;
  }

  private static Node seat(ArenaProfile p, boolean you) {
    VBox names =
        new VBox(
            1,
            new Node[] {
              ArenaTheme.text(
                  you ? p.getUsername() + " (you)" : p.getUsername(),
                  13,
                  you ? "#ffd23c" : "#f5ead2",
                  true),
              ArenaTheme.row(
                  6,
                  ArenaTheme.tierChip(p.getTier()),
                  ArenaTheme.text(String.valueOf(p.getRating()), 12, "#e2d3b4", false))
            });
    return ArenaTheme.row(8, ArenaTheme.portrait(p.getAvatar(), 30, p.getTier().getHexColor()), names);
  }

  private Node resultPanel(Stage stage, String username, Runnable redraw) {
    // Called only when result is non-null; matchColumn checks that before choosing this panel.
    RatingChange r = result;
    Label verdict =
        ArenaTheme.text(
            r.won() ? "Victory" : "Defeat", 30, r.won() ? "#6fdc6a" : "#ff5a36", true);
    Label delta =
        ArenaTheme.text(
            r.appliedText() + "   " + r.before() + " → " + r.after(), 18, "#f5ead2", true);
    VBox box =
        new VBox(
            8,
            new Node[] {
              verdict,
              ArenaTheme.row(10, delta, ArenaTheme.tierChip(r.tierAfter())),
              ArenaTheme.row(
                  6,
                  ForgeTheme.medal(18),
                  ArenaTheme.text("+" + resultMedals + " Honor Medals", 14, "#f5ead2", true))
            });
    if (r.promoted()) {
      box.getChildren()
          .add(
              ArenaTheme.text(
                  "Promoted to " + r.tierAfter().getDisplayName() + "!",
                  14,
                  r.tierAfter().getHexColor(),
                  true));
    } else if (r.floorProtected()) {
      // The absorbed amount is applied minus raw. A raw loss of -20 applied as -5 reads "absorbed
      // 15 of the 20 points".
      box.getChildren()
          .add(
              wrapping(
                  ArenaTheme.text(
                      "The "
                          + r.tierBefore().getDisplayName()
                          + " floor absorbed "
                          + (r.applied() - r.raw())
                          + " of the "
                          + -r.raw()
                          + " points this loss would have cost.",
                      13,
                      "#e2d3b4",
                      false)));
    }
    Button again = ArenaTheme.button("Find match", true);
    again.setOnAction(
        e -> {
          // Clears the result and queues at once, so the repaint goes straight to a new roster.
          result = null;
          pending = arena.queue(username, format);
          redraw.run();
        });
    box.getChildren().add(again);
    box.setPadding(new Insets(16, 0, 0, 0));
    return box;
  }

  // ── Ladder ─────────────────────────────────────────────────────────────

  private Node ladder(ArenaProfile me) {
    // Copied so that filtering bots out for the online ladder leaves the service's list untouched.
    List<ArenaProfile> board = new ArrayList<>(profiles.leaderboard(format));
    // The online ladder lists real players only.
    if (online) board.removeIf(ArenaProfile::isBot);
    VBox rows = new VBox(4);
    // Shows at most LADDER_ROWS entries, fewer when the board is shorter.
    for (int i = 0; i < Math.min(LADDER_ROWS, board.size()); i++) {
      rows.getChildren().add(ladderRow(i + 1, board.get(i), me));
    }
    javafx.scene.control.ScrollPane scroll =
        new javafx.scene.control.ScrollPane(rows);
    scroll.setFitToWidth(true);
    scroll.setHbarPolicy(javafx.scene.control.ScrollPane.ScrollBarPolicy.NEVER);
    // The board scrolls on its own.
    scroll.setMinHeight(0);
    VBox.setVgrow(scroll, Priority.ALWAYS);
    VBox box =
        new VBox(
            4,
            new Node[] {
              ArenaTheme.text("Ladder — " + format.getDisplayName(), 15, "#f5ead2", true),
              scroll
            });

    // The viewer's own row, with their rank number, when they are not on the visible board.
    int mine = -1;
    // The viewer's index is searched by username on the board as filtered, so the online rank
    // counts real players only.
    for (int i = 0; i < board.size(); i++) {
      if (board.get(i).getUsername().equals(me.getUsername())) {
        mine = i;
        break;
      }
    }
    // An index of 12 or more appends the viewer's row, so index 20 shows "#21". An index of -1
    // (not on the board) adds nothing.
    if (mine >= LADDER_ROWS) {
      box.getChildren().add(ladderRow(mine + 1, me, me));
    }

    // Bottom padding keeps the board's last rows clear of the screen-wide bottom bar.
    box.setPadding(new Insets(14, 14, 30, 14));
    box.setPrefWidth(320);
    box.setMinWidth(260);
    ForgeTheme.styled(box, "forge-panel");
    return box;
  }

  private static Node ladderRow(int rank, ArenaProfile p, ArenaProfile me) {
    // Rows are matched to the viewer by username, not by profile identity.
    boolean mine = p.getUsername().equals(me.getUsername());
    HBox row =
        ArenaTheme.row(
            8,
            ArenaTheme.text("#" + rank, 12, "#b9a58a", false),
            ArenaTheme.portrait(p.getAvatar(), 22, null),
            ArenaTheme.text(p.getUsername(), 12, mine ? "#ffd23c" : "#f5ead2", mine),
            ArenaTheme.spacer(),
            ArenaTheme.tierChip(p.getTier()),
            ArenaTheme.text(String.valueOf(p.getRating()), 12, "#e2d3b4", true));
    row.setPadding(new Insets(3, 6, 3, 6));
    // The viewer's own row gets a highlighted background, matching the gold name color above.
    if (mine) row.setStyle("-fx-background-color: #5e4430; -fx-background-radius: 5;");
    return row;
  }
}
