package org.example.kardgame.friends.view;

import java.util.List;
import java.util.function.Function;

import javafx.animation.Animation;
import javafx.animation.Interpolator;
import javafx.animation.TranslateTransition;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import org.example.kardgame.arena.model.ArenaAvatar;
import org.example.kardgame.arena.view.ArenaTheme;
import org.example.kardgame.auth.model.PlayerLevel;
import org.example.kardgame.friends.service.FriendService;
import org.example.kardgame.ui.ForgeTheme;

/**
 * Collapsible friends panel docked at the right edge: a handle button peeks
 * out while closed, the whole panel slides on a {@link TranslateTransition}.
 *
 * <p>One tab strip, three pages: Friends (roster, with a two-click remove),
 * Search (type a name, add), Requests (incoming answered in place, outgoing
 * cancellable). Everything mutates through {@link FriendService} and every
 * page rebuilds from it on each action — the three screens can never disagree
 * about who is asking whom.</p>
 */
public class FriendsTab extends HBox {

    private static final double PANEL_W = 440;
    private static final double HANDLE = 56;
    private static final double FACE = 52;
    private static final Duration SLIDE = Duration.millis(220);

    private final FriendService friends;
    private final String me;
    private final Function<String, ArenaAvatar> avatarOf;

    private final Label arrow = new Label("◀");
    private final TranslateTransition slide = new TranslateTransition(SLIDE, this);
    private final HBox strip = ForgeTheme.tabStrip();
    private final StackPane body = new StackPane();
    private final Label count = ForgeTheme.amount("", true);
    private final Label status = ForgeTheme.label("", "forge-caption");
    private final VBox panel;

    private Page page = Page.FRIENDS;
    private String searchText = "";
    private String confirmingRemove;
    private boolean open;

    public FriendsTab(FriendService friends, String me,
                      Function<String, ArenaAvatar> avatarOf) {
        this.friends = friends;
        this.me = me;
        this.avatarOf = avatarOf;

        setAlignment(Pos.CENTER_RIGHT);
        // Without this a parent StackPane would stretch the tab across its whole width.
        setMaxWidth(Region.USE_PREF_SIZE);
        // Clicks on the empty part of this box fall through to whatever lies beneath it in the
        // parent.
        setPickOnBounds(false);

        panel = buildPanel();
        getChildren().addAll(buildHandle(), panel);
        ForgeTheme.skin(this);

        slide.setInterpolator(Interpolator.EASE_BOTH);
        // Start parked; the listeners correct this once real sizes are known.
        setTranslateX(PANEL_W);

        // Resize-safe parking: only a closed tab may follow the parent's size.
        widthProperty().addListener((o, was, now) -> {
            // A running slide owns translateX; re-parking here would fight it, and an open tab
            // stays at 0 whatever the width.
            if (!open && slide.getStatus() != Animation.Status.RUNNING) {
                setTranslateX(closedX());
            }
        });
        panel.layoutXProperty().addListener((o, was, now) -> {
            if (!open && slide.getStatus() != Animation.Status.RUNNING) {
                setTranslateX(closedX());
            }
        });
    }

    private double closedX() {
        // Pushes the panel just past the right edge so only the handle stays on screen. Example:
        // width 496 with the panel laid out at x 56 gives 440. Before the first layout the width
        // is 0, so the panel width is used instead.
        return getWidth() > 0 ? getWidth() - panel.getLayoutX() : PANEL_W;
    }

    /** Dock to the right edge of a {@link StackPane} with breathing room. */
    public void dock() {
        StackPane.setAlignment(this, Pos.CENTER_RIGHT);
        StackPane.setMargin(this, new Insets(8, 0, 8, 0));
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean value) {
        // Repeating the same state would replay the slide from its start.
        if (open == value) return;
        open = value;
        arrow.setText(value ? "▶" : "◀");
        if (value) {
            status.setText("");
            // Rebuild only on open, so a closed panel never queries the service and an opened one
            // shows current data.
            refresh();
        }
        // Stopping first lets a reversal mid-slide start from the current offset rather than
        // finishing the old slide.
        slide.stop();
        slide.setToX(value ? 0 : closedX());
        slide.playFromStart();
    }

    private Button buildHandle() {
        arrow.getStyleClass().add("forge-title");
        Button handle = ForgeTheme.button("");
        handle.setGraphic(arrow);
        handle.setTooltip(new Tooltip("Friends"));
        handle.setFocusTraversable(false);
        handle.setPrefSize(HANDLE, 84);
        handle.setMinSize(HANDLE, 84);
        handle.setMaxSize(HANDLE, 84);
        // Transparent corners: the sliding panel must not pass over the handle.
        handle.setPickOnBounds(true);
        // Draws the handle above the panel.
        handle.setViewOrder(-1);
        handle.setOnAction(e -> setOpen(!open));
        return handle;
    }

    private VBox buildPanel() {
        VBox well = ForgeTheme.styled(new VBox(body), "forge-well");
        well.setPadding(new Insets(10));
        VBox.setVgrow(body, Priority.ALWAYS);
        VBox.setVgrow(well, Priority.ALWAYS);

        status.setWrapText(true);
        status.setMaxWidth(220);

        HBox bottom = ForgeTheme.bottomBar(
                ForgeTheme.label("Friends", "forge-heading"),
                count, ForgeTheme.spacer(), status);
        bottom.setAlignment(Pos.CENTER_LEFT);

        VBox panel = ForgeTheme.styled(new VBox(strip, well, bottom), "forge-window");
        panel.setPadding(new Insets(3));
        panel.setPrefWidth(PANEL_W);
        panel.setMinWidth(PANEL_W);
        panel.setMaxWidth(PANEL_W);
        panel.setMaxHeight(Double.MAX_VALUE);
        return panel;
    }

    // Rebuilding from the service keeps the tabs honest: a request made on
    // "Search" shows up on "Requests" the moment it lands.
    private void refresh() {
        // Fetched once and shared by the tab caption and the Requests page, so the count and the
        // list always match.
        List<FriendService.Entry> incoming = friends.incoming(me);
        strip.getChildren().setAll(
                tab("Friends", Page.FRIENDS),
                tab("Search", Page.SEARCH),
                tab(incoming.isEmpty() ? "Requests" : "Requests (" + incoming.size() + ")",
                        Page.REQUESTS));
        // The 100 here matches the limit named in the YOU_ARE_FULL message.
        count.setText(friends.friendCount(me) + "/100");

        body.getChildren().setAll(switch (page) {
            case FRIENDS -> friendsPage();
            case SEARCH -> searchPage();
            case REQUESTS -> requestsPage(incoming);
        });
        ForgeTheme.fullText(this);
    }

    private Button tab(String text, Page target) {
        Button b = ForgeTheme.tab(text, page == target);
        b.setOnAction(e -> {
            page = target;
            // A pending "Sure?" never survives a page switch.
            confirmingRemove = null;
            status.setText("");
            refresh();
        });
        return b;
    }

    private Node friendsPage() {
        List<FriendService.Entry> list = friends.friends(me);
        if (list.isEmpty()) {
            return emptyState("No friends yet.", "Find players on the Search tab and add them.");
        }
        VBox rows = new VBox(6);
        for (FriendService.Entry e : list) {
            // Two-click removal: the first press asks, the second acts. No
            // modal dialog to interrupt a bout for.
            boolean sure = e.username().equals(confirmingRemove);
            Button remove = ForgeTheme.quietButton(sure ? "Sure?" : "Remove");
            remove.setOnAction(ev -> {
                if (!sure) {
                    confirmingRemove = e.username();
                } else {
                    friends.drop(me, e.username());
                    confirmingRemove = null;
                    status.setText(e.username() + " removed.");
                }
                refresh();
            });
            rows.getChildren().add(row(e, remove));
        }
        return scroll(rows);
    }

    private Node searchPage() {
        // Each refresh builds a new field, so the text is kept in searchText to survive rebuilds.
        TextField name = new TextField(searchText);
        name.setPromptText("Player name");
        HBox.setHgrow(name, Priority.ALWAYS);
        Runnable search = () -> {
            // Whitespace alone counts as empty and shows the prompt instead of querying.
            searchText = name.getText().trim();
            status.setText(searchText.isEmpty() ? "Type a player's name first." : "");
            refresh();
        };
        Button go = ForgeTheme.button("Search");
        go.setOnAction(e -> search.run());
        name.setOnAction(e -> search.run());

        Node results;
        if (searchText.isEmpty()) {
            results = emptyState("Find a player.", "Type part of their name and press Search.");
        } else {
            List<FriendService.Entry> found = friends.search(me, searchText);
            if (found.isEmpty()) {
                results = emptyState("Nobody found.",
                        "No player's name contains \"" + searchText + "\".");
            } else {
                VBox rows = new VBox(6);
                for (FriendService.Entry e : found) {
                    rows.getChildren().add(row(e, searchAction(e)));
                }
                results = scroll(rows);
            }
        }
        VBox.setVgrow(results, Priority.ALWAYS);
        VBox page = new VBox(10, ForgeTheme.row(8, name, go), results);
        page.setAlignment(Pos.TOP_LEFT);
        return page;
    }

    private Node searchAction(FriendService.Entry e) {
        // Only NONE and RECEIVED get a button; pending or existing friendships just show their
        // state.
        return switch (e.relation()) {
            case NONE -> act(ForgeTheme.button("Add"),
                    () -> say(friends.request(me, e.username()), e.username()));
            case RECEIVED -> act(ForgeTheme.button("Accept"),
                    () -> say(friends.accept(me, e.username()), e.username()));
            case SENT -> ForgeTheme.label("Sent", "forge-caption");
            case FRIEND -> ForgeTheme.label("Friends", "forge-status-good");
        };
    }

    private Node requestsPage(List<FriendService.Entry> incoming) {
        List<FriendService.Entry> outgoing = friends.outgoing(me);
        if (incoming.isEmpty() && outgoing.isEmpty()) {
            return emptyState("No requests.", "Requests sent to you wait here for an answer.");
        }
        VBox rows = new VBox(6);
        if (!incoming.isEmpty()) {
            rows.getChildren().add(ForgeTheme.label("Asking you", "forge-heading"));
            for (FriendService.Entry e : incoming) {
                rows.getChildren().add(row(e, ForgeTheme.row(6,
                        act(ForgeTheme.button("Accept"),
                                () -> say(friends.accept(me, e.username()), e.username())),
                        act(ForgeTheme.quietButton("Decline"),
                                () -> {
                                    // Declining uses the same drop call as removing a friend or
                                    // cancelling a request.
                                    friends.drop(me, e.username());
                                    status.setText("Declined " + e.username() + ".");
                                }))));
            }
        }
        if (!outgoing.isEmpty()) {
            Label heading = ForgeTheme.label("You asked", "forge-heading");
            // The gap is needed only when the incoming section sits above.
            if (!incoming.isEmpty()) VBox.setMargin(heading, new Insets(8, 0, 0, 0));
            rows.getChildren().add(heading);
            for (FriendService.Entry e : outgoing) {
                rows.getChildren().add(row(e, act(ForgeTheme.quietButton("Cancel"),
                        () -> {
                            friends.drop(me, e.username());
                            status.setText("Request to " + e.username() + " cancelled.");
                        })));
            }
        }
        return scroll(rows);
    }

    private Node row(FriendService.Entry e, Node action) {
        Label name = ForgeTheme.label(e.username(), "forge-name");
        name.setStyle("-fx-font-size: 15px;");
        Label level = ForgeTheme.amount("Lv. " + PlayerLevel.of(e.account()), true);
        VBox info = new VBox(4, name, level);
        info.setAlignment(Pos.CENTER_LEFT);

        HBox row = ForgeTheme.styled(new HBox(10,
                ArenaTheme.portrait(avatarOf.apply(e.username()), FACE, "#f3cd82"),
                info, ForgeTheme.spacer(), action), "forge-panel");
        row.setAlignment(Pos.CENTER_LEFT);
        row.setPadding(new Insets(6, 10, 6, 6));
        return row;
    }

    /**
     * Every action is followed by a rebuild, so all pages reflect the service afterwards.
     */
    private Button act(Button button, Runnable then) {
        button.setOnAction(e -> {
            then.run();
            refresh();
        });
        return button;
    }

    private void say(FriendService.Outcome outcome, String other) {
        // This is a switch expression, so adding an Outcome constant without a message here fails
        // to compile.
        status.setText(switch (outcome) {
            case SENT -> "Request sent to " + other + ".";
            case BECAME_FRIENDS -> "You and " + other + " are friends.";
            case ALREADY -> "Already sent.";
            case SELF -> "That's you.";
            case YOU_ARE_FULL -> "Your friends list is full (100).";
            case THEY_ARE_FULL -> other + "'s friends list is full.";
            case NO_SUCH_PLAYER -> "That player no longer exists.";
        });
    }

    private static ScrollPane scroll(VBox rows) {
        ScrollPane scroll = new ScrollPane(rows);
        // Rows take the viewport width; with the horizontal bar off, long content wraps or clips
        // instead of scrolling sideways.
        scroll.setFitToWidth(true);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        return scroll;
    }

    private static Node emptyState(String headline, String hint) {
        Label head = ForgeTheme.label(headline, "forge-heading");
        Label sub = ForgeTheme.label(hint, "forge-caption");
        sub.setWrapText(true);
        sub.setMaxWidth(360);
        sub.setStyle("-fx-text-alignment: center;");
        VBox box = new VBox(6, head, sub);
        box.setAlignment(Pos.CENTER);
        return box;
    }

    private enum Page {FRIENDS, SEARCH, REQUESTS}
}
