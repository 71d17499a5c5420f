package org.example.standin;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.example.kardgame.arena.model.ArenaFormat;
import org.example.kardgame.arena.model.ArenaProfile;
import org.example.kardgame.auth.model.UserAccount;
import org.example.kardgame.campaign.service.CampaignProgress;
import org.example.kardgame.gameplay.service.DeckSlot;
import org.example.kardgame.quest.model.TutorialMark;
import org.example.kardgame.shop.model.CardInventory;
import org.example.kardgame.shop.model.PlayerWallet;

/**
 * Stand-in for the game server: everything it keeps about one account, in memory. Balances and
 * cards change only through {@link #wallet} and {@link #inventory}, which an RPC reply carries when
 * they differ from what the client was last sent (and always for {@code AccountService.me()}), so
 * a change made on the match connection reaches the client with its next call.
 */
public final class Account {
    public final UserAccount user;
    public final boolean dev, admin, playtest;
    public final PlayerWallet wallet = new PlayerWallet();
    public final CardInventory inventory = new CardInventory();
    public final CampaignProgress campaign = new CampaignProgress();
    /** Saved Grimoire decks, card key to copies, per slot. */
    public final Map<DeckSlot, Map<String, Integer>> decks = new EnumMap<>(DeckSlot.class);
    /** The deck library, by deck name. */
    public final Map<String, Map<String, Integer>> library = new LinkedHashMap<>();
    /** Arena ladder entries, one a format. */
    private final Map<ArenaFormat, ArenaProfile> arena = new EnumMap<>(ArenaFormat.class);
    /** Tutorial marks raised by visits and by the calls {@link TutorialMark#forCall} names. */
    public final Set<TutorialMark> marks = EnumSet.noneOf(TutorialMark.class);
    /**
     * The wallet and the cards as an RPC reply last carried them; read and set only in
     * {@link RpcHandler#call}, under the RpcHandler's lock.
     */
    JsonNode sentWallet, sentCards;

    Account(UserAccount user, boolean dev, boolean admin, boolean playtest) {
        this.user = user;
        this.dev = dev;
        this.admin = admin;
        this.playtest = playtest;
    }

    public String name() { return user.getUsername(); }

    public long id() { return user.getId(); }

    /**
     * The account's ladder entry in that format, fresh at the starting rating on first use. Locked,
     * as the match connection's threads read it too (an online arena's bots are picked by rating).
     */
    public synchronized ArenaProfile arena(ArenaFormat format) {
        return arena.computeIfAbsent(format, f -> new ArenaProfile(name(), f, false));
    }
}
