/*
 * Opens the campaign map the way the town does, for a newly signed-up player. It clicks the
 * Malkuth title, then the first label starting with the trophy sign, then presses Fight and waits
 * for the battle's End Turn button. Starting the fight must have taken 10 of the 150 stamina, so
 * the service reports 140.
 */
package org.example.kardgame.campaign;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.stage.Stage;

import org.example.kardgame.App;
import org.example.kardgame.StandIn;
import org.example.kardgame.campaign.model.Campaign;
import org.example.kardgame.campaign.service.CampaignService;
import org.example.kardgame.campaign.view.CampaignView;
import org.example.kardgame.net.ClientState;
import org.example.kardgame.net.RemoteApis;
import org.junit.jupiter.api.Test;

/** The campaign map as the town opens it: a story node's panel, with gold among its drops, starts a fight. */
class CampaignViewTest {

    @Test
    void aStoryNodeShowsItsFightButtonAndAFightStarts() throws Exception {
        String me = StandIn.signUp("map").getUsername();
        CampaignView view = App.bean(CampaignView.class);
        Stage stage = App.window();
        // show builds JavaFX nodes on the stage, so it runs inside App.fx.
        App.fx(() -> { view.show(stage, me, ClientState.WALLET, ClientState.INVENTORY, () -> {}); return null; });
        App.click(App.await(Label.class, l -> Campaign.MALKUTH.title().equals(l.getText())));
        // Only story nodes carry a trophy count; the first found is the rail's first node.
        App.click(App.await(Label.class, l -> l.getText() != null && l.getText().startsWith("🏆")));
        App.press("Fight");
        App.await(Button.class, b -> "End Turn".equals(b.getText()));
        // Read only after the battle screen appears, so the fight's stamina has already been
        // charged.
        assertEquals(140, RemoteApis.proxy(CampaignService.class).progress().stamina().current());
    }
}
