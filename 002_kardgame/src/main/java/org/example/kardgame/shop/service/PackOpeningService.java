package org.example.kardgame.shop.service;

import org.example.kardgame.api.RemoteApi;
import org.example.kardgame.shop.model.CardInventory;
import org.example.kardgame.shop.model.CardPack;
import org.example.kardgame.shop.model.PackOpenResult;
import org.example.kardgame.shop.model.PlayerWallet;

/** Opens a pack, paying from the wallet into the inventory. */
@RemoteApi
public interface PackOpeningService {

    /**
     * newKeys in the result lists cards the inventory lacked before this pack.
     */
    PackOpenResult open(CardPack pack, PlayerWallet wallet, CardInventory inventory);
}
