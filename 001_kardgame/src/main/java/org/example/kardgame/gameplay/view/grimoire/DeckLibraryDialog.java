/*
 * Shows a popup for managing the named decks in a DeckLibrary and for writing a chosen deck into
 * the active DeckSlot through DeckPersistence. show builds a list of library names and a row of
 * buttons. Each action that changes the library re-reads library.names(), so the list stays in
 * step with it. Both loading paths, a named deck or a starter deck, save into the slot that
 * currentSlot returns at click time, then pass that slot to onLoaded and close the popup. The
 * starter row keeps its rank in a one-element array that is shared by the rank toggles and the
 * deck buttons.
 */
package org.example.kardgame.gameplay.view.grimoire;

import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.example.kardgame.chat.view.ScenePopup;
import org.example.kardgame.gameplay.service.CardCatalog;
import org.example.kardgame.gameplay.service.DeckLibrary;
import org.example.kardgame.gameplay.service.DeckPersistence;
import org.example.kardgame.gameplay.service.DeckSlot;
import org.example.kardgame.gameplay.service.StarterDecks;
import org.example.kardgame.net.ClientState;
import org.example.kardgame.ui.ForgeTheme;

/**
 * Deck library - save, load, rename and delete named decks. The consumer supplies the
 * current selection ("save current as"), the active slot, and the callback run after a
 * deck has been loaded into that slot.
 */
public class DeckLibraryDialog {

    private final DeckLibrary library;
    private final DeckPersistence persistence;
    /**
     * These suppliers are read when an action runs, so a click uses the selection and slot current
     * at that moment rather than those from when the dialog was built.
     */
    private final Supplier<Map<String, Integer>> currentSelection;
    private final Supplier<DeckSlot> currentSlot;
    private final Consumer<DeckSlot> onLoaded;

    public DeckLibraryDialog(DeckLibrary library, DeckPersistence persistence,
                             Supplier<Map<String, Integer>> currentSelection,
                             Supplier<DeckSlot> currentSlot,
                             Consumer<DeckSlot> onLoaded) {
        this.library = library;
        this.persistence = persistence;
        this.currentSelection = currentSelection;
        this.currentSlot = currentSlot;
        this.onLoaded = onLoaded;
    }

    public void show(Stage owner) {
        ScenePopup popup = new ScenePopup();
        popup.useForgeLook();
        popup.setTitle("Deck Library");

        ListView<String> list = new ListView<>();
        list.getItems().setAll(library.names());

        Button saveAs = ForgeTheme.quietButton("Save current as…");
        // The prompt text is trimmed and blank names are dropped, so an empty entry saves nothing.
        saveAs.setOnAction(e -> ScenePopup.prompt("Save deck",
                "Save the deck you are editing.", "Name:", "")
                .map(String::trim)
                .filter(n -> !n.isEmpty())
                .ifPresent(n -> {
                    library.save(n, currentSelection.get());
                    list.getItems().setAll(library.names());
                }));

        // The label names the slot current when the dialog opens, while the handler asks
        // currentSlot again on each click.
        Button load = ForgeTheme.button("Load into " + currentSlot.get().getDisplayName());
        load.setOnAction(e -> {
            String name = list.getSelectionModel().getSelectedItem();
            // With no row selected, the click does nothing; rename and delete guard the same way.
            if (name == null) return;
            DeckSlot slot = currentSlot.get();
            // The slot is written before onLoaded is called, so the callback runs after the deck
            // is saved.
            persistence.save(library.load(name), slot);
            onLoaded.accept(slot);
            popup.close();
        });

        Button rename = ForgeTheme.quietButton("Rename…");
        rename.setOnAction(e -> {
            String name = list.getSelectionModel().getSelectedItem();
            if (name == null) return;
            // The prompt is prefilled with the current name, and the entered text goes to rename
            // as typed.
            ScenePopup.prompt("Rename deck", "Rename " + name + ".", "Name:", name)
                    .ifPresent(n -> {
                        try {
                            library.rename(name, n);
                        } catch (IllegalStateException refused) {
                            ScenePopup.message(refused.getMessage());
                        }
                        list.getItems().setAll(library.names());
                    });
        });

        Button delete = ForgeTheme.quietButton("Delete");
        delete.setOnAction(e -> {
            String name = list.getSelectionModel().getSelectedItem();
            if (name == null) return;
            // The deck is deleted as soon as the button is clicked, and the list is re-read
            // afterwards.
            library.delete(name);
            list.getItems().setAll(library.names());
        });

        Button close = ForgeTheme.quietButton("Close");
        close.setOnAction(e -> popup.close());

        VBox box = ForgeTheme.styled(ForgeTheme.apply(new VBox(8, list,
                new HBox(8, saveAs, load, rename, delete, close))), "forge-well");
        box.setPadding(new Insets(10));
        // Starter decks are offered only in playtest or dev mode; picking one replaces
        // the deck being edited and is reported through onLoaded.
        boolean starters = ClientState.playtest() || ClientState.dev();
        if (starters) box.getChildren().add(starterRow(popup));
        // The popup is 520 wide; its height is 430 with the starter row and 300 without it.
        popup.setContent(box, 520, starters ? 430 : 300);
        popup.show();
    }

    /** The starter row: rank toggles plus one button per starter deck. */
    private VBox starterRow(ScenePopup popup) {
        // Only these three ranks are offered, with GODLIKE selected at first.
        org.example.kardgame.gameplay.model.enums.CardRank[] ranks = {
                org.example.kardgame.gameplay.model.enums.CardRank.EPIC,
                org.example.kardgame.gameplay.model.enums.CardRank.LEGENDARY,
                org.example.kardgame.gameplay.model.enums.CardRank.GODLIKE};
        // This is a one-element array so the lambdas can change the rank; deck buttons read it on
        // click, so the last rank toggled is the one used.
        org.example.kardgame.gameplay.model.enums.CardRank[] chosen =
                {org.example.kardgame.gameplay.model.enums.CardRank.GODLIKE};
        HBox rankRow = new HBox(8);
        Button[] rankButtons = new Button[ranks.length];
        for (int i = 0; i < ranks.length; i++) {
            org.example.kardgame.gameplay.model.enums.CardRank r = ranks[i];
            rankButtons[i] = ForgeTheme.toggle(new Button(r.getDisplayName()),
                    r == chosen[0]);
            // Choosing a rank re-toggles every rank button, passing true only for the clicked one.
            rankButtons[i].setOnAction(e -> {
                chosen[0] = r;
                for (int j = 0; j < ranks.length; j++)
                    ForgeTheme.toggle(rankButtons[j], ranks[j] == r);
            });
        }
        rankRow.getChildren().addAll(rankButtons);

        HBox deckRow = new HBox(8);
        // One button is made for each Starter constant, in declaration order.
        for (StarterDecks.Starter s : StarterDecks.Starter.values()) {
            Button b = ForgeTheme.quietButton(s.displayName());
            b.setTooltip(new Tooltip("Load the " + s.displayName()
                    + " deck at the rank above: its creatures, two copies each, and "
                    + s.skillClass().displayName() + " skills to make 30. "
                    + "Replaces the deck you are editing."));
            b.setOnAction(e -> {
                DeckSlot slot = currentSlot.get();
                // The starter deck is built at the chosen rank from the current catalogue and
                // saved to the slot that is current at click time.
                persistence.save(StarterDecks.build(s, chosen[0], CardCatalog.current()), slot);
                onLoaded.accept(slot);
                popup.close();
            });
            deckRow.getChildren().add(b);
        }
        Label title = ForgeTheme.label("Starter decks", "forge-caption");
        VBox out = new VBox(6, title, rankRow, deckRow);
        out.setPadding(new Insets(8, 0, 0, 0));
        ForgeTheme.fullText(out);
        return out;
    }
}
