/*
 * Drives the Ascension screen from opening to result. It picks the first elite creature in the
 * client's catalog and puts the materials AscensionCost lists for that card's profile into the new
 * account's bag on the server. It then opens the screen in ASCEND mode on the app window, presses
 * Ascend and waits for the confirmation label.
 */
package org.example.kardgame.gameplay.view.grimoire;

import javafx.scene.control.Label;
import javafx.stage.Stage;

import org.example.kardgame.App;
import org.example.kardgame.StandIn;
import org.example.kardgame.campaign.model.AscensionCost;
import org.example.kardgame.gameplay.model.ascension.AscensionProfiles;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.service.CardCatalog;
import org.example.standin.Accounts;
import org.junit.jupiter.api.Test;

/**
 * The Ascension screen as the Grimoire's lightbox opens it for an elite card, ascending it. No
 * client call hands out materials (campaign loot does), so the test puts them in the account's bag.
 */
class AscensionScreenTest {

    @Test
    void theScreenOpensForAnEliteCardAndAscendsIt() throws Exception {
        String me = StandIn.signUp("asc").getUsername();
        // orElseThrow fails at once if the catalog holds no elite creature, instead of opening the
        // screen with no card.
        CreatureCard card = App.bean(CardCatalog.class).allCreatures().stream()
                .filter(CreatureCard::isElite).findFirst().orElseThrow();
        // The materials go straight into the server-side account's bag, so the Ascend press below
        // has what it costs.
        AscensionCost.of(card, AscensionProfiles.forCard(card), 0)
                .forEach(StandIn.server().bean(Accounts.class).byName(me).campaign.bag()::add);
        AscensionScreen screen = App.bean(AscensionScreen.class);
        Stage stage = App.window();
        // show runs on the JavaFX thread through App.fx, and the empty Runnable gives the screen
        // nothing to run for its callback.
        App.fx(() -> { screen.show(stage, card, AscensionScreen.Mode.ASCEND, () -> {}); return null; });
        App.press("Ascend");
        // The predicate reads getRank each time it runs, so it matches once the label names the
        // card's rank as it is then, followed by +1.
        App.await(Label.class, l -> (card.getName() + " is now " + card.getRank().getDisplayName() + " +1.").equals(l.getText()));
    }
}
