/*
 * Lists the wallet currencies, each with a display name, symbol and colour.
 */
package org.example.kardgame.shop.model;

public enum Currency {
    GOLD("Gold", "●", "#f0c060"),
    GEMS("Gems", "◆", "#7fd6c6"),
    RUBY("Rubies", "♦", "#e0445a"),
    CRYSTAL("Crystals", "✦", "#9ad7ff"),
    HONOR("Honor Medals", "✪", "#d9b36a");

    private final String displayName;
    private final String symbol;
    private final String hexColor;

    Currency(String displayName, String symbol, String hexColor) {
        this.displayName = displayName;
        this.symbol = symbol;
        this.hexColor = hexColor;
    }

    public String displayName() { return displayName; }
    public String symbol() { return symbol; }
    public String hexColor() { return hexColor; }

    /** Gems and rubies are the premium currencies. */
    public boolean premium() {
        // Only these two are premium; PlayerWallet lets rubies pay gems prices.
        return this == GEMS || this == RUBY;
    }

    /**
     * GOLD.format(300) gives "● 300 Gold".
     */
    public String format(int amount) {
        return symbol + " " + amount + " " + displayName;
    }
}
