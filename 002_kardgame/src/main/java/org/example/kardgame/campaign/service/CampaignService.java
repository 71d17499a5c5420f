/*
 * Declares the remote contract for campaign play: map rails and sigils, drop previews, starting,
 * settling and aborting fights, sweeps, skill-test rewards, and previewing or claiming chests.
 * Reward amounts travel as maps keyed by GOLD, GEMS, or CARD: followed by a card name, and
 * describe turns one key and amount into display text. Methods that grant rewards take the
 * PlayerWallet and CardInventory to credit, while stored state is read through progress(), the
 * CampaignProgress aggregate. Result packs a settled fight: outcome, stars, first clear, newly
 * earned trophies, loot, refund count and an experience description.
 */
package org.example.kardgame.campaign.service;

import java.util.List;
import java.util.Map;

import org.example.kardgame.api.RemoteApi;
import org.example.kardgame.campaign.model.Campaign;
import org.example.kardgame.campaign.model.CampaignNode;
import org.example.kardgame.shop.model.CardInventory;
import org.example.kardgame.shop.model.PlayerWallet;

/**
 * 章节服务契约：地图、奖励与进度。进度读侧走 {@link #progress()}。
 */
@RemoteApi
public interface CampaignService {

    /** 奖励键：金币、钻石；卡牌以 {@code CARD:名} 表示 */
    String GOLD = "GOLD", GEMS = "GEMS", CARD = "CARD:";
    int TROPHY_GEMS = 10;

    /** @return 进度聚合（体力/背包/星阶/额外成就/宝箱/精英计次/装备） */
    CampaignProgress progress();

    /** 某章某路线的节点列表 */
    List<CampaignNode> rail(Campaign campaign, Campaign.Route route);
    /** 章内的印记卡名 */
    List<String> sigilCards(Campaign campaign);
    /** 节点的印记名 */
    String sigilOf(CampaignNode node);
    /** n 的预览掉落键（GOLD/GEMS/CARD:名） */
    List<String> dropPreview(CampaignNode n);
    /** 开始一场战斗 */
    int startFight(CampaignNode n);
    /** 结算一场战斗 */
    Result settle(CampaignNode n, boolean won, int rounds, double lifeFraction,
                  PlayerWallet wallet, CardInventory inventory);
    /** 中止战斗 */
    void abortFight(CampaignNode n);

    void devRefillStamina();

    /** 开始技能测试 */
    void startSkillTest();
    /** 技能测试奖励：key → 数量 */
    Map<String, Integer> skillTestLoot(PlayerWallet wallet, CardInventory inventory);

    /** 扫荡节点；返回 key → 数量 */
    Map<String, Integer> sweep(CampaignNode n, PlayerWallet wallet, CardInventory inventory);

    /** 宝箱内容预览：key → 数量 */
    Map<String, Integer> chestContents(org.example.kardgame.campaign.model.Campaign c,
                                       org.example.kardgame.campaign.model.Campaign.Route r, int stars);
    /** 领章节宝箱，内容落钱包/卡库 */
    Map<String, Integer> claimChest(org.example.kardgame.campaign.model.Campaign c,
                                    org.example.kardgame.campaign.model.Campaign.Route r, int stars,
                                    PlayerWallet wallet, CardInventory inventory);

    /** 一条奖励的人读字符串 */
    String describe(String key, int amount);

    /**
     * 战报：{@code loot} = 入袋内容 key → 数量；{@code refunded} = 退还数；{@code exp} = 经验描述。
     */
    record Result(boolean won, int stars, boolean firstClear,
                  List<CampaignNode.Trophy> newTrophies,
                  Map<String, Integer> loot, int refunded, String exp) { }
}
