/*
 * Holds a player's campaign state in memory (stamina, material bag, per-node stars, trophies,
 * claimed chests, daily elite counts, card ascension, owned gear and who wears it) and answers
 * unlock and bookkeeping queries against it. Star and elite state is keyed by node id, and the
 * unlock checks rebuild keys as campaign/route/slot, so the two formats must stay in step.
 * toProperties flattens everything under prefixed keys, and load clears all state before
 * rebuilding it from those keys. Elite counts are reset lazily by rollDay whenever they are read
 * or written.
 */
package org.example.kardgame.campaign.service;

import java.time.Instant;
import java.time.LocalDate;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import org.example.kardgame.campaign.model.Campaign;
import org.example.kardgame.campaign.model.CampaignNode;
import org.example.kardgame.campaign.model.EquipSlot;
import org.example.kardgame.campaign.model.Equipment;
import org.example.kardgame.campaign.model.MapShape;
import org.example.kardgame.campaign.model.Material;
import org.example.kardgame.campaign.model.MaterialBag;
import org.example.kardgame.campaign.model.Stamina;
import org.springframework.stereotype.Component;

/**
 * 章节进度聚合：体力、材料背包、星阶、额外成就、宝箱、精英日计次、全卡升阶、装备。纯内存，
 * 经 {@link #toProperties()} / {@link #load(Properties)} 存取。
 *
 * <p>星阶：过关得≥1 星；剧情关 3 星是其后精英关的解锁门槛。</p>
 */
@Component
public class CampaignProgress {

    /** 每节点每天可打这么多次精英战 */
    public static final int ELITE_RUNS_PER_DAY = 5;
    /** 宝箱档位对应的累计星数阈值 */
    public static final int[] CHEST_STARS = {7, 14, 21};

    /**
     * Saved only as savedValue and savedSince; load restores both together after its key loop.
     */
    private final Stamina stamina = new Stamina();
    private final MaterialBag bag = new MaterialBag();
    /** 节点 id → 已达星阶（0 表示未通关） */
    private final Map<String, Integer> stars = new HashMap<>();
    /** 已达成的「额外成就」键（{@code 节点id#成就名}）；一次记录永久有效 */
    private final Set<String> trophies = new HashSet<>();
    /** 已领取的章节宝箱键（{@code 区域/路线#档位}） */
    private final Set<String> chests = new HashSet<>();
    /** 精英关当日已打次数；跨日清零（rollDay） */
    private final Map<String, Integer> eliteRuns = new HashMap<>();
    /**
     * Calendar day the eliteRuns counts belong to; it is saved as elite.day, so a count from an
     * earlier day is discarded on the next rollDay.
     */
    private LocalDate eliteDay = LocalDate.now();
    /** 卡牌升阶进度：卡名 → 已升到几阶（0/缺省 = 基础） */
    private final Map<String, Integer> ascension = new HashMap<>();
    /** 升阶迁移哨兵：旧档缺省 false，迁移完成后置 true */
    private boolean ascensionMigrated;
    /** 拥有的装备 → 件数 */
    private final Map<Equipment, Integer> gear = new EnumMap<>(Equipment.class);
    /** 穿戴表：穿戴者（卡名 / "Hero"）→ 槽位 → 装备；只描述现状，件数约束在 {@link #wear} 里校验 */
    private final Map<String, Map<EquipSlot, Equipment>> worn = new TreeMap<>();

    /** 进度 → Properties（key 前缀分命名空间） */
    public Properties toProperties() {
        Properties p = new Properties();
        p.setProperty("stamina.value", String.valueOf(stamina.savedValue()));
        p.setProperty("stamina.since", String.valueOf(stamina.savedSince().toEpochMilli()));
        // Each prefix written here has a matching branch in load, so a new field needs both a
        // writer here and a reader there.
        bag.all().forEach((k, n) -> p.setProperty("bag." + k, String.valueOf(n)));
        stars.forEach((k, n) -> p.setProperty("star." + k, String.valueOf(n)));
        trophies.forEach(k -> p.setProperty("trophy." + k, "1"));
        chests.forEach(k -> p.setProperty("chest." + k, "1"));
        p.setProperty("elite.day", eliteDay.toString());
        eliteRuns.forEach((k, n) -> p.setProperty("elite." + k, String.valueOf(n)));
        ascension.forEach((k, n) -> p.setProperty("asc." + k, String.valueOf(n)));
        // Only a true flag is written; load treats the key's presence as true whatever its value.
        if (ascensionMigrated) p.setProperty("ascension.migrated", "1");
        gear.forEach((e, n) -> p.setProperty("gear." + e.name(), String.valueOf(n)));
        // Written as worn.<slot>.<wearer> with the slot first, so load can split at the first dot
        // after the prefix and wearer names may keep their own dots.
        worn.forEach((who, slots) -> slots.forEach((s, e) ->
                p.setProperty("worn." + s.name() + "." + who, e.name())));
        return p;
    }

    /** Properties → 进度（坏 key/脏字段跳过，保证旧档/损坏档可启动） */
    public void load(Properties p) {
        // Everything is reset before parsing, so keys missing from the save fall back to defaults:
        // empty maps, today's elite day and stamina at Stamina.CAP from now.
        stars.clear();
        trophies.clear();
        chests.clear();
        eliteRuns.clear();
        ascension.clear();
        ascensionMigrated = false;
        gear.clear();
        worn.clear();
        bag.clear();
        eliteDay = LocalDate.now();
        stamina.restore(Stamina.CAP, Instant.now());
        // A null source leaves just those defaults.
        if (p == null) return;
        for (String key : p.stringPropertyNames()) {
            String v = p.getProperty(key);
            // Each key is parsed on its own, and any RuntimeException (bad number, unknown enum
            // name, bad date) drops only that entry, so a damaged save still loads.
            try {
                // Branch order matters: the exact elite.day test sits before the elite. prefix
                // test, otherwise the date would be parsed as a run count and dropped.
                if (key.startsWith("bag.")) bag.add(Material.current(key.substring(4)), Integer.parseInt(v));
                else if (key.startsWith("star.")) stars.put(key.substring(5), Integer.parseInt(v));
                else if (key.startsWith("trophy.")) trophies.add(key.substring("trophy.".length()));
                else if (key.startsWith("chest.")) chests.add(key.substring("chest.".length()));
                else if (key.equals("elite.day")) eliteDay = LocalDate.parse(v);
                else if (key.startsWith("elite.")) eliteRuns.put(key.substring("elite.".length()), Integer.parseInt(v));
                else if (key.startsWith("asc.")) ascension.put(key.substring("asc.".length()), Integer.parseInt(v));
                else if (key.equals("ascension.migrated")) ascensionMigrated = true;
                else if (key.startsWith("gear.")) gear.put(Equipment.valueOf(key.substring("gear.".length())), Integer.parseInt(v));
                else if (key.startsWith("worn.")) {   // worn.槽位.穿戴者
                    // For worn.S.Hero the dot found at index 6 ends the slot name, giving slot S
                    // and wearer Hero.
                    int dot = key.indexOf('.', 5);
                    worn.computeIfAbsent(key.substring(dot + 1), w -> new EnumMap<>(EquipSlot.class))
                            .put(EquipSlot.valueOf(key.substring(5, dot)), Equipment.valueOf(v));
                }
            } catch (RuntimeException ignored) { }
        }
        // Stamina is restored after the loop because it needs both keys at once; a missing since
        // defaults to epoch 0, and a bad number keeps the full-stamina default.
        if (p.containsKey("stamina.value")) {
            try {
                stamina.restore(Integer.parseInt(p.getProperty("stamina.value")),
                        Instant.ofEpochMilli(Long.parseLong(p.getProperty("stamina.since", "0"))));
            } catch (NumberFormatException ignored) { }
        }
    }

    public Stamina stamina() { return stamina; }
    public MaterialBag bag() { return bag; }

    /** 卡牌升阶：当前阶数（0 = 基础） */
    public int ascension(String cardKey) { return ascension.getOrDefault(cardKey, 0); }

    /** 已升阶至少一次的卡数 */
    public int ascendedCards() { return (int) ascension.values().stream().filter(v -> v > 0).count(); }

    /** 设置升阶阶数；传 0 等于清除 */
    public void setAscension(String cardKey, int plus) {
        // Zero or negative removes the entry, so the map holds only positive levels and neither
        // ascendedCards nor the save sees zeros.
        if (plus <= 0) ascension.remove(cardKey);
        else ascension.put(cardKey, plus);
    }

    /** 升阶迁移是否已做过 */
    public boolean ascensionMigrated() { return ascensionMigrated; }

    /**
     * Only ever sets true; load is what resets it to false.
     */
    public void markAscensionMigrated() { this.ascensionMigrated = true; }

    public int gearOwned(Equipment e) { return gear.getOrDefault(e, 0); }

    /**
     * Non-positive amounts are ignored, so owned counts only grow through this method.
     */
    public void addGear(Equipment e, int n) { if (n > 0) gear.merge(e, n, Integer::sum); }

    /** 某人（卡名 / {@link EquipmentService#HERO}）当前穿戴（槽 → 装备） */
    public Map<EquipSlot, Equipment> worn(String wearer) {
        // Read-only view of the live slot map; a wearer with nothing equipped gets an empty map.
        return Collections.unmodifiableMap(worn.getOrDefault(wearer, Map.of()));
    }

    /** 谁穿着这件 */
    public List<String> wearersOf(Equipment e) {
        // Checks only the item's own slot, so each wearer appears at most once; the list follows
        // the TreeMap's name order.
        return worn.entrySet().stream()
                .filter(w -> w.getValue().get(e.slot()) == e)
                .map(Map.Entry::getKey).toList();
    }

    /**
     * 穿上：装备若已被别人穿满（件数用尽），先从第一位穿戴者身上脱下再给新人。
     */
    public void wear(String wearer, Equipment e) {
        // Owning zero copies is an error rather than a silent no-op.
        if (gearOwned(e) <= 0) throw new IllegalStateException("You don't own " + e.displayName() + ".");
        // Returning here keeps the wearer from counting itself among the current wearers and
        // possibly undressing someone else.
        if (e == worn(wearer).get(e.slot())) return;
        List<String> others = wearersOf(e);
        // With 1 copy worn by A, wear("B", e) finds others = [A], 1 >= 1, so A loses it; with
        // several wearers the alphabetically first name is stripped.
        if (others.size() >= gearOwned(e)) takeOff(others.get(0), e.slot());
        // put replaces whatever the wearer had in that slot; the replaced item simply becomes
        // free.
        worn.computeIfAbsent(wearer, w -> new EnumMap<>(EquipSlot.class)).put(e.slot(), e);
    }

    /**
     * Removing a wearer once their last slot empties keeps worn free of empty maps, so saves and
     * wearersOf see only real wearers.
     */
    public void takeOff(String wearer, EquipSlot slot) {
        Map<EquipSlot, Equipment> slots = worn.get(wearer);
        if (slots == null) return;
        slots.remove(slot);
        if (slots.isEmpty()) worn.remove(wearer);
    }

    /**
     * Unplayed nodes read as 0 stars, which cleared and the unlock checks treat as not cleared.
     */
    public int stars(CampaignNode n) { return stars.getOrDefault(n.id(), 0); }

    /** 任何星阶 ≥1 即算通关 */
    public boolean cleared(CampaignNode n) { return stars(n) > 0; }

    /** 记录星阶（只升不降） */
    public void recordStars(CampaignNode n, int s) { stars.merge(n.id(), s, Math::max); }

    /** 某路线 7 个剧情关（槽位 0、3、6…）的累计星数 */
    public int routeStars(Campaign c, Campaign.Route r) {
        // Story stage k sits at slot k*3; unplayed stages add 0, and routeOpen compares this sum
        // with 21.
        int sum = 0;
        for (int k = 0; k < MapShape.STORIES; k++)
            sum += stars.getOrDefault(c.name() + "/" + r.name() + "/" + k * 3, 0);
        return sum;
    }

    /** 某章是否已解锁：MALKUTH 永远开放；其余章需通关 MALKUTH 光之路线第 7 个剧情关 */
    public boolean campaignOpen(Campaign c) {
        // Every campaign other than MALKUTH opens once MALKUTH's LIGHT story stage 6 (slot 18) has
        // at least one star.
        return c == Campaign.MALKUTH || storyCleared(Campaign.MALKUTH, Campaign.Route.LIGHT, 6);
    }

    /** 非光之路线是否已解锁：光之路线累计 ≥21 星 */
    public boolean routeOpen(Campaign c, Campaign.Route r) {
        // LIGHT is always open; other routes of the same campaign wait for the LIGHT route's
        // story-star sum to reach 21.
        return r == Campaign.Route.LIGHT || routeStars(c, Campaign.Route.LIGHT) >= 21;
    }

    /**
     * 解锁判定：所属章+路线已开；剧情关需上一剧情关已通（首关无前置）；普通关需上一关
     * （跳过精英）已通；精英关需上一槽位已通，且本段剧情关达 3 星。
     */
    public boolean nodeOpen(CampaignNode n) {
        // Campaign and route gates come first, so no node on a closed route opens, whatever its
        // predecessors hold.
        if (!campaignOpen(n.campaign()) || !routeOpen(n.campaign(), n.route())) return false;
        return switch (n.kind()) {
            case STORY -> n.stage() == 0 || storyCleared(n.campaign(), n.route(), n.stage() - 1);
            // Farm nodes look past elite slots, so an uncleared elite never blocks the next farm
            // node.
            case FARM -> clearedAt(n, previous(n.index(), true));
            // Elite nodes need the directly preceding slot cleared plus 3 stars on the story of
            // their own stage, looked up through storyId.
            case ELITE -> clearedAt(n, previous(n.index(), false))
                    && stars.getOrDefault(storyId(n.campaign(), n.route(), n.stage()), 0) >= 3;
        };
    }

    /** 线性前一槽位索引；skipElites 时越过精英槽位 */
    private static int previous(int index, boolean skipElites) {
        // If slot 4 is elite, previous(5, true) steps over it and returns 3, while previous(5,
        // false) returns 4.
        int i = index - 1;
        while (skipElites && CampaignNode.kindAt(i) == CampaignNode.Kind.ELITE) i--;
        return i;
    }

    /** 同章同路线槽位 index 处是否已通关 */
    private boolean clearedAt(CampaignNode n, int index) {
        return stars.getOrDefault(n.campaign().name() + "/" + n.route().name() + "/" + index, 0) > 0;
    }

    /** n 的体力花费 */
    public int costOf(CampaignNode n) { return n.staminaCost(); }

    /** 某剧情关是否已过关（stage → 槽位索引 stage*3） */
    public boolean storyCleared(Campaign c, Campaign.Route r, int stage) {
        return stars.getOrDefault(storyId(c, r, stage), 0) > 0;
    }

    private static String storyId(Campaign c, Campaign.Route r, int stage) {
        // Stage 2 maps to slot 6, the same key saved as star.<campaign>/<route>/6.
        return c.name() + "/" + r.name() + "/" + stage * 3;
    }

    /** 是否已达成该「额外成就」 */
    public boolean trophy(CampaignNode n, CampaignNode.Trophy t) {
        // Keys join the node id and the trophy's string form with #, the same form earnTrophy adds
        // and toProperties saves under trophy.
        return trophies.contains(n.id() + "#" + t);
    }

    /** 记录一个「额外成就」；返回是否为首次达成 */
    public boolean earnTrophy(CampaignNode n, CampaignNode.Trophy t) {
        // Set.add returns false for a repeat, which gives the first-time result.
        return trophies.add(n.id() + "#" + t);
    }

    /** 该节点已达成几个「额外成就」 */
    public int trophiesEarned(CampaignNode n) {
        // Counts only trophies the node currently lists; stored keys for other trophies are
        // ignored.
        return (int) n.trophies().stream().filter(t -> trophy(n, t)).count();
    }

    /** 某路线 {@code at} 档宝箱是否已领 */
    public boolean chestClaimed(Campaign c, Campaign.Route r, int at) {
        // Key uses the route's string form plus the tier, matching claimChest.
        return chests.contains(c.name() + "/" + r + "#" + at);
    }

    public void claimChest(Campaign c, Campaign.Route r, int at) {
        // Claiming twice leaves a single key in the set.
        chests.add(c.name() + "/" + r + "#" + at);
    }

    /** 精英关今日剩余次数（含日期回转清零） */
    public int eliteRunsLeft(CampaignNode n) {
        // rollDay runs first so a count from a previous day is cleared before subtracting; 2 runs
        // today leaves 3.
        rollDay();
        return ELITE_RUNS_PER_DAY - eliteRuns.getOrDefault(n.id(), 0);
    }

    /** 记一次精英战 */
    public void countEliteRun(CampaignNode n) {
        rollDay();
        // merge starts an unseen node at 1 and increments it otherwise.
        eliteRuns.merge(n.id(), 1, Integer::sum);
    }

    /** 跨日清零精英次数（"每天"按日历日，非 24 小时窗） */
    private void rollDay() {
        // Compares dates in the default time zone, so counts reset at local midnight, not 24 hours
        // after the first run.
        if (!LocalDate.now().equals(eliteDay)) {
            eliteDay = LocalDate.now();
            eliteRuns.clear();
        }
    }
}
