package org.example.kardgame.staticmap.model;

/**
 * The key cities of the choice-map art, in picture pixels. The outlines are in the art's own frame, so they line up
 * with the background; each closed ring is what you can press, and the label sits where the city's name is drawn.
 * Edit the numbers here if the art ever changes. Pure data - no Spring, no images.
 */
public enum StaticMapLocation {
    /** The left tower. */
    ASCENSION_TOWER("Ascension Tower", 335, 330,
            330, 25, 350, 120, 372, 300, 380, 395, 430, 410, 430, 500, 330, 540, 270, 470, 285, 395, 295, 300, 312, 120),
    /** The palace. */
    THRONE_PALACE("City Hall", 980, 330,
            755, 240, 830, 185, 900, 110, 930, 40, 965, 30, 1010, 60, 1050, 130, 1110, 200,
            1185, 220, 1205, 300, 1205, 390, 1100, 395, 755, 395),
    /** The centre arena. */
    ARENA("Arena", 750, 600,
            530, 560, 600, 505, 760, 480, 910, 495, 965, 540, 970, 650, 930, 715, 800, 740,
            640, 735, 545, 690),
    GUILD_HALL("Guild Hall", 300, 700,
            0, 620, 245, 572, 390, 630, 600, 690, 630, 710, 560, 820, 450, 900, 310, 985,
            250, 960, 80, 880, 0, 850),
    ALCHEMY_LAB("Alchemy Lab", 900, 880,
            705, 950, 760, 900, 830, 830, 915, 795, 990, 840, 1050, 880, 1100, 960, 1100, 1116, 705, 1116),
    BLACKSMITH("Blacksmith", 1590, 870,
            1330, 880, 1450, 840, 1510, 760, 1600, 705, 1690, 720, 1700, 820, 1830, 800,
            1860, 850, 1800, 1000, 1700, 1116, 1400, 1116, 1330, 1050),
    /** The right dock. */
    SEAPORT("Auction House", 1340, 560,
            1100, 500, 1300, 495, 1490, 505, 1560, 555, 1660, 540, 1660, 610, 1500, 690, 1380, 700,
            1210, 640, 1100, 600),
    /** The king's statue. */
    KINGS_STATUE("Ranking Board", 1520, 330,
            1500, 135, 1560, 130, 1600, 190, 1600, 300, 1580, 420, 1630, 490, 1420, 500, 1440, 420, 1440, 300, 1450, 190),
    /** The middle wall walk. */
    BATTLEMENTS("Battlements", 1165, 650,
            1088, 660, 1205, 665, 1235, 700, 1240, 835, 1090, 835),
    /** The brick tower. */
    ZIGGURAT("Challenge Hall", 1835, 470,
            1835, 90, 1870, 90, 1870, 330, 1940, 400, 1975, 490, 1900, 530, 1700, 520, 1680, 470, 1760, 400, 1830, 330);

    /** The picture's intrinsic size. */
    public static final double ART_W = 2000, ART_H = 1116;

    private final String displayName;
    private final double labelX, labelY;
    private final double[] xs, ys;

    /**
     * The outline is flat x,y pairs, so 7 numbers give 3 corners and the odd one is dropped. The
     * last corner joins back to the first, so the ring needs no repeated start point.
     */
    StaticMapLocation(String displayName, double labelX, double labelY, double... outline) {
        this.displayName = displayName;
        this.labelX = labelX;
        this.labelY = labelY;
        this.xs = new double[outline.length / 2];
        this.ys = new double[outline.length / 2];
        for (int i = 0; i < xs.length; i++) {
            xs[i] = outline[i * 2];
            ys[i] = outline[i * 2 + 1];
        }
    }

    public String displayName() { return displayName; }
    public double labelX() { return labelX; }
    public double labelY() { return labelY; }
    /**
     * These return copies, so a caller cannot reshape the single shared enum constant.
     */
    public double[] outlineX() { return xs.clone(); }
    public double[] outlineY() { return ys.clone(); }

    /** Ray-casting point-in-polygon test against the outline. */
    public boolean contains(double x, double y) {
        // An empty outline never enters the loop and contains nothing.
        boolean inside = false;
        // j starts on the last corner so that the closing edge, from last back to first, is tested
        // too. The y-straddle test runs first, so the division only happens when ys[j] and ys[i]
        // differ and never divides by zero.
        for (int i = 0, j = xs.length - 1; i < xs.length; j = i++)
            if ((ys[i] > y) != (ys[j] > y)
                    && x < (xs[j] - xs[i]) * (y - ys[i]) / (ys[j] - ys[i]) + xs[i])
                inside = !inside;
        return inside;
    }
}
