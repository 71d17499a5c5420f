/*
 * Drives the Auction House view on a JavaFX stage as a freshly signed-up seller. It opens the Sell
 * tab and checks there is one name label per inventory card. It then picks the first card and
 * compares the styled backgrounds of the 24h and 48h length toggles. Last, it starts an auction
 * and expects a Cancel button under My Auctions. Reads of JavaFX state, and the inventory count,
 * go through App.fx so they run on the JavaFX thread.
 */
package org.example.kardgame.auction;

import static org.example.kardgame.net.ClientState.INVENTORY;
import static org.example.kardgame.net.ClientState.WALLET;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import javafx.stage.Stage;

import org.example.kardgame.App;
import org.example.kardgame.StandIn;
import org.example.kardgame.auction.view.AuctionHouseView;
import org.example.kardgame.auth.model.UserAccount;
import org.junit.jupiter.api.Test;

/**
 * The Auction House as the town opens it: the Sell tab lists the cards and shows the chosen length,
 * and a lot listed there runs.
 */
class AuctionHouseViewTest {

    @Test
    void theSellTabListsTheCardsShowsTheChosenLengthAndALotListedFromItShowsUnderMyAuctions() throws Exception {
        UserAccount me = StandIn.signUp("seller");
        AuctionHouseView view = App.bean(AuctionHouseView.class);
        Stage stage = App.window();
        // show builds JavaFX nodes on the stage, so it is called inside App.fx; the empty callback
        // is never triggered here.
        App.fx(() -> { view.show(stage, me, WALLET, INVENTORY, () -> {}); return null; });
        App.press("Sell");
        App.await(Label.class, l -> l.getStyleClass().contains("forge-name"));
        List<Label> names = App.find(Label.class, l -> l.getStyleClass().contains("forge-name"));
        assertEquals(App.fx(() -> INVENTORY.all().size()), names.size());

        App.click(names.get(0));
        // forge.css sets the chosen length (24h at first) apart from the others.
        ToggleButton on = App.await(ToggleButton.class, b -> "24h".equals(b.getText()));
        ToggleButton off = App.await(ToggleButton.class, b -> "48h".equals(b.getText()));
        // applyCss makes each toggle take its stylesheet before its background is read; without it
        // both could still hold the same unstyled background and compare equal.
        assertNotEquals(App.fx(() -> { off.applyCss(); return off.getBackground(); }),
                App.fx(() -> { on.applyCss(); return on.getBackground(); }));
        App.press("Start auction");
        App.press("My Auctions");
        // The Cancel button under My Auctions is the only check that the lot was listed and is
        // running.
        App.await(Button.class, b -> "Cancel".equals(b.getText()));
    }
}
