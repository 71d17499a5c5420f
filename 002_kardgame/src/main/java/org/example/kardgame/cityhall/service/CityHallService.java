/*
 * Remote contract for the City Hall, keyed by the @Me username; levy and upgrade charge the passed
 * PlayerWallet and answer with a String.
 */
package org.example.kardgame.cityhall.service;

import org.example.kardgame.api.Me;
import org.example.kardgame.api.RemoteApi;
import org.example.kardgame.cityhall.model.CityHallState;
import org.example.kardgame.shop.model.PlayerWallet;

/**
 * The City Hall: a level ladder to climb and a limited number of levies per day.
 */
@RemoteApi
public interface CityHallService {

    CityHallState state(@Me String ownerUsername);

    int level(@Me String ownerUsername);

    /** Levies already drawn today. */
    int leviesToday(@Me String ownerUsername);

    /** Cost of the next levy. */
    int nextLevyCost(@Me String ownerUsername);

    /** Take a levy, paying from {@code you}. */
    String levy(@Me String ownerUsername,
                PlayerWallet you);

    /** Pay for the next level and climb. */
    String upgrade(@Me String ownerUsername,
                   PlayerWallet you);
}
