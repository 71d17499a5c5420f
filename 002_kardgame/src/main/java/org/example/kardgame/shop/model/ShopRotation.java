package org.example.kardgame.shop.model;

import java.time.LocalDate;
import java.util.List;

/** One UTC day's shop rotation: the day and its card offers. */
public record ShopRotation(LocalDate day, List<CardOffer> offers) {
}
