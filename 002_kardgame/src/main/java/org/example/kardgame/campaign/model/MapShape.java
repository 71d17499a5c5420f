package org.example.kardgame.campaign.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The world map: {@code STORIES} story nodes per path, laid out along a themed
 * shape, with {@code GEARS_PER_GAP} gear nodes between each pair of story nodes.
 * Anchors are points in the unit square ({@code 0.5,0.5} is centre).
 */
public enum MapShape {

    /**
     * Handwritten shapes must list exactly STORIES points. layout() walks a.length, so a wrong
     * count silently changes the node count.
     */
    RAIL("Time Rift rail") { double[][] anchors() { return new double[][] {
            {0.07, 0.42}, {0.22, 0.82}, {0.33, 0.22}, {0.60, 0.22},
            {0.45, 0.82}, {0.75, 0.82}, {0.92, 0.40}, }; }},
    CONVEYOR("Factory conveyor") { double[][] anchors() { return new double[][] {
            {0.08, 0.12}, {0.50, 0.12}, {0.92, 0.12},
            {0.92, 0.50}, {0.50, 0.50}, {0.08, 0.50},
            {0.50, 0.88}, }; }},
    SPIRAL("Descending spiral") { double[][] anchors() {
            double[][] out = new double[STORIES][];
            for (int k = 0; k < STORIES; k++) {
                // The radius shrinks linearly, from 0.46 at k = 0 to about 0.066 at k = 6, so the
                // path winds inward.
                double r = 0.46 * (1 - k / (double) STORIES);
                // The path starts at 0.9π and turns 0.62π, about 112 degrees, per story.
                double a = Math.PI * (0.9 + k * 0.62);
                // The 0.95 factor flattens y slightly.
                out[k] = new double[] {0.5 + r * Math.cos(a), 0.5 + r * Math.sin(a) * 0.95};
            }
            return out;
    }},
    SEAL_RING("Seal circle") { double[][] anchors() {
            double[][] out = new double[STORIES][];
            for (int k = 0; k < STORIES - 1; k++) {       // the ring: six points 60 degrees apart
                // The first ring point is at (0.5, 0.08). The radii are 0.40 across and 0.42 down.
                double a = -Math.PI / 2 + k * Math.PI / 3;
                out[k] = new double[] {0.5 + 0.40 * Math.cos(a), 0.5 + 0.42 * Math.sin(a)};
            }
            out[STORIES - 1] = new double[] {0.5, 0.5};   // the last story sits at the seal's centre
            return out;
    }},
    TREE("Tree of Life") { double[][] anchors() { return new double[][] {
            {0.50, 0.92}, {0.50, 0.74}, {0.30, 0.58}, {0.70, 0.58},
            {0.50, 0.42}, {0.70, 0.22}, {0.50, 0.07}, }; }},
    RIVER("River of the night") { double[][] anchors() {
            double[][] out = new double[STORIES][];
            for (int k = 0; k < STORIES; k++)
                out[k] = new double[] {0.07 + k * 0.143, 0.5 + 0.32 * Math.sin(k * 1.15)};
            return out;
    }},
    FALL("Vertical fall") { double[][] anchors() {
            double[][] out = new double[STORIES][];
            for (int k = 0; k < STORIES; k++)
                out[k] = new double[] {k % 2 == 0 ? 0.38 : 0.62, 0.07 + k * 0.143};
            return out;
    }},
    CRESCENT("Moon-phase crescent") { double[][] anchors() {
            double[][] out = new double[STORIES][];
            for (int k = 0; k < STORIES; k++) {
                // The angles run from -75 to 75 degrees in 25-degree steps. x reaches 0.15 at 0
                // degrees and is about 0.56 at both ends.
                double a = Math.toRadians(-75 + k * 25);
                out[k] = new double[] {0.7 - 0.55 * Math.cos(a), 0.5 + 0.44 * Math.sin(a)};
            }
            return out;
    }},
    TWIN_FRONT("Twin front") { double[][] anchors() {
            double[][] out = new double[STORIES][];
            for (int k = 0; k < STORIES; k++)
                out[k] = new double[] {0.07 + k * 0.143, k % 2 == 0 ? 0.22 : 0.78};
            return out;
    }},
    SUNDIAL("Sundial") { double[][] anchors() {
            double[][] out = new double[STORIES][];
            for (int k = 0; k < STORIES; k++) {
                // The sweep covers 240 degrees, from 150 to 390 (that is, 30), in 40-degree steps.
                double a = Math.toRadians(150 + k * 40);
                out[k] = new double[] {0.5 + 0.40 * Math.cos(a), 0.5 + 0.42 * Math.sin(a)};
            }
            return out;
    }},
    THREE_ROADS("Three roads") { double[][] anchors() { return new double[][] {
            {0.10, 0.88}, {0.30, 0.68}, {0.50, 0.50}, {0.50, 0.28}, {0.50, 0.07}, {0.70, 0.68}, {0.90, 0.88},
    }; }};

    /**
     * Changing STORIES resizes the computed shapes but not the handwritten arrays. The 0.143
     * x-step also assumes seven stories: 0.07 + 6 * 0.143 = 0.928.
     */
    public static final int STORIES = 7;
    public static final int GEARS_PER_GAP = 2;

    private final String displayName;

    MapShape(String displayName) {
        this.displayName = displayName;
    }

    public String displayName() { return displayName; }

    /** The STORIES story-node anchors along this shape's path, in the unit square. */
    abstract double[][] anchors();

    /**
     * Every node in order: story 0, its gear, story 1, its gear, ... story N-1.
     * Gear nodes are computed, not handcrafted: evenly spaced points on the segment
     * to the next story, so gear always sits on the road between its two stories,
     * whatever shape the road takes.
     */
    public List<double[]> layout() {
        double[][] a = anchors();
        List<double[]> out = new ArrayList<>();
        for (int k = 0; k < a.length; k++) {
            out.add(a[k]);
            // The last story has no next story, so no gear follows it.
            if (k == a.length - 1) break;
            for (int g = 1; g <= GEARS_PER_GAP; g++) {
                // With GEARS_PER_GAP = 2, t is 1/3 and 2/3, giving 7 + 6 * 2 = 19 nodes.
                double t = g / (double) (GEARS_PER_GAP + 1);
                out.add(new double[] {
                        a[k][0] + (a[k + 1][0] - a[k][0]) * t,
                        a[k][1] + (a[k + 1][1] - a[k][1]) * t});
            }
        }
        return out;
    }
}
