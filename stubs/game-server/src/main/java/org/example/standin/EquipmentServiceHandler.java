package org.example.standin;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.example.kardgame.campaign.model.EquipSlot;
import org.example.kardgame.campaign.model.Equipment;
import org.example.kardgame.campaign.service.CampaignProgress;
import org.example.kardgame.campaign.service.EquipmentService;
import org.example.kardgame.gameplay.model.ascension.Grant;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the game server: {@link EquipmentService}, over the gear the calling account owns
 * and who wears it, kept in its {@link CampaignProgress} with 002's wear rules and the grants of
 * {@link Equipment}.
 */
@Component
public class EquipmentServiceHandler {

    public List<Equipment> owned() {
        CampaignProgress progress = Caller.get().campaign;
        return Arrays.stream(Equipment.values()).filter(e -> progress.gearOwned(e) > 0).toList();
    }

    public Map<EquipSlot, Equipment> worn(String wearer) {
        return Caller.get().campaign.worn(wearer);
    }

    public List<String> wearersOf(Equipment equipment) {
        return Caller.get().campaign.wearersOf(equipment);
    }

    public void equip(String wearer, Equipment equipment) {
        Caller.get().campaign.wear(wearer, equipment);
    }

    public void unequip(String wearer, EquipSlot slot) {
        Caller.get().campaign.takeOff(wearer, slot);
    }

    /** What the hero's gear and completed sets grant. */
    public List<Grant> heroGrants() {
        return Equipment.grantsFor(EquipmentService.HERO,
                Caller.get().campaign.worn(EquipmentService.HERO).values());
    }

    /** Everyone wearing anything, with what they wear. */
    public Map<String, Map<EquipSlot, Equipment>> wornByAll() {
        CampaignProgress progress = Caller.get().campaign;
        Map<String, Map<EquipSlot, Equipment>> all = new TreeMap<>();
        for (Equipment e : Equipment.values())
            for (String wearer : progress.wearersOf(e)) all.put(wearer, progress.worn(wearer));
        return all;
    }
}
