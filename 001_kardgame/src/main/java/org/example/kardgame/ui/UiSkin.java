package org.example.kardgame.ui;

import java.net.URL;
import java.util.Locale;
import java.util.prefs.Preferences;

import org.example.kardgame.dev.GamePrefs;
import org.example.kardgame.net.Assets;

/**
 * The switchable kingdoms, and where their art lives.
 *
 * <p>A skin is pure data — names that {@link Assets} resolves: its title, a map under
 * {@code static-map/maps/}, and its wallpapers under {@code ui/wallpapers/<id>/}.</p>
 *
 * <p>Each screen's wallpaper also has a "soft" variant under the skin's {@code soft/}
 * folder.</p>
 */
public enum UiSkin {

    ASMODEUS("asmodeus", "Kingdom of Asmodeus"),
    CITADEL("citadel",  "Sky Citadel of Metatron");

    /**
     * The wallpaper a screen asks for, by key name rather than file path.
     */
    public enum Wallpaper {
        SHOP_TREASURY,
        ALCHEMIST_LAB,
        FORBIDDEN_ARCHIVE,
        ASCENSION_SANCTUM,
        ARENA_GATE,
        WAR_COUNCIL,
        AUCTION_HALL,
        THRONE_GATE;

        String file() {
            // Locale.ROOT keeps file names the same under any default locale, so ARENA_GATE gives
            // "arena_gate".
            return name().toLowerCase(Locale.ROOT);
        }
    }

    public final String id;       //stylesheet names, asset folders, prefs values
    public final String title;    //display name

    UiSkin(String id, String title) {
        this.id = id;
        this.title = title;
    }

    private static final Preferences PREFS = GamePrefs.node("ui");
    /**
     * Must stay below PREFS, because static fields initialize in order and load() reads PREFS.
     */
    private static UiSkin current = load();

    /**
     * A stored id that matches no skin falls back to ASMODEUS, the same as having no stored value.
     */
    private static UiSkin load() {
        String stored = PREFS.get("skin", ASMODEUS.id);
        for (UiSkin skin : values()) {
            if (skin.id.equals(stored)) return skin;
        }
        return ASMODEUS;
    }

    public static UiSkin current() {
        return current;
    }

    /**
     * The id is saved, not the enum name, so changing an id sends saved choices back to ASMODEUS.
     */
    public static void set(UiSkin skin) {
        current = skin;
        PREFS.put("skin", skin.id);
    }

    public String homeMap() {
        return "/static-map/maps/" + id + "_hub.jpg";
    }

    /**
     * Does not check that the file exists; CITADEL with ARENA_GATE gives
     * "/ui/wallpapers/citadel/arena_gate.jpg".
     */
    public String wallpaperPath(Wallpaper screen) {
        return "/ui/wallpapers/" + id + "/" + screen.file() + ".jpg";
    }

    public String styleClass() {
        return "skin-" + id;
    }

    /**
     * Returns null with no log line when the sheet is absent.
     */
    public String stylesheet() {
        URL url = Assets.url(UiSkin.class, "skin-" + id + ".css");
        return url == null ? null : url.toExternalForm();
    }

    public String overlaySheet() {
        URL url = Assets.url(UiSkin.class, "overlay-" + id + ".css");
        return url == null ? null : url.toExternalForm();
    }

    public String wallpaper(Wallpaper screen) {
        return resource("/ui/wallpapers/" + id + "/" + screen.file() + ".jpg");
    }

    public String softWallpaper(Wallpaper screen) {
        return resource("/ui/wallpapers/" + id + "/soft/" + screen.file() + ".jpg");
    }

    public String ornament(String name) {
        return resource("/ui/ornaments/" + id + "/" + name + ".png");
    }

    public String piece(String name) {
        return resource("/ui/skins/" + id + "/" + name + ".png");
    }

    /**
     * Logs the path and returns null when it is missing, so callers must handle null.
     */
    private static String resource(String path) {
        URL url = Assets.url(UiSkin.class, path);
        if (url == null) System.err.println("[UiSkin] missing " + path);
        return url == null ? null : url.toExternalForm();
    }
}
