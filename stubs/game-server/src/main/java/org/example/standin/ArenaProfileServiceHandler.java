package org.example.standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.example.kardgame.arena.model.ArenaAvatar;
import org.example.kardgame.arena.model.ArenaFormat;
import org.example.kardgame.arena.model.ArenaProfile;
import org.example.kardgame.arena.service.ArenaOpponentSeed;
import org.example.kardgame.arena.service.ArenaProfileService;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the game server: {@link ArenaProfileService} — each account's portrait and its
 * {@link ArenaProfile} a format, on ladders beside 002's seeded opponents
 * ({@link ArenaOpponentSeed}).
 */
@Component
public class ArenaProfileServiceHandler {
    private final Accounts accounts;
    private final ArenaOpponentSeed seed;

    public ArenaProfileServiceHandler(Accounts accounts, ArenaOpponentSeed seed) {
        this.accounts = accounts;
        this.seed = seed;
    }

    public ArenaProfile profileFor(String username, ArenaFormat format) {
        return Caller.get().arena(format);
    }

    /** The portrait kept on the player's account; the plain one for a name with none. */
    public ArenaAvatar avatarOf(String username) {
        Account a = accounts.byName(username);
        return a == null || a.user.getAvatar() == null ? ArenaAvatar.DEFAULT : ArenaAvatar.valueOf(a.user.getAvatar());
    }

    /** Kept on the account and worn on every one of its ladder entries. */
    public void setAvatar(String username, ArenaAvatar avatar) {
        Account a = Caller.get();
        a.user.setAvatar(avatar.name());
        for (ArenaFormat f : ArenaFormat.values()) a.arena(f).setAvatar(avatar);
    }

    /** The format's seeded opponents and every account, highest rating first, then by name. */
    public List<ArenaProfile> leaderboard(ArenaFormat format) {
        List<ArenaProfile> board = new ArrayList<>(seed.pool(format));
        for (Account a : accounts.all()) board.add(a.arena(format));
        board.sort(Comparator.comparingInt(ArenaProfile::getRating).reversed().thenComparing(ArenaProfile::getUsername));
        return board;
    }

    /** 1 for the top of the ladder; 0 for a profile not on it. */
    public int rankOf(ArenaProfile profile) {
        List<ArenaProfile> board = leaderboard(profile.getFormat());
        for (int i = 0; i < board.size(); i++)
            if (board.get(i).getUsername().equals(profile.getUsername()) && board.get(i).isBot() == profile.isBot())
                return i + 1;
        return 0;
    }
}
