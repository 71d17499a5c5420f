/*
 * Declares the remote contract for equipping items on the hero (keyed HERO) or on cards by name,
 * and for reading ownership, current wear and hero stat grants. applyTo is its only implemented
 * method: it takes one wornByAll snapshot and pushes each creature card's equipment effects onto
 * that card.
 */
package org.example.kardgame.campaign.service;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.example.kardgame.api.RemoteApi;
import org.example.kardgame.campaign.model.EquipSlot;
import org.example.kardgame.campaign.model.Equipment;
import org.example.kardgame.gameplay.model.ascension.Grant;
import org.example.kardgame.gameplay.model.card.Card;
import org.example.kardgame.gameplay.model.card.CreatureCard;

/**
 * 装备穿戴服务契约。
 */
@RemoteApi
public interface EquipmentService {

    /** 主角穿戴者主键 */
    String HERO = "Hero";

    /** 拥有的装备 */
    List<Equipment> owned();
    /** 某人当前穿戴（槽 → 装备） */
    Map<EquipSlot, Equipment> worn(String wearer);
    /** 该装备当前穿戴者 */
    List<String> wearersOf(Equipment equipment);
    /** 给某人穿上装备 */
    void equip(String wearer, Equipment equipment);
    void unequip(String wearer, EquipSlot slot);
    /** 穿戴带来的主角数值效果 */
    List<Grant> heroGrants();
    /** 全队穿戴快照（卡名 → 槽 → 装备） */
    Map<String, Map<EquipSlot, Equipment>> wornByAll();

    /**
     * 把全队穿戴效果装到 {@code cards} 中的生物卡上（按卡名取其穿戴）；返回同一列表。
     */
    default <T extends Card> List<T> applyTo(List<T> cards) {
        // Fetched once, so every card in the list is dressed from the same snapshot.
        Map<String, Map<EquipSlot, Equipment>> all = wornByAll();
        for (T c : cards) {
            if (c instanceof CreatureCard cc) {
                Collection<Equipment> worn = all
                        .getOrDefault(cc.getName(), Map.of()).values();
                // Every creature card gets equip called, with an empty item collection when its
                // name has no entry; other card kinds are left untouched.
                cc.equip(Equipment.grantsFor(cc.getName(), worn), Equipment.linesFor(cc.getName(), worn));
            }
        }
        // The same list is returned with its cards changed in place.
        return cards;
    }
}
