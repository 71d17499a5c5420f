package org.example.standin;

import java.util.HashMap;
import java.util.Map;

import org.example.kardgame.campaign.model.AscensionCost;
import org.example.kardgame.campaign.model.MaterialBag;
import org.example.kardgame.campaign.service.CampaignProgress;
import org.example.kardgame.gameplay.model.ascension.AscensionProfile;
import org.example.kardgame.gameplay.model.ascension.AscensionProfiles;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.service.CardCatalog;
import org.example.kardgame.gameplay.service.DeckPersistence;
import org.example.kardgame.shop.model.CardInventory;
import org.example.kardgame.shop.service.AscensionService;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the game server: {@link AscensionService} for the calling account — the levels of
 * its elite cards and the materials that pay for them, both kept in its {@link CampaignProgress},
 * a step bought with 002's {@link AscensionProfiles}, {@link AscensionCost} and {@link MaterialBag}.
 */
@Component
public class AscensionServiceHandler {
    private final CardCatalog catalog;
    private final DeckPersistence persistence;

    public AscensionServiceHandler(CardCatalog catalog, DeckPersistence persistence) {
        this.catalog = catalog;
        this.persistence = persistence;
    }

    public MaterialBag bag() {
        return Caller.get().campaign.bag();
    }

    /** The card printed at that level, or null for a key that is no creature. */
    public CreatureCard printAt(String key, int plus) {
        if (!(persistence.cardOf(key) instanceof CreatureCard card)) return null;
        card.ascend(plus);
        return card;
    }

    /** Spends the next step's materials and returns the card's new level. */
    public int ascend(CardInventory inventory, String key) {
        CampaignProgress progress = Caller.get().campaign;
        if (!(persistence.cardOf(key) instanceof CreatureCard card) || !card.isElite())
            throw new IllegalStateException("Only elite cards ascend.");
        int plus = progress.ascension(key);
        AscensionProfile profile = AscensionProfiles.forCard(card);
        if (profile.next(card.getRank(), plus).isEmpty())
            throw new IllegalStateException(card.getName() + " is already fully ascended.");
        progress.bag().spend(AscensionCost.of(card, profile, plus));
        progress.setAscension(key, plus + 1);
        return plus + 1;
    }

    /** Every catalogue card the account has ascended, card key to level. */
    public Map<String, Integer> levels() {
        CampaignProgress progress = Caller.get().campaign;
        Map<String, Integer> out = new HashMap<>();
        for (CreatureCard c : catalog.allCreatures()) {
            String key = DeckPersistence.keyOf(c);
            if (progress.ascension(key) > 0) out.put(key, progress.ascension(key));
        }
        return out;
    }
}
