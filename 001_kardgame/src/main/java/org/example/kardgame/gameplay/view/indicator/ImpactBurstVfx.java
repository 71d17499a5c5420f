/*
 * Draws a short-lived burst effect around one grid cell on a JavaFX canvas, in the look chosen by
 * ImpactBurstStyle. The constructor fixes all per-particle random parameters once, from a seed
 * built from the centre point, so from frame to frame only the elapsed time changes what is drawn.
 * The owner calls tick with each frame's duration until it returns false, and calls draw each
 * frame. draw turns elapsed time into rise and fade progress through clock() and hands off to one
 * style method. Style methods share the particle arrays and the core, glow, strokeCurve and
 * withAlpha helpers, and switch between the contexts returned by LightLayer.additive and
 * LightLayer.painted.
 */
package org.example.kardgame.gameplay.view.indicator;

import java.util.Random;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.RadialGradient;
import javafx.scene.paint.Stop;
import javafx.scene.shape.ArcType;
import javafx.scene.shape.StrokeLineCap;

import org.example.kardgame.gameplay.view.vfx.ImpactBurstStyle;
import org.example.kardgame.gameplay.view.vfx.LightLayer;

/**
 * 落点冲击爆发特效，按 {@link ImpactBurstStyle} 绘制不同外形（火花 / 灰尘 / 余烬 / 火球 …）。
 *
 * 阶段：peak 爆发 → hold 驻留（可为 0）→ fade 淡出。
 * 粒子的角度、飞程等参数在构造时由中心坐标派生的 seed 定住，逐帧只按 clock() 推进。
 */
public class ImpactBurstVfx {

    /**
     * Together with fadeMs this sets the effect's length: SPARKS with no hold lasts 40 + 220 = 260
     * ms.
     */
    private static final double PEAK_MS = 40.0;       // 常规 style 的爆发时长
    private static final double SLOW_PEAK_MS = 80.0;  // 飘浮类 style 的爆发时长
    /**
     * The count is interpolated linearly and rounded, so weight 0.5 gives round(8.5) = 9
     * particles.
     */
    private static final int PARTICLES_LIGHT = 6;     // weight 0 时的粒子数
    private static final int PARTICLES_HEAVY = 11;    // weight 1 时的粒子数
    /** 出射扇的散布半角（±70°）；dir=0 时改为整圈。 */
    private static final double SPARK_CONE = Math.toRadians(70.0);
    /** STREAKS 的出射扇半角，比 {@link #SPARK_CONE} 窄。 */
    private static final double STREAK_CONE = Math.toRadians(18.0);
    /** FORKS 每隔此时长换一组分叉折线。 */
    private static final double FORK_RESTRIKE_MS = 40.0;

    /**
     * Never null after construction; draw and fadeMsFor switch on it directly.
     */
    private final ImpactBurstStyle style;
    private final double x, y, size;
    /**
     * Only the sign matters for aiming; dust and splash use Math.signum, and the constructor
     * compares against zero.
     */
    private final double dir;      // 出射方向：负=朝左，正=朝右，0=全向
    private final Color tint;
    private final double holdMs;
    /**
     * Used as the divisor in draw for rise and as the start of fade; it is always 40 or 80, never
     * zero.
     */
    private final double peakMs;   // 爆发时长，慢范式取 SLOW_PEAK_MS
    private final double fadeMs;   // 淡出时长，按 style 取

    // 每个粒子的静态参数，构造时定住；各 style 按需取用。
    private final double[] angle;   // 出射角
    /**
     * Reach is 0.4–0.7 for normal particles and 0.25–0.55 for counter-directed ones.
     */
    private final double[] reach;   // 飞程因子
    /**
     * In the range ±0.35; sparks uses it for the curve offset and shards uses it for spin.
     */
    private final double[] bend;    // 弯曲偏移
    private final double[] width;   // 粗细因子 0.6–1.2
    private final double[] phase;   // 相位 0–1
    /**
     * Kept so forks can derive per-window RNGs that stay tied to the same centre.
     */
    private final long seed;

    /**
     * Advanced only by tick; clock() derives the time that draw actually uses.
     */
    private double elapsedMs;

    /**
     * @param x      中心像素 x
     * @param y      中心像素 y
     * @param size   格尺寸 (边长，px)
     * @param style  爆发外形，null 时取 SPARKS
     * @param tint   主色，null 时取白色
     * @param dir    出射方向：负=朝左，正=朝右，0=全向
     * @param weight 量级，粒子数约为 6 + 5·weight
     * @param holdMs 峰值后的驻留时长 (ms)，负值按 0
     */
    public ImpactBurstVfx(double x, double y, double size, ImpactBurstStyle style,
                          Color tint, double dir, double weight, double holdMs) {
        this.x = x;
        this.y = y;
        this.size = size;
        // A null style is replaced before isSlow and fadeMsFor run, because both read this field.
        this.style = style == null ? ImpactBurstStyle.SPARKS : style;
        this.dir = dir;
        this.tint = tint == null ? Color.WHITE : tint;
        // A negative hold is clamped to zero, so clock() and tick never subtract a negative hold.
        this.holdMs = Math.max(0.0, holdMs);
        this.peakMs = isSlow(this.style) ? SLOW_PEAK_MS : PEAK_MS;
        this.fadeMs = fadeMsFor(this.style);

        // weight is not clamped, so values above 1 give more than 11 particles.
        int n = (int) Math.round(PARTICLES_LIGHT
                + (PARTICLES_HEAVY - PARTICLES_LIGHT) * weight);
        // STREAKS 与 FORKS 使用更少的粒子。
        if (this.style == ImpactBurstStyle.STREAKS) n = 3 + (int) Math.round(2.0 * weight);
        // These overrides replace the general count: FORKS at weight 0.5 gets 4 + round(1.0) = 5
        // forks.
        if (this.style == ImpactBurstStyle.FORKS) n = 4 + (int) Math.round(2.0 * weight);
        angle = new double[n];
        reach = new double[n];
        bend = new double[n];
        width = new double[n];
        phase = new double[n];

        // seed 由中心坐标得出：同一位置复现同一组粒子。
        this.seed = Double.doubleToLongBits(x * 31.0 + y);
        // All five arrays are filled in one loop in a fixed draw order, so the same seed always
        // yields the same values per index.
        Random rng = new Random(seed);
        // A positive dir and dir == 0 both start from angle 0. For dir == 0 the full ±π spread
        // makes the base irrelevant.
        double base = dir < 0 ? Math.PI : 0.0;   // 出射主向：dir<0 朝左，否则朝右
        double cone = this.style == ImpactBurstStyle.STREAKS ? STREAK_CONE : SPARK_CONE;
        for (int i = 0; i < n; i++) {
            // 有方向时每第 4 个粒子朝反方向（STREAKS 除外）
            boolean counter = dir != 0 && i % 4 == 3 && this.style != ImpactBurstStyle.STREAKS;
            double spread = dir == 0 ? Math.PI : cone;   // dir=0 时铺满整圈
            // The angle is base ± spread, drawn uniformly. For example, dir > 0 with a SPARKS
            // particle spans −70° to +70°.
            angle[i] = (counter ? base + Math.PI : base) + (rng.nextDouble() * 2 - 1) * spread;
            reach[i] = (counter ? 0.25 : 0.4) + rng.nextDouble() * 0.3;   // 反向粒子飞程更短
            bend[i] = (rng.nextDouble() * 2 - 1) * 0.35;
            width[i] = 0.6 + rng.nextDouble() * 0.6;
            phase[i] = rng.nextDouble();
        }
    }

    // 飘浮类 style：余烬 / 飞尘 / 气泡 / 水滴，使用较长的爆发时长。
    private static boolean isSlow(ImpactBurstStyle s) {
        // These styles get SLOW_PEAK_MS (80 ms) instead of PEAK_MS, which also stretches their
        // rise.
        return s == ImpactBurstStyle.EMBERS || s == ImpactBurstStyle.MOTES
                || s == ImpactBurstStyle.BUBBLES || s == ImpactBurstStyle.DRIPS;
    }

    // 各 style 的淡出时长 (ms)。
    private static double fadeMsFor(ImpactBurstStyle s) {
        // A switch expression over the enum with no default must cover every constant, so adding a
        // style without a fade time fails to compile.
        return switch (s) {
            case SPARKS   -> 220;
            case STREAKS  -> 220;
            case DUST     -> 380;
            case EMBERS   -> 520;
            case FIREBALL -> 380;
            case SHARDS   -> 300;
            case FORKS    -> 240;
            case IMPLODE  -> 320;
            case RAYS     -> 360;
            case SPLASH   -> 340;
            case MOTES    -> 480;
            case BUBBLES  -> 480;
            case DRIPS    -> 420;
        };
    }

    /** 推进 deltaMs (ms)。返回 false = 已过 peak+hold+fade，特效结束。 */
    public boolean tick(double deltaMs) {
        // The sum is not capped, so calling tick after it returned false just keeps growing
        // elapsedMs.
        elapsedMs += deltaMs;
        // Ends at peak + hold + fade. For EMBERS with a 100 ms hold, that is 80 + 100 + 520 = 700
        // ms.
        return elapsedMs < peakMs + holdMs + fadeMs;
    }

    /** 有效时钟：hold 期间停在峰值，之后继续走。 */
    private double clock() {
        // During the peak, the effective time equals the real time.
        if (elapsedMs <= peakMs) return elapsedMs;
        // The hold is subtracted only once it has passed. With peak 40 and hold 100, elapsed 90
        // gives 90 − 50 = 40 (frozen at peak), and elapsed 200 gives 200 − 100 = 100, which is 60
        // ms into the fade.
        return elapsedMs - Math.min(holdMs, elapsedMs - peakMs);
    }

    /** 画本帧：rise 在 peak 内升到 1，f 在 fade 内升到 1，fade = 1 - f。 */
    public void draw(GraphicsContext gc) {
        double t = clock();
        double rise = Math.min(1.0, t / peakMs);
        // f stays 0 through the peak and the hold. For SPARKS at t = 150, f = (150 − 40) / 220 =
        // 0.5 and fade = 0.5.
        double f = t <= peakMs ? 0.0 : Math.min(1.0, (t - peakMs) / fadeMs);
        double fade = 1.0 - f;
        // Nothing is drawn once the fade completes, which also covers draw being called after tick
        // has returned false.
        if (fade <= 0.0) return;
        double r = size / 2.0;
        // save/restore keeps line cap, fill, stroke and width changes local to this frame;
        // gc.restore() acts on the caller's original context.
        gc.save();
        gc.setLineCap(StrokeLineCap.ROUND);
        switch (style) {
            case SPARKS  -> sparks(gc, r, rise, f, fade, true);   // 弯曲火花
            case STREAKS -> sparks(gc, r, rise, f, fade, false);  // 直线光芒
            case DUST       -> dust(gc, r, t, f, fade);
            case EMBERS     -> embers(gc, r, t, rise, fade);
            case FIREBALL   -> fireball(gc, r, rise, f, fade);
            case SHARDS     -> shards(gc, r, rise, f, fade);
            case FORKS      -> forks(gc, r, rise, fade);
            case IMPLODE    -> implode(gc, r, rise, f, fade);
            case RAYS       -> rays(gc, r, rise, f, fade);
            case SPLASH  -> splash(gc, r, t, rise, f, fade);
            case MOTES      -> motes(gc, r, t, fade);
            case BUBBLES -> bubbles(gc, r, t, fade);
            case DRIPS   -> drips(gc, r, t, fade);
        }
        // Restores the original gc, not whichever LightLayer context the style method switched to.
        gc.restore();
    }

    // ---- 原语 --------------------------------------------------------------------

    /** 闪核：白热核 → tint 晕 → 透明，画在加法层上；返回加法层。 */
    private GraphicsContext core(GraphicsContext gc, double radius, double alpha) {
        // Even when nothing is drawn, the additive context is returned so callers keep drawing on
        // that layer.
        if (radius <= 0 || alpha <= 0) return LightLayer.additive(gc);
        gc = LightLayer.additive(gc);
        // The gradient is centred on the burst centre at absolute coordinates (proportional
        // false): white at the middle, a brightened, less saturated tint at 35%, and transparent
        // tint at the edge.
        gc.setFill(new RadialGradient(0, 0, x, y, radius, false, CycleMethod.NO_CYCLE,
                new Stop(0.0, Color.color(1, 1, 1, 0.95 * alpha)),
                new Stop(0.35, tint.deriveColor(0, 0.6, 1.4, 0.75 * alpha)),
                new Stop(1.0, tint.deriveColor(0, 1, 1, 0.0))));
        gc.fillOval(x - radius, y - radius, radius * 2, radius * 2);
        return gc;
    }

    /** 径向渐变的辉光点 */
    private static void glow(GraphicsContext gc, double cx, double cy, double radius, Color c, double a) {
        // A zero or negative radius or alpha skips drawing; callers such as embers and motes reach
        // zero alpha as life approaches 1.
        if (radius <= 0 || a <= 0) return;
        gc.setFill(new RadialGradient(0, 0, cx, cy, radius, false, CycleMethod.NO_CYCLE,
                new Stop(0.0, c.deriveColor(0, 1, 1, Math.min(1, a))),
                new Stop(1.0, c.deriveColor(0, 1, 1, 0))));
        gc.fillOval(cx - radius, cy - radius, radius * 2, radius * 2);
    }

    /** 描一条二次贝塞尔曲线。 */
    private static void strokeCurve(GraphicsContext gc, double x0, double y0, double cx, double cy,
                                    double x1, double y1) {
        // Each call starts a fresh path, so consecutive curves are not joined.
        gc.beginPath();
        gc.moveTo(x0, y0);
        gc.quadraticCurveTo(cx, cy, x1, y1);
        gc.stroke();
    }

    /** 换透明度 (alpha 截到 0–1) */
    private static Color withAlpha(Color c, double a) {
        // Keeps only RGB from the input colour and replaces its opacity; out-of-range alpha is
        // clamped rather than left to Color.color to reject.
        return Color.color(c.getRed(), c.getGreen(), c.getBlue(), Math.max(0, Math.min(1, a)));
    }

    // ---- styles ------------------------------------------------------------------

    /**
     * 火花 / 光芒：闪核 + 向外飞溅的线条。
     * curved=true 为带冲击环的弯曲火花，false 为更长的直线光芒。
     */
    private void sparks(GraphicsContext gc, double r, double rise, double f, double fade,
                        boolean curved) {
        // The core radius shrinks to 60% as fade drops to 0. For curved sparks at full rise and
        // fade it is 0.6r.
        gc = core(gc, r * (curved ? 0.35 + 0.25 * rise : 0.25 + 0.15 * rise) * (0.6 + 0.4 * fade), fade);
        if (curved) {   // 外扩的冲击环
            // The ring starts at about 0.59r when f is 0 and reaches 0.8r once f ≥ 0.6. It is
            // squashed vertically to 70% height.
            double ringR = r * (0.25 + 0.55 * Math.min(1.0, (1 + f) / 1.6));
            gc.setStroke(tint.deriveColor(0, 0.8, 1.3, 0.55 * fade));
            gc.setLineWidth(Math.max(1.0, size * 0.025 * fade));
            gc.strokeOval(x - ringR, y - ringR * 0.7, ringR * 2, ringR * 1.4);
        }
        // head reaches 1 at full rise, while tail climbs from 0.12 to 0.92 during the fade, so
        // each line shortens toward its outer end.
        double head = Math.min(1.0, 0.55 + 0.45 * rise + 0.35 * f);   // 头向外走
        double tail = 0.12 + 0.8 * f;   // 尾随淡出追上头
        double lenScale = curved ? 1.0 : 1.5;   // 光芒比火花长 1.5 倍
        for (int i = 0; i < angle.length; i++) {
            double len = r * reach[i] * lenScale;
            double ca = Math.cos(angle[i]), sa = Math.sin(angle[i]);
            double hx = x + ca * len * head, hy = y + sa * len * head;   // 头
            double tx = x + ca * len * tail, ty = y + sa * len * tail;   // 尾
            // 控制点：中点沿法线偏 bend；直线光芒不偏
            double mid = (head + tail) / 2.0;
            double b = curved ? bend[i] * 0.3 : 0.0;
            // The control point is the midpoint between tail and head, pushed along the
            // perpendicular (−sin, cos) by len·b.
            double cx = x + ca * len * mid - sa * len * b;
            double cy = y + sa * len * mid + ca * len * b;
            // Line width shrinks with fade, but the Math.max floors below keep each stroke at
            // least 1 px wide (tint) and 0.6 px (white).
            double w = size * (curved ? 0.03 : 0.022) * width[i] * fade;
            // 先画 tint 宽线，再叠白色细线
            gc.setStroke(tint.deriveColor(0, 0.9, 1.2, 0.5 * fade));
            gc.setLineWidth(Math.max(1.0, w * 2.2));
            // The same curve is stroked twice, wide tint first and then a thin white line on top,
            // so the white core stays visible.
            strokeCurve(gc, tx, ty, cx, cy, hx, hy);
            gc.setStroke(Color.color(1, 1, 1, 0.9 * fade));
            gc.setLineWidth(Math.max(0.6, w * 0.8));
            strokeCurve(gc, tx, ty, cx, cy, hx, hy);
        }
    }

    /**
     * 灰尘：短闪核 → 贴地外扩的灰环与尘团 → 抛起后下落的碎块。
     */
    private void dust(GraphicsContext gc, double r, double t, double f, double fade) {
        // Screen y points down, so this ground line sits 0.55r below the centre.
        double groundY = y + r * 0.55;                    // 贴地线 (屏 y 向下)
        // Core alpha is 1 − 2f, which reaches 0 at f = 0.5. From then on core() returns early and
        // draws nothing.
        gc = core(gc, r * 0.3 * (1.0 - f), 1.0 - f * 2.0);   // 闪核比整体淡得更快
        gc = LightLayer.painted(gc);
        Color dustC = tint.interpolate(Color.web("#c9b9a0"), 0.6);
        // The ground ring grows from 0.35r to 1.2r over peak plus 60% of the fade. For DUST that
        // is 40 + 228 = 268 ms.
        double rx = r * (0.35 + 0.85 * Math.min(1.0, t / (peakMs + fadeMs * 0.6)));
        gc.setStroke(withAlpha(dustC, 0.55 * fade));
        gc.setLineWidth(Math.max(1.0, size * 0.03 * fade));
        gc.strokeOval(x - rx, groundY - rx * 0.22, rx * 2, rx * 0.44);
        // 沿地面左右展开的尘团
        for (int i = 0; i < angle.length; i++) {
            // Even indices go right and odd indices go left, each placed 0.3–1.0 of the ring's
            // half-width from the centre.
            double side = (i % 2 == 0 ? 1 : -1) * (0.3 + 0.7 * phase[i]);
            double px = x + side * rx * 0.9;
            double py = groundY - r * 0.12 * f - r * 0.1 * phase[i];   // 随淡出略微抬起
            glow(gc, px, py, r * (0.16 + 0.18 * f) * width[i], dustC, 0.45 * fade);
        }
        // 抛起的碎块：匀速水平 + 重力下落，最多 5 块
        double s = t / 1000.0;   // 秒
        gc.setFill(withAlpha(dustC.darker(), 0.9 * fade));
        for (int i = 0; i < Math.min(5, angle.length); i++) {
            // With dir == 0, debris alternates left and right. With dir set, the two sign factors
            // multiply so all pieces fly the same way: for dir > 0, odd indices get (−1)·(−1) =
            // +1.
            double vx = (i % 2 == 0 ? 1 : -1) * r * (0.8 + phase[i])
                    * (dir == 0 ? 1.0 : (i % 2 == 0 ? Math.signum(dir) : -Math.signum(dir)));
            // Negative vy throws debris upward. With g = 16r and width 1, vy = −5.2r and the apex
            // comes at 5.2 / 16 = 0.325 s.
            double vy = -r * (3.2 + 2.0 * width[i]);
            double g = r * 16.0;
            double dx = vx * s, dy = vy * s + 0.5 * g * s * s;
            double c = size * 0.035 * width[i];
            // Positions use t from clock(), so debris stays put during the hold and resumes
            // afterwards.
            gc.fillRect(x + dx - c / 2.0, groundY - r * 0.2 + dy - c / 2.0, c, c);
        }
    }

    /**
     * 余烬：闪烁的底光 + 逐粒上升、由亮黄经 tint 变暗红后熄灭的火星。
     */
    private void embers(GraphicsContext gc, double r, double t, double rise, double fade) {
        gc = LightLayer.additive(gc);
        // The product of two sines at unrelated rates keeps the flicker factor between 0.5 and 1.0
        // without a visible repeat.
        double flicker = 0.75 + 0.25 * Math.sin(t * 0.06) * Math.sin(t * 0.023 + 1.1);
        glow(gc, x, y + r * 0.1, r * 0.8, tint, 0.55 * rise * fade * flicker);

        // Indices past n reuse particle k = i % n, but the integer division i / angle.length adds
        // 0.15 life per full pass, so the extra embers appear to be further along in their life.
        for (int i = 0; i < angle.length + 4; i++) {   // 比粒子数多 4 颗，多出的寿命起点靠后
            int k = i % angle.length;
            // For EMBERS, peak plus fade is 600 ms. An ember with phase 0 at t = 300 has life 0.5
            // × 1.2 = 0.6.
            double life = Math.min(1.0, t / (peakMs + fadeMs) * (1.2 + 0.6 * phase[k]) + 0.15 * (i / angle.length));
            if (life >= 1.0) continue;                    // 已熄灭
            double startX = x + (phase[(k + i) % angle.length] - 0.5) * r * 0.9;
            // The % 1 keeps the start offset in 0–1, spreading start heights from 0.45r below the
            // centre to 0.45r above it.
            double startY = y + r * (0.45 - 0.9 * ((phase[k] * 7 + i * 0.37) % 1));
            double ex = startX + Math.sin(t * 0.012 + i) * r * 0.08;                   // 左右飘
            double ey = startY - life * r * (0.7 + 0.5 * width[k]);                    // 上升
            // 颜色：亮黄 → tint → 暗红
            Color c = Color.web("#ffd27a").interpolate(tint, Math.min(1.0, life * 1.4))
                                          .interpolate(Color.web("#b0200a"), Math.max(0, life - 0.6) * 2.5);
            double rr = size * 0.025 * (1.0 - life * 0.6) * width[k];                  // 逐渐变小
            // Each ember switches layers: the halo goes on the additive layer and the solid dot on
            // the painted layer. The painted dot leaves gc on the painted layer for the next
            // iteration, which is why additive is reselected each pass.
            gc = LightLayer.additive(gc);
            glow(gc, ex, ey, rr * 3.0, c, 0.5 * (1.0 - life) * fade);
            gc = LightLayer.painted(gc);
            gc.setFill(withAlpha(c, (1.0 - life) * fade));
            gc.fillOval(ex - rr, ey - rr, rr * 2, rr * 2);
        }
    }

    /**
     * 火球：外扩的烟环 + 亮核 + 放射状火线。
     */
    private void fireball(GraphicsContext gc, double r, double rise, double f, double fade) {
        gc = LightLayer.painted(gc);
        double smokeR = r * (0.5 + 0.6 * f);   // 烟环随淡出外扩
        // Smoke alpha is gated by min(1, 3f), so the ring is invisible during the peak and full
        // from f ≈ 0.33.
        gc.setStroke(Color.color(0.12, 0.08, 0.06, 0.4 * fade * Math.min(1.0, f * 3.0)));
        gc.setLineWidth(Math.max(1.0, size * 0.09 * fade));
        gc.strokeOval(x - smokeR, y - smokeR * 0.8, smokeR * 2, smokeR * 1.6);

        gc = LightLayer.additive(gc);
        // The ball grows to 0.75r at full rise and shrinks to half that size by the end of the
        // fade.
        double ballR = r * (0.3 + 0.45 * rise) * (1.0 - 0.5 * f);
        gc.setFill(new RadialGradient(0, 0, x, y, ballR, false, CycleMethod.NO_CYCLE,
                new Stop(0.0, Color.color(1, 1, 0.9, fade)),
                new Stop(0.3, Color.web("#ffd34a", 0.95 * fade)),
                new Stop(0.65, tint.deriveColor(0, 1, 1, 0.8 * fade)),
                new Stop(1.0, Color.web("#7a1500", 0.0))));
        gc.fillOval(x - ballR, y - ballR, ballR * 2, ballR * 2);

        double head = Math.min(1.0, 0.5 + 0.5 * rise + 0.4 * f);   // 头向外
        double tail = 0.3 + 0.65 * f;                               // 尾追上头
        for (int i = 0; i < angle.length; i++) {
            // Fire-line angles come from phase, not from angle, so fireball lines spread around
            // the full circle whatever dir is.
            double a = phase[i] * Math.PI * 2;
            double len = r * (0.6 + 0.4 * reach[i]);
            double ca = Math.cos(a), sa = Math.sin(a);
            gc.setStroke(Color.web("#ffcf5a", 0.8 * fade));
            gc.setLineWidth(Math.max(0.8, size * 0.018 * width[i] * fade));
            gc.strokeLine(x + ca * len * tail, y + sa * len * tail, x + ca * len * head, y + sa * len * head);
        }
    }

    /**
     * 碎片：闪核 + 外扩环 + 沿出射角飞出并旋转的菱形碎块。
     */
    private void shards(GraphicsContext gc, double r, double rise, double f, double fade) {
        gc = core(gc, r * 0.28 * (0.6 + 0.4 * fade), fade);
        // The ring grows from 0.3r and reaches its maximum of 0.8r once rise + f ≥ 1.5, that is
        // halfway through the fade.
        double ringR = r * (0.3 + 0.5 * Math.min(1.0, (rise + f) / 1.5));
        gc.setStroke(withAlpha(Color.WHITE.interpolate(tint, 0.4), 0.6 * fade));
        gc.setLineWidth(Math.max(1.0, size * 0.015));
        gc.strokeOval(x - ringR, y - ringR * 0.75, ringR * 2, ringR * 1.5);
        gc = LightLayer.painted(gc);
        // Shards travel half their distance during the rise and finish once f ≥ 5/6.
        double out = Math.min(1.0, 0.5 * rise + 0.6 * f);   // 飞出进度
        for (int i = 0; i < angle.length; i++) {
            double len = r * (0.25 + reach[i]) * out;
            double bx = x + Math.cos(angle[i]) * len;
            double by = y + Math.sin(angle[i]) * len;
            // Spin starts at the flight angle and turns by up to ±1.4 rad (0.35 × 4) over the
            // fade.
            double spin = angle[i] + bend[i] * 4.0 * f;
            double l = size * 0.07 * width[i];
            double w = l * 0.32;
            double ca = Math.cos(spin), sa = Math.sin(spin);
            // Four diamond vertices: a tip at +l along the spin axis, a blunt back at −0.6l, and
            // sides at ±w across it.
            double[] xs = {bx + ca * l,  bx - sa * w, bx - ca * l * 0.6, bx + sa * w};
            double[] ys = {by + sa * l,  by + ca * w, by - sa * l * 0.6, by - ca * w};
            gc.setFill(withAlpha(tint, 0.75 * fade));
            gc.fillPolygon(xs, ys, 4);
            gc.setStroke(withAlpha(Color.WHITE, 0.9 * fade));
            gc.setLineWidth(Math.max(0.6, size * 0.006));
            gc.strokePolygon(xs, ys, 4);
        }
    }

    /**
     * 闪电：每 {@link #FORK_RESTRIKE_MS} 换一次 RNG 种子，同一窗口内折线保持不变，
     * 形成一下一下的劈击而非连续抖动。每条折线画 tint 粗线 + 白色细线。
     */
    private void forks(GraphicsContext gc, double r, double rise, double fade) {
        // The core radius shrinks to 70% as fade goes to zero.
        gc = core(gc, r * 0.3 * (0.7 + 0.3 * fade), fade);
        gc = LightLayer.additive(gc);
        // The seed advances with elapsedMs, not clock(), so the forks keep re-striking every 40 ms
        // during the hold.
        Random re = new Random(seed + (long) (elapsedMs / FORK_RESTRIKE_MS));
        for (int i = 0; i < angle.length; i++) {
            // Within one window, each fork uses the same sequence of draws (one angle and five
            // joints), so its shape is identical on every frame of that window.
            double a = angle[i] + (re.nextDouble() - 0.5) * 0.4;        // 角度抖动
            // Length reaches full size only at full rise, starting from 60%.
            double len = r * (0.55 + 0.4 * reach[i]) * Math.min(1.0, 0.6 + 0.4 * rise);
            int segs = 6;
            double[] fx = new double[segs + 1], fy = new double[segs + 1];
            for (int k = 0; k <= segs; k++) {
                double d = len * k / segs;
                // Jitter is applied across the fork direction, so both endpoints stay on the
                // straight centre-to-tip line.
                double jitter = (k == 0 || k == segs) ? 0.0 : (re.nextDouble() - 0.5) * r * 0.22;   // 两端不抖
                fx[k] = x + Math.cos(a) * d - Math.sin(a) * jitter;
                fy[k] = y + Math.sin(a) * d + Math.cos(a) * jitter;
            }
            gc.setStroke(withAlpha(tint, 0.55 * fade));
            gc.setLineWidth(Math.max(1.5, size * 0.04 * fade));
            gc.strokePolyline(fx, fy, segs + 1);
            gc.setStroke(withAlpha(Color.WHITE, 0.95 * fade));
            gc.setLineWidth(Math.max(0.8, size * 0.012));
            gc.strokePolyline(fx, fy, segs + 1);
        }
    }

    /**
     * 内爆：暗色涡核 + 向内收缩的外环 + 旋入中心的亮点。
     */
    private void implode(GraphicsContext gc, double r, double rise, double f, double fade) {
        gc = LightLayer.painted(gc);
        // The core grows to 0.5r at full rise and then shrinks to 40% of that size during the
        // fade.
        double coreR = r * (0.2 + 0.3 * rise) * (1.0 - 0.6 * f);
        gc.setFill(new RadialGradient(0, 0, x, y, coreR, false, CycleMethod.NO_CYCLE,
                new Stop(0.0, Color.color(0.03, 0, 0.06, 0.85 * fade)),
                new Stop(0.6, tint.deriveColor(0, 1, 0.35, 0.6 * fade)),
                new Stop(1.0, tint.deriveColor(0, 1, 0.35, 0.0))));
        gc.fillOval(x - coreR, y - coreR, coreR * 2, coreR * 2);   // 暗涡核

        gc = LightLayer.additive(gc);
        // The rim shrinks from 0.95r toward 0.25r and reaches its minimum when rise + f ≥ 1.6.
        double rimR = r * (0.95 - 0.7 * Math.min(1.0, (rise + f) / 1.6));   // 外环向内收
        gc.setStroke(withAlpha(tint, 0.6 * fade));
        gc.setLineWidth(Math.max(1.0, size * 0.02));
        gc.strokeOval(x - rimR, y - rimR * 0.8, rimR * 2, rimR * 1.6);

        double in = Math.min(1.0, 0.3 * rise + 0.8 * f);   // 吸入进度
        for (int i = 0; i < angle.length; i++) {
            // As in goes from 0 to 1, each point turns by 1.4 rad while its distance drops from
            // 0.9 to 0.1 of its starting scale, which traces an inward spiral.
            double a = phase[i] * Math.PI * 2 + in * 1.4;
            double dd = r * (0.9 - 0.8 * in) * (0.7 + 0.3 * reach[i]);
            double mx = x + Math.cos(a) * dd;
            // The 0.85 factor flattens the orbit vertically to match the squashed rim.
            double my = y + Math.sin(a) * dd * 0.85;
            glow(gc, mx, my, size * 0.04 * width[i], tint, 0.8 * fade);
        }
    }

    /**
     * 光柱：自上而下的竖直光带 + 闪核 + 放射状短线。
     */
    private void rays(GraphicsContext gc, double r, double rise, double f, double fade) {
        gc = LightLayer.additive(gc);
        double w = r * 0.55 * (1.0 - 0.7 * f) * (0.5 + 0.5 * rise);
        // The band runs from 1.4 cells above the centre down to 0.6r below it.
        double top = y - size * 1.4, bottom = y + r * 0.6;
        // The band starts at 40% of its height and reaches full length once rise ≥ 0.6, growing
        // down from the top.
        double barH = (bottom - top) * Math.min(1.0, 0.4 + rise);
        // The horizontal gradient is in absolute coordinates: transparent at both edges and bright
        // at x, which gives a soft-edged column.
        gc.setFill(new LinearGradient(x - w, 0, x + w, 0, false, CycleMethod.NO_CYCLE,
                new Stop(0.0, withAlpha(tint, 0.0)),
                new Stop(0.5, Color.color(1, 1, 0.92, 0.7 * fade)),
                new Stop(1.0, withAlpha(tint, 0.0))));
        gc.fillRect(x - w, top, w * 2, barH);
        gc = core(gc, r * 0.35 * (0.6 + 0.4 * fade), fade);
        for (int i = 0; i < angle.length; i++) {
            double a = phase[i] * Math.PI * 2;
            // Short lines start at 35% of their length, so they leave a gap around the core.
            double len = r * (0.5 + 0.5 * reach[i]) * (0.6 + 0.4 * rise + 0.3 * f);
            gc.setStroke(withAlpha(Color.WHITE.interpolate(tint, 0.5), 0.6 * fade));
            gc.setLineWidth(Math.max(0.6, size * 0.01));
            gc.strokeLine(x + Math.cos(a) * len * 0.35, y + Math.sin(a) * len * 0.35,
                    x + Math.cos(a) * len, y + Math.sin(a) * len);
        }
    }

    /**
     * 溅水：朝出射方向的弧 + 向上抛出后受重力下落的水珠。
     */
    private void splash(GraphicsContext gc, double r, double t, double rise, double f, double fade) {
        gc = LightLayer.painted(gc);
        double arcR = r * (0.45 + 0.4 * Math.min(1.0, rise * 0.5 + f));
        // JavaFX arc angles are in degrees measured counter-clockwise from three o'clock. The 140°
        // arc spans facing ± 70°, so it opens to the right for dir ≥ 0 and to the left for dir <
        // 0.
        double facing = dir < 0 ? 180.0 : 0.0;   // 弧开口朝出射方向
        gc.setStroke(withAlpha(Color.WHITE.interpolate(tint, 0.5), 0.75 * fade));
        gc.setLineWidth(Math.max(1.0, size * 0.045 * fade));
        gc.strokeArc(x - arcR, y - arcR, arcR * 2, arcR * 2, facing - 70, 140, ArcType.OPEN);
        double s = t / 1000.0;   // 秒
        double g = r * 14.0;
        for (int i = 0; i < angle.length; i++) {
            // 以正上方为中心散开，有方向时向出射方向偏
            double a = -Math.PI / 2 + (phase[i] - 0.5) * 2.4 + (dir == 0 ? 0.0 : 0.5 * Math.signum(dir));
            double v = r * (2.4 + 1.6 * reach[i]);
            double dx = Math.cos(a) * v * s;
            // Projectile motion under g = 14r: droplets rise, stop, and then fall below the
            // centre.
            double dy = Math.sin(a) * v * s + 0.5 * g * s * s;
            double rr = size * 0.022 * width[i];
            gc.setFill(withAlpha(tint, 0.8 * fade));
            gc.fillOval(x + dx - rr, y + dy - rr, rr * 2, rr * 2);
            gc.setFill(withAlpha(Color.WHITE, 0.8 * fade));   // 高光
            gc.fillOval(x + dx - rr * 0.4, y + dy - rr * 0.5, rr * 0.6, rr * 0.6);
        }
    }

    /** 飞尘：缓慢漂浮上升、逐渐变小淡去的光点。 */
    private void motes(GraphicsContext gc, double r, double t, double fade) {
        gc = LightLayer.additive(gc);
        for (int i = 0; i < angle.length; i++) {
            // life runs 0–1 once with no respawn; faster-phase motes finish earlier, so they
            // vanish in a staggered order.
            double life = Math.min(1.0, t / (peakMs + fadeMs) * (1.1 + 0.5 * phase[i]));
            double sx = x + (phase[i] - 0.5) * r * 0.8;
            // The % 1 trick spreads start heights from 0.4r below the centre to 0.4r above it.
            double sy = y + r * (0.4 - 0.8 * ((phase[i] * 7) % 1));
            double mx = sx + Math.sin(t * 0.008 + i * 1.7) * r * 0.1;   // 左右漂
            double my = sy - life * r * (0.8 + 0.4 * reach[i]);         // 上升
            double rr = size * 0.03 * (1.0 - 0.5 * life);               // 渐缩
            glow(gc, mx, my, rr * 3.0, tint, 0.55 * (1.0 - life) * fade);
            gc.setFill(withAlpha(Color.WHITE.interpolate(tint, 0.4), (1.0 - life) * fade));
            gc.fillOval(mx - rr * 0.5, my - rr * 0.5, rr, rr);
        }
    }

    /** 气泡：上升变大的气泡，到 popAt 后破裂成外扩淡去的圈。 */
    private void bubbles(GraphicsContext gc, double r, double t, double fade) {
        gc = LightLayer.painted(gc);
        for (int i = 0; i < angle.length; i++) {
            // The 0.1·width term means bubbles start partway through their life, and wider ones
            // start further along.
            double life = Math.min(1.0, t / (peakMs + fadeMs) * (1.0 + 0.6 * phase[i]) + 0.1 * width[i]);
            double bx = x + (phase[i] - 0.5) * r * 0.9 + Math.sin(t * 0.01 + i) * r * 0.04;
            double by = y + r * (0.45 - 0.6 * ((phase[i] * 7) % 1)) - life * r * (0.5 + 0.4 * reach[i]);
            // Bubbles pop between 75% and 95% of their life, depending on phase.
            double popAt = 0.75 + 0.2 * phase[i];                       // 破裂时刻
            double rr = size * (0.02 + 0.03 * life) * width[i];         // 渐大
            if (life < popAt) {
                gc.setFill(withAlpha(tint, 0.3 * fade));                 // 泡体
                gc.fillOval(bx - rr, by - rr, rr * 2, rr * 2);
                gc.setStroke(withAlpha(tint.brighter(), 0.85 * fade));  // 泡膜
                gc.setLineWidth(Math.max(0.6, size * 0.008));
                gc.strokeOval(bx - rr, by - rr, rr * 2, rr * 2);
                gc.setFill(withAlpha(Color.WHITE, 0.7 * fade));          // 高光
                gc.fillOval(bx - rr * 0.5, by - rr * 0.6, rr * 0.5, rr * 0.5);
            } else {   // 破裂圈
                // The pop progress (life − popAt) / (1 − popAt) runs 0–1. The ring grows to 2.5×
                // the bubble radius while its alpha falls to zero.
                double pr = rr * (1.0 + 1.5 * ((life - popAt) / (1.0 - popAt)));
                gc.setStroke(withAlpha(tint, (1.0 - ((life - popAt) / (1.0 - popAt))) * 0.7 * fade));
                gc.setLineWidth(Math.max(0.6, size * 0.006));
                gc.strokeOval(bx - pr, by - pr, pr * 2, pr * 2);
            }
        }
    }

    /** 水滴：错开起步、受重力下落并随速度竖向拉长的液滴。 */
    private void drips(GraphicsContext gc, double r, double t, double fade) {
        gc = LightLayer.painted(gc);
        double s = t / 1000.0;           // 秒
        double g = r * 7.0;              // 下落加速度
        for (int i = 0; i < angle.length; i++) {
            double start = phase[i] * 0.15;   // 起步延迟 (秒)
            // Before its start delay of up to 0.15 s a drip is held at its start point; ss is
            // clamped at 0 so the time squared never comes from a negative value.
            double ss = Math.max(0.0, s - start);
            // The horizontal position uses another particle's phase, three indices ahead with
            // wraparound, so x does not track the start delay.
            double dx = x + (phase[(i + 3) % angle.length] - 0.5) * r * 0.8;
            double dy = y - r * 0.2 + width[i] * r * 0.25 + 0.5 * g * ss * ss; // 0.5·g·t²
            double rr = size * 0.02 * width[i];
            // Stretch is 1 + min(1.5, 4.2·ss), reaching its 2.5× cap after about 0.36 s of
            // falling.
            double stretch = 1.0 + Math.min(1.5, g * ss / r * 0.6);            // 随速度拉长
            gc.setFill(withAlpha(tint, 0.9 * fade));
            gc.fillOval(dx - rr, dy - rr * stretch, rr * 2, rr * 2 * stretch);
            gc.setFill(withAlpha(Color.color(1, 0.6, 0.6), 0.5 * fade));       // 高光
            gc.fillOval(dx - rr * 0.5, dy - rr * stretch * 0.6, rr * 0.5, rr * 0.6);
        }
    }
}
