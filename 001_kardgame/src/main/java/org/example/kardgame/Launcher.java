/*
 * Entry point that only forwards its arguments to HelloApplication.main.
 */
package org.example.kardgame;

public class Launcher {
    public static void main(String[] args) {
        HelloApplication.main(args);
    }
}
