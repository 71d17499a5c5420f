/*
 * Holds one editable set of positions per skin: a plaque point and an outline polygon for every
 * town location, plus optional icon spots stored as screen fractions. forSkin creates the set
 * lazily through load, which seeds each location from its built-in label point and outline and
 * then overlays whatever one properties file supplies. Edits round their values and raise the
 * dirty flag. toText writes exactly the key format that apply parses, so a saved file loads back
 * unchanged. save clears the flag, and revert swaps the cached instance for a freshly loaded one.
 */
package org.example.kardgame.staticmap.model;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.example.kardgame.dev.GameHome;
import org.example.kardgame.net.Assets;
import org.example.kardgame.ui.UiSkin;

/**
 * Where the town's plaques and outlines sit, and where the guild and shop
 * icons sit, per skin.
 * <p>
 * Town coordinates are in pixels of the painting; guild/shop spots are
 * fractions of the screen. A skin's file is read from the project's
 * resources when running from the project, otherwise from the game home,
 * otherwise from the bundled resource.
 */
public final class ScenePlacements {

    private static final String RESOURCE_DIR = "static-map/placements/";

    /**
     * If the working directory holds a kard-client folder, resources are taken from
     * kard-client/src/main/resources, otherwise from src/main/resources under the working
     * directory; this is decided once, when the class loads.
     */
    private static final Path PROJECT_DIR = Files.isDirectory(Path.of(System.getProperty("user.dir"), "kard-client"))
            ? Path.of(System.getProperty("user.dir"), "kard-client", "src", "main", "resources")
            : Path.of(System.getProperty("user.dir"), "src", "main", "resources");

    private static final Path HOME_DIR = GameHome.resolve("placements");

    /**
     * One shared instance per skin: every caller of current or forSkin edits the same object until
     * revert replaces it.
     */
    private static final Map<UiSkin, ScenePlacements> BY_SKIN =
            new EnumMap<>(UiSkin.class);

    /** The current skin's placements. */
    public static ScenePlacements current() {
        return forSkin(UiSkin.current());
    }

    public static ScenePlacements forSkin(UiSkin skin) {
        // The file is read only on the first request; later calls return the cached, possibly
        // edited instance even if the file has since changed on disk.
        return BY_SKIN.computeIfAbsent(skin, ScenePlacements::load);
    }

    /**
     * Re-read {@code skin}'s placements, discarding every edit since the
     * last load.
     */
    public static ScenePlacements revert(UiSkin skin) {
        // References still held to the old instance keep the discarded edits and are no longer
        // what current returns.
        ScenePlacements fresh = load(skin);
        BY_SKIN.put(skin, fresh);
        return fresh;
    }

    /** Town plaque positions in art pixels. */
    private final Map<StaticMapLocation, double[]> plaques = new EnumMap<>(StaticMapLocation.class);

    /** Town outlines as {@code [xs, ys]} in art pixels. */
    private final Map<StaticMapLocation, double[][]> outlines = new EnumMap<>(StaticMapLocation.class);

    /** Guild/shop icon centres as fractions of the screen; absent means the caller's default. */
    private final Map<String, double[]> spots = new TreeMap<>();

    private final UiSkin skin;

    /**
     * Raised by every edit method; lowered only by the constructor, load and a successful save.
     */
    private boolean dirty;

    private ScenePlacements(UiSkin skin) {
        this.skin = skin;
        // Gives every location a plaque and an outline entry, so the town getters and contains
        // always find a key; spots start empty.
        for (StaticMapLocation location : StaticMapLocation.values()) {
            reset(location);
        }
        // reset raises the flag, so it is lowered again: an untouched instance counts as clean.
        dirty = false;
    }

    public UiSkin skin() {
        return skin;
    }

    public boolean isDirty() {
        return dirty;
    }

    // -------------------------------------------------------------------- town

    public double plaqueX(StaticMapLocation location) {
        return plaques.get(location)[0];
    }

    public double plaqueY(StaticMapLocation location) {
        return plaques.get(location)[1];
    }

    /** A copy; changes go through {@link #setOutline}. */
    public double[] outlineX(StaticMapLocation location) {
        return outlines.get(location)[0].clone();
    }

    public double[] outlineY(StaticMapLocation location) {
        return outlines.get(location)[1].clone();
    }

    /** Rounded to whole pixels. */
    public void movePlaque(StaticMapLocation location, double x, double y) {
        // Math.round works half-up, so 12.5 becomes 13.0 and -0.5 becomes 0.0.
        plaques.put(location, new double[]{Math.round(x), Math.round(y)});
        dirty = true;
    }

    /**
     * xs and ys are paired index by index, so they are expected to be the same length; new arrays
     * are stored rather than the caller's.
     */
    public void setOutline(StaticMapLocation location, double[] xs, double[] ys) {
        double[] rx = new double[xs.length];
        double[] ry = new double[ys.length];
        for (int i = 0; i < xs.length; i++) {
            rx[i] = Math.round(xs[i]);
            ry[i] = Math.round(ys[i]);
        }
        outlines.put(location, new double[][]{rx, ry});
        dirty = true;
    }

    /** Back to the location's built-in label point and outline. */
    public void reset(StaticMapLocation location) {
        plaques.put(location, new double[]{location.labelX(), location.labelY()});
        outlines.put(location, new double[][]{location.outlineX(), location.outlineY()});
        dirty = true;
    }

    /**
     * Is {@code (x, y)} inside {@code location}'s outline? Even-odd ray
     * casting over the current vertices.
     */
    public boolean contains(StaticMapLocation location, double x, double y) {
        // Reads the stored arrays directly, with no copy, because nothing here changes them.
        double[] xs = outlines.get(location)[0];
        double[] ys = outlines.get(location)[1];
        boolean in = false;
        // j starts at the last vertex, so the closing edge from the last vertex back to the first
        // is tested too.
        for (int i = 0, j = xs.length - 1; i < xs.length; j = i++) {
            // An edge counts when exactly one endpoint lies above y and x is left of where the
            // edge crosses that height; each such edge flips the result. The straddle test ensures
            // ys[j] differs from ys[i], so the division never divides by zero. For the square
            // (0,0) (10,0) (10,10) (0,10) and the point (5,5), only the edge at x=10 qualifies, so
            // the point is inside.
            if (ys[i] > y != ys[j] > y && x < (xs[j] - xs[i]) * (y - ys[i]) / (ys[j] - ys[i]) + xs[i]) {
                in = !in;
            }
        }
        return in;
    }

    // ---------------------------------------------------------------- interiors

    /** {@code key} is the icon's id. */
    public double spotX(String key, double fallback) {
        double[] s = spots.get(key);
        // A missing key means the spot was never moved or has been reset.
        return s == null ? fallback : s[0];
    }

    public double spotY(String key, double fallback) {
        double[] s = spots.get(key);
        return s == null ? fallback : s[1];
    }

    public void moveSpot(String key, double x, double y) {
        // The value is clamped first, then rounded to three decimals: 1.23456 becomes 1.0 and
        // 0.12345 becomes 0.123. This matches the precision ratio writes, so memory and file
        // agree.
        spots.put(key, new double[]{round3(clamp01(x)), round3(clamp01(y))});
        dirty = true;
    }

    /** Drops a moved spot so the caller's default applies again. */
    public void resetSpot(String key) {
        // The flag is raised only when a spot was actually removed.
        if (spots.remove(key) != null) {
            dirty = true;
        }
    }

    // --------------------------------------------------------------------- i/o

    /** Writes to the project's resources when run from the project, otherwise to the game home. */
    public Path save() throws IOException {
        // Uses the same project check as load, so a save from the project goes to the file load
        // reads first. The home location is HOME_DIR itself, with no static-map/placements
        // subfolder.
        Path file = (Files.isDirectory(PROJECT_DIR) ? PROJECT_DIR.resolve(RESOURCE_DIR) : HOME_DIR)
                .resolve(skin.id + ".properties");
        Files.createDirectories(file.getParent());
        Files.writeString(file, toText(), StandardCharsets.UTF_8);
        // Reached only if the write succeeds; when writeString throws, the instance stays dirty.
        dirty = false;
        return file;
    }

    /** The placements as properties text. */
    public String toText() {
        StringBuilder out = new StringBuilder();
        out.append("# ").append(skin.title).append(": home scene placements, from the town's placement panel (F9).\n");
        // The 2000x1116 size appears only in this header line; coordinates are never checked
        // against it.
        out.append("# town.* in art pixels on the ").append(2000).append('x').append(1116)
                .append(" painting; guild.* and shop.* in 0..1 of the screen.\n");
        for (StaticMapLocation location : StaticMapLocation.values()) {
            // Lines take the form town.NAME.plaque=x,y and town.NAME.outline=x,y x,y ..., with
            // commas inside a point and spaces between points, as apply expects.
            out.append("town.").append(location.name()).append(".plaque=")
                    .append(px(plaqueX(location))).append(',').append(px(plaqueY(location))).append('\n');
            double[] xs = outlines.get(location)[0];
            double[] ys = outlines.get(location)[1];
            out.append("town.").append(location.name()).append(".outline=");
            for (int i = 0; i < xs.length; i++) {
                if (i > 0) {
                    out.append(' ');
                }
                out.append(px(xs[i])).append(',').append(px(ys[i]));
            }
            out.append('\n');
        }
        // Spot keys are written as they are, in the sorted order the TreeMap keeps; any key
        // without the town. prefix reads back as a spot.
        for (Map.Entry<String, double[]> e : spots.entrySet()) {
            out.append(e.getKey()).append('=').append(ratio(e.getValue()[0]))
                    .append(',').append(ratio(e.getValue()[1])).append('\n');
        }
        return out.toString();
    }

    /**
     * Exactly one source is read, with no merging: the project file wins over the home file, and
     * the home file over the bundled resource. If no source is found, or the stream is null, the
     * built-in defaults stay.
     */
    private static ScenePlacements load(UiSkin skin) {
        ScenePlacements p = new ScenePlacements(skin);
        String name = skin.id + ".properties";
        Properties props = new Properties();
        try {
            Path project = PROJECT_DIR.resolve(RESOURCE_DIR).resolve(name);
            Path home = HOME_DIR.resolve(name);
            if (Files.isRegularFile(project)) {
                try (Reader r = Files.newBufferedReader(project, StandardCharsets.UTF_8)) {
                    props.load(r);
                }
            } else if (Files.isRegularFile(home)) {
                try (Reader r = Files.newBufferedReader(home, StandardCharsets.UTF_8)) {
                    props.load(r);
                }
            } else {
                try (InputStream in = Assets.stream(ScenePlacements.class,
                        "/" + RESOURCE_DIR + name)) {
                    if (in != null) {
                        props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                    }
                }
            }
        } catch (IOException e) {
            // A read failure is only logged; the keys props already holds are still applied below.
            System.err.println("[ScenePlacements] couldn't read " + name + ": " + e.getMessage());
        }
        // Each key is applied on its own, so an unknown location, a malformed number or a short
        // point list skips that key alone.
        for (String key : props.stringPropertyNames()) {
            try {
                p.apply(key, props.getProperty(key).trim());
            } catch (RuntimeException e) {
                System.err.println("[ScenePlacements] skipped " + name + " " + key + ": " + e.getMessage());
            }
        }
        // apply goes through the edit methods, which raise the flag, so a freshly loaded set is
        // marked clean here.
        p.dirty = false;
        return p;
    }

    /**
     * Splits at the last dot: town.X.outline gives location X and part outline. An unknown name
     * makes valueOf throw, and a key with no second dot makes substring throw; load catches both.
     * Any other part, such as town.X.size, is ignored without a message.
     */
    private void apply(String key, String value) {
        if (key.startsWith("town.")) {
            String rest = key.substring("town.".length());
            int dot = rest.lastIndexOf('.');
            StaticMapLocation location = StaticMapLocation.valueOf(rest.substring(0, dot));
            String part = rest.substring(dot + 1);
            if (part.equals("plaque")) {
                String[] xy = value.split(",");
                movePlaque(location, Double.parseDouble(xy[0].trim()), Double.parseDouble(xy[1].trim()));
            } else if (part.equals("outline")) {
                // load trims the value, so splitting on whitespace yields no empty leading token;
                // the text "1,2 3,4 5,6" yields three points.
                String[] points = value.split("\\s+");
                if (points.length < 3) {
                    // Fewer than three points enclose no area.
                    throw new IllegalArgumentException("an outline needs 3 points");
                }
                double[] xs = new double[points.length];
                double[] ys = new double[points.length];
                for (int i = 0; i < points.length; i++) {
                    String[] xy = points[i].split(",");
                    xs[i] = Double.parseDouble(xy[0]);
                    ys[i] = Double.parseDouble(xy[1]);
                }
                setOutline(location, xs, ys);
            }
        } else {
            String[] xy = value.split(",");
            // moveSpot clamps and rounds the pair, so out-of-range values in the file come back
            // inside 0..1.
            moveSpot(key, Double.parseDouble(xy[0].trim()), Double.parseDouble(xy[1].trim()));
        }
    }

    // ------------------------------------------------------------------- format

    /** Whole art pixels. */
    private static String px(double v) {
        // Math.round returns a long, so the text carries no ".0".
        return String.valueOf(Math.round(v));
    }

    private static String ratio(double v) {
        // Locale.ROOT keeps '.' as the decimal separator under any default locale, so
        // Double.parseDouble can read it back; 0.5 is written as "0.500".
        return String.format(Locale.ROOT, "%.3f", v);
    }

    private static double round3(double v) {
        return Math.round(v * 1000.0) / 1000.0;
    }

    private static double clamp01(double v) {
        return Math.max(0, Math.min(1, v));
    }
}
