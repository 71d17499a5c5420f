package org.example.kardgame.gameplay.model.card;

/**
 * Derives an image slug for a card/spell/skill from its display name:
 * lowercase, alphanumeric, single underscores between words, no leading/trailing separators.
 */
public final class ArtSlug {

    private ArtSlug() {}

    public static String of(String name) {
        // A null name gives an empty slug.
        if (name == null) return "";
        StringBuilder out = new StringBuilder(name.length());
        boolean pendingSep = false;
        for (char c : name.toLowerCase().toCharArray()) {
            if (Character.isLetterOrDigit(c)) {
                // The separator is written only before the next letter or digit. Runs of
                // punctuation collapse to one underscore and none leads or trails, so "
                // Fire-Ball! " becomes "fire_ball".
                if (pendingSep && out.length() > 0) out.append('_');
                pendingSep = false;
                out.append(c);
            } else {
                pendingSep = true;
            }
        }
        return out.toString();
    }
}
