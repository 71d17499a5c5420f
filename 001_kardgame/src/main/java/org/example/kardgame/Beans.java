/*
 * Lets JavaFX code fetch beans by type and read string settings, with int settings parsed from
 * them; close shuts the container down.
 */
package org.example.kardgame;

/** The application's object container, as the JavaFX side sees it. */
public interface Beans {

    <T> T getBean(Class<T> type);

    String property(String key, String fallback);

    /** A missing or unparsable value gives the fallback. */
    default int intProperty(String key, int fallback) {
        try {
            return Integer.parseInt(property(key, String.valueOf(fallback)).trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    void close();
}
