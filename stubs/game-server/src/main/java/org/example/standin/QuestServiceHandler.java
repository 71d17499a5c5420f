package org.example.standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.example.kardgame.quest.model.Quest;
import org.example.kardgame.quest.model.QuestClaim;
import org.example.kardgame.quest.model.TutorialMark;
import org.example.kardgame.quest.service.QuestService;
import org.example.kardgame.shop.model.Currency;
import org.example.kardgame.shop.model.PlayerWallet;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the game server: {@link QuestService} for the calling account — 002's {@link Quest}
 * goals counted over the account's facts and tutorial marks, each handed out once as a
 * {@link QuestClaim}.
 */
@Component
public class QuestServiceHandler {
    /** The quests each account has claimed. */
    private final Map<Long, List<QuestClaim>> claims = new HashMap<>();

    public List<QuestService.Entry> log(String username) {
        Quest.Facts facts = facts(Caller.get());
        return Arrays.stream(Quest.values())
                .map(q -> new QuestService.Entry(q, q.have(facts), facts.claimed().contains(q.name())))
                .toList();
    }

    /** Pays the quest's gold, experience, materials and gear. */
    public String claim(String username, Quest quest, PlayerWallet wallet) {
        Account a = Caller.get();
        Quest.Facts facts = facts(a);
        if (facts.claimed().contains(quest.name()))
            throw new IllegalStateException(quest.title + " is already claimed.");
        if (!quest.done(facts)) throw new IllegalStateException("Not done yet: " + quest.objective + ".");
        claims.computeIfAbsent(a.id(), id -> new ArrayList<>()).add(Ids.assign(new QuestClaim(a.id(), quest.name())));
        wallet.credit(Currency.GOLD, quest.gold);
        quest.items.forEach(a.campaign.bag()::add);
        if (quest.gear != null) a.campaign.addGear(quest.gear, 1);
        String exp = AccountServiceHandler.gainExp(a, quest.exp);
        return quest.title + ": +" + quest.gold + " gold" + (exp.isEmpty() ? "" : ", " + exp) + ".";
    }

    /** Records a place visited; the marks that calls raise are not visits. */
    public void visit(String username, TutorialMark mark) {
        if (!mark.visit) throw new IllegalArgumentException(mark + " is raised by playing, not by a visit.");
        Caller.get().marks.add(mark);
    }

    public boolean tourDone(String username) {
        return Caller.get().marks.contains(TutorialMark.TOUR);
    }

    private Quest.Facts facts(Account a) {
        Set<String> claimed = claims.getOrDefault(a.id(), List.of()).stream()
                .map(QuestClaim::getQuestId).collect(Collectors.toSet());
        return new Quest.Facts(a.user, a.campaign, a.marks, claimed);
    }
}
