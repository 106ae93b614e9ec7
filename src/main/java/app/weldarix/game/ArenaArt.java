/*
 * Custom Android views that draw an arena game's screen: a decorative backdrop, an overlay that
 * animates hit, shield, pickup and elimination reactions, an objectives scoreboard built from a
 * JSON match state, circular power meters and a segmented health bar. Each view stores what it
 * shows through a setter that calls invalidate. The animated views compare
 * SystemClock.elapsedRealtime against a stored time window, and they keep calling
 * postInvalidateOnAnimation until that window has passed. Impact, Objectives and Power scale their
 * canvas by display density so they can draw in dp, while Backdrop and Health multiply by density
 * themselves. The static helpers label, icon and alpha at the end of the file are shared by the
 * views.
 */
package app.weldarix.game;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.View;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class ArenaArt {
    /**
     * Reaction colours read by Impact: red for destructive hits on this player, purple for hits
     * that a shield absorbed, green for everything else.
     */
    static final int GREEN = Color.rgb(91, 244, 166);
    static final int RED = Color.rgb(255, 84, 112);
    static final int PURPLE = Color.rgb(180, 151, 255);
    /** Full-screen backdrop for the dark arena surface. */
    static class Backdrop extends View {
        /**
         * One Paint is reused for every draw step, so each step sets its own colour and style.
         * Steps that stroke reset the style to FILL afterwards so that later fills are not drawn
         * as outlines.
         */
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        int color = ArenaActivity.CYAN;
        Shader background;
        Backdrop(Context c) {
            super(c);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }
        /**
         * Clearing the cached shader makes the next onDraw rebuild it with the new colour and
         * current size.
         */
        void color(int value) { color = value; background = null; invalidate(); }

        @Override
        protected void onDraw(Canvas canvas) {
            if (background == null) {
                background = new LinearGradient(
                        0, 0, getWidth(), getHeight(),
                        new int[]{ArenaActivity.NAVY, alpha(color, 255)},
                        new float[]{0f, 1f}, Shader.TileMode.CLAMP);
            }
            // The solid navy base is painted first, and the translucent glow, lines and dots are
            // layered over it.
            canvas.drawColor(ArenaActivity.NAVY);
            // Radial glow centred at 85% of the width on the top edge, fading from the colour at
            // alpha 35 to fully transparent. Math.max keeps the radius positive, because
            // RadialGradient rejects a radius of zero, which a zero-height view would otherwise
            // give.
            p.setShader(new RadialGradient(getWidth() * 0.85f, 0,
                    Math.max(1, getHeight() * 0.9f),
                    alpha(color, 35), 0, Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, getWidth(), getHeight(), p);
            // The shader is cleared so the grid lines and dots use the plain paint colour.
            p.setShader(null);
            p.setColor(alpha(color, 16));
            p.setStrokeWidth(1);
            float density = getResources().getDisplayMetrics().density;
            // Faint horizontal rules start 60dp down and repeat every 48dp. At density 2 they fall
            // at 120, 216, 312 px and so on.
            for (float y = 60 * density; y < getHeight();
                    y += 48 * density) {
                canvas.drawLine(0, y, getWidth(), y, p);
            }
            p.setColor(alpha(Color.WHITE, 75));
            // 28 dots are placed by fixed modular formulas, so they land in the same spots on
            // every frame and scale with the view. For i=1, x=(97+23)%997=120, which is about 0.12
            // of the width, and y=(173+61)%991=234, about 0.24 of the height. Every fifth dot
            // (i=0, 5, 10, …) is drawn at 1.5dp, the others at 0.65dp.
            for (int i = 0; i < 28; i++) {
                float x = ((i * 97 + 23) % 997) / 997f * getWidth();
                float y = ((i * 173 + 61) % 991) / 991f * getHeight();
                canvas.drawCircle(x, y,
                        (i % 5 == 0 ? 1.5f : 0.65f) * density, p);
            }
        }
    }

    /** Overlay that plays hit, shield, pickup and elimination reactions. */
    static class Impact extends View {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        /**
         * End time, in elapsedRealtime milliseconds, of the current pulse animation. 0 or any past
         * value means no pulse is running.
         */
        long until;
        long started;
        /**
         * Separate, much shorter 180 ms window for the flash started by trigger. It is independent
         * of until/started.
         */
        long triggerUntil;
        long triggerStarted;
        int triggerColor;
        int color;
        int damage;
        int accent = ArenaActivity.CYAN;
        String text = "";
        String effect = "";
        /**
         * received is the `mine` flag of the last pulse, dead comes from state and shows the
         * static defeat overlay, and solo selects the spectator wording in defeat.
         */
        boolean received;
        boolean dead;
        boolean solo;
        /**
         * Shapes are built once in local units around (0,0) and are later translated and scaled by
         * shield, crack and shatter.
         */
        final Path shieldPath = new Path();
        final Path[] shards = new Path[6];
        final Path cracks = new Path();
        /**
         * Six vertices of the shield hexagon in screen coordinates (y down), clockwise from the
         * top point (0,-50) through upper-right, lower-right, bottom, lower-left and upper-left.
         */
        final float[] sx = {0f, 44f, 36f, 0f, -36f, -44f};
        final float[] sy = {-50f, -32f, 22f, 52f, 22f, -32f};

        Impact(Context c) {
            super(c);
            setClickable(false);
            setFocusable(false);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            // The outline and the six shards are built in one pass. Shard i is the triangle from
            // the centre to vertex i and vertex (i+1)%6, so shard 5 wraps back to vertex 0 and
            // together the shards tile the whole hexagon.
            for (int i = 0; i < 6; i++) {
                if (i == 0) shieldPath.moveTo(sx[i], sy[i]);
                else shieldPath.lineTo(sx[i], sy[i]);
                Path shard = new Path();
                shard.moveTo(0, 0);
                shard.lineTo(sx[i], sy[i]);
                shard.lineTo(sx[(i + 1) % 6], sy[(i + 1) % 6]);
                shard.close();
                shards[i] = shard;
            }
            shieldPath.close();
            // The main crack zig-zags from just above the top vertex down to the bottom. Each
            // later moveTo starts a branch at a bend of that main line and runs it out to a
            // hexagon vertex: (44,-32), (-36,22) and (36,22).
            cracks.moveTo(0, -51);
            cracks.lineTo(-8, -24);
            cracks.lineTo(5, -10);
            cracks.lineTo(-5, 5);
            cracks.lineTo(9, 21);
            cracks.lineTo(0, 52);
            cracks.moveTo(5, -10);
            cracks.lineTo(24, -14);
            cracks.lineTo(44, -32);
            cracks.moveTo(-5, 5);
            cracks.lineTo(-28, 11);
            cracks.lineTo(-36, 22);
            cracks.moveTo(9, 21);
            cracks.lineTo(22, 19);
            cracks.lineTo(36, 22);
        }

        /**
         * Starts the 180 ms flash in the given colour. Nothing happens while eliminated or when
         * the system has animations turned off, so in those cases no flash is ever drawn.
         */
        void trigger(int value) {
            if (dead || !ValueAnimator.areAnimatorsEnabled()) {
                return;
            }
            triggerColor = value;
            triggerStarted = SystemClock.elapsedRealtime();
            triggerUntil = triggerStarted + 180;
            invalidate();
        }

        /**
         * Without an amount, a HIT shows the generic impact caption instead of a hp loss.
         */
        void pulse(String event, boolean mine) {
            pulse(event, mine, 0);
        }

        /**
         * Maps an event name to a localized caption. `mine` changes the wording only for HIT,
         * SHIELD_HIT and ELIMINATED. An unrecognized event gives an empty message, and the method
         * returns before touching any state.
         */
        void pulse(String event, boolean mine, int amount) {
            String message;
            switch (event) {
                case "HIT": message = LanguageUi.text(getContext(),
                        mine ? R.string.ui_te_han_alcanzado_c2f63
                                : R.string.ui_acierto_a6d69);
                    break;
                case "SHIELD_HIT": message = LanguageUi.text(getContext(),
                        mine ? R.string.ui_escudo_impactado_0d8fd
                                : R.string.ui_escudo_alcanzado_9fad2);
                    break;
                case "ELIMINATED": message = LanguageUi.text(getContext(),
                        mine ? R.string.ui_eliminado_d5557
                                : R.string.ui_rival_eliminado_1eb83);
                    break;
                case "BOX_HEAL": message = LanguageUi.text(getContext(),
                        R.string.ui_vida_recuperada_a63e6);
                    break;
                case "BOX_DOUBLE": message = LanguageUi.text(getContext(),
                        R.string.ui_doble_dano_5875b);
                    break;
                case "BOX_SHIELD":
                case "SHIELD": message = LanguageUi.text(getContext(),
                        R.string.ui_escudo_activo_1861d);
                    break;
                case "RESTORED": message = LanguageUi.text(getContext(),
                        R.string.ui_de_vuelta_521db);
                    break;
                case "FLAG_TAKEN": message = LanguageUi.text(getContext(),
                        R.string.ui_llevas_la_bandera_6af4c);
                    break;
                case "FLAG_CAPTURE": message = LanguageUi.text(getContext(),
                        R.string.ui_bandera_entregada_bf2b5);
                    break;
                case "ZONE_CAPTURE": message = LanguageUi.text(getContext(),
                        R.string.ui_base_conquistada_414bb);
                    break;
                default: message = "";
            }
            if (message.isEmpty()) {
                return;
            }
            // A new pulse cancels any flash still running, so the two overlays are not drawn on
            // top of each other.
            triggerUntil = 0;
            text = message;
            effect = event;
            received = mine;
            damage = amount;
            // Only events aimed at this player that ImpactCue.combat accepts count as destructive.
            // Those are purple for SHIELD_HIT and red otherwise, and every other pulse is green.
            boolean destructiveReaction = mine && ImpactCue.combat(event);
            color = destructiveReaction
                    ? (event.equals("SHIELD_HIT") ? PURPLE : RED)
                    : GREEN;
            started = SystemClock.elapsedRealtime();
            // Durations are 2000 ms for this player's own elimination, 750 ms for other
            // destructive reactions and 600 ms otherwise. onDraw derives the same duration again
            // from received and effect, so the two places must change together.
            long duration = mine && event.equals("ELIMINATED")
                    ? 2_000 : destructiveReaction ? 750 : 600;
            // With animations disabled, until stays 0, so onDraw never enters its animate branch
            // and the caption is not shown at all.
            until = ValueAnimator.areAnimatorsEnabled()
                    ? started + duration : 0;
            invalidate();
        }

        /**
         * Elimination is a lasting state rather than a timed pulse. It also cancels the flash, and
         * trigger refuses new flashes until dead is cleared.
         */
        void state(boolean eliminated, boolean canSpectate, int arenaColor) {
            dead = eliminated;
            if (eliminated) triggerUntil = 0;
            solo = canSpectate;
            accent = arenaColor;
            invalidate();
        }

        /**
         * Shrinks the text 1px at a time until it fits maxWidth, but never below size 10, so very
         * long text can still overflow. It leaves the paint bold and centre-aligned, and label
         * resets both.
         */
        void centered(Canvas c, String value, float x, float y,
                      float size, int valueColor, float maxWidth) {
            p.setStyle(Paint.Style.FILL);
            p.setTypeface(Typeface.DEFAULT_BOLD);
            p.setTextSize(size);
            while (p.measureText(value) > maxWidth && size > 10) {
                size -= 1;
                p.setTextSize(size);
            }
            p.setTextAlign(Paint.Align.CENTER);
            p.setColor(valueColor);
            c.drawText(value, x, y, p);
        }

        /**
         * Draws the hexagon centred at (cx,cy): a faint fill at 35*opacity alpha, then an outline
         * at full 255*opacity. The stroke width of 3 is in local units, so it scales with `scale`.
         */
        void shield(Canvas c, float cx, float cy, float scale,
                    int valueColor, float opacity) {
            c.save();
            c.translate(cx, cy);
            c.scale(scale, scale);
            p.setStyle(Paint.Style.FILL);
            p.setColor(alpha(valueColor, (int) (35 * opacity)));
            c.drawPath(shieldPath, p);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(3);
            p.setColor(alpha(valueColor, (int) (255 * opacity)));
            c.drawPath(shieldPath, p);
            p.setStyle(Paint.Style.FILL);
            c.restore();
        }

        /**
         * Draws the crack path twice: a wide, dim red stroke as a glow, then a thin white line on
         * top of it.
         */
        void crack(Canvas c, float cx, float cy, float scale, float opacity) {
            c.save();
            c.translate(cx, cy);
            c.scale(scale, scale);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeCap(Paint.Cap.ROUND);
            p.setStrokeWidth(5);
            p.setColor(alpha(RED, (int) (65 * opacity)));
            c.drawPath(cracks, p);
            p.setStrokeWidth(1.6f);
            p.setColor(alpha(Color.WHITE, (int) (240 * opacity)));
            c.drawPath(cracks, p);
            p.setStyle(Paint.Style.FILL);
            c.restore();
        }

        /**
         * Damage reaction for a HIT on this player. fade stays 1 for the first two thirds and then
         * drops linearly to 0, so progress 0.8 gives (0.2)*3=0.6. Drawing is clipped to the band
         * between 86dp from the top and 76dp from the bottom.
         */
        void damaged(Canvas c, float w, float h, float progress,
                     float cx, float cy) {
            float fade = Math.min(1f, (1f - progress) * 3f);
            c.save();
            c.clipRect(0, 86, w, h - 76);
            p.setColor(alpha(RED, (int) (27 * fade)));
            c.drawRect(0, 86, w, h - 76, p);
            // The red border closes in by `collapse` on each side. With w=360 and h=640 the full
            // inset is min(136.8, 155.1)=136.8dp at progress 1, and the stroke thins from 7 to 3
            // as it goes.
            float collapse = progress * Math.min(w * 0.38f,
                    (h - 170f) * 0.33f);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(3 + 4 * (1f - progress));
            p.setColor(alpha(RED, (int) (220 * fade)));
            c.drawRoundRect(4 + collapse, 96 + collapse,
                    w - 4 - collapse, h - 84 - collapse,
                    18, 18, p);
            p.setStyle(Paint.Style.FILL);
            // Cracks appear only after the first 8% (60 ms of 750), so the border pulse is seen
            // first.
            if (progress > .08f) {
                crack(c, cx, cy - 32, 1.3f, fade);
            }
            p.setColor(alpha(ArenaActivity.NAVY, (int) (235 * fade)));
            c.drawRoundRect(12, cy + 18, w - 12,
                    cy + 89, 14, 14, p);
            centered(c, text, cx, cy + 42, 16,
                    alpha(RED, (int) (255 * fade)), w - 40);
            // A positive damage shows "-N" followed by the localized hp suffix. 0, the default
            // from the two-argument pulse, shows the generic impact word instead.
            centered(c, damage > 0
                            ? "-" + damage + LanguageUi.text(getContext(),
                            R.string.ui_vida_ede25)
                            : LanguageUi.text(getContext(),
                                    R.string.ui_impacto_ddf05),
                    cx, cy + 75, 29,
                    alpha(Color.WHITE, (int) (255 * fade)), w - 40);
            c.restore();
        }

        /**
         * Shield-hit reaction for this player. The bubble radius is a quarter of the width, capped
         * at 72dp, and it sits 24dp above cy.
         */
        void bubble(Canvas c, float w, float h, float progress,
                    float cx, float cy) {
            float fade = Math.min(1f, (1f - progress) * 3f);
            float radius = Math.min(w * 0.25f, 72f);
            c.save();
            c.clipRect(0, 86, w, h - 76);
            c.save();
            // sin(4πp) gives two full wobble cycles, damped to nothing by (1-p). The scale around
            // the bubble centre squashes the width by up to 11% while it stretches the height by
            // up to 8%.
            float wobble = (float) Math.sin(progress * Math.PI * 4f)
                    * (1f - progress);
            c.scale(1f - wobble * .11f, 1f + wobble * .08f, cx, cy - 24);
            p.setColor(alpha(PURPLE, (int) (40 * fade)));
            c.drawCircle(cx, cy - 24, radius, p);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(7);
            p.setColor(alpha(PURPLE, (int) (50 * fade)));
            c.drawCircle(cx, cy - 24, radius + 3, p);
            p.setStrokeWidth(2.5f);
            p.setColor(alpha(PURPLE, (int) (255 * fade)));
            c.drawCircle(cx, cy - 24, radius, p);
            p.setStyle(Paint.Style.FILL);
            // A 46dp icon at (cx-23, cy-47) has its centre exactly at the bubble centre (cx,
            // cy-24).
            icon(c, p, "shield", cx - 23, cy - 47, 46,
                    alpha(PURPLE, (int) (255 * fade)));
            // The inner restore ends the wobble scaling, so the ripple and the captions below are
            // drawn undistorted.
            c.restore();
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(2);
            p.setColor(alpha(Color.WHITE, (int) (160 * fade)));
            // The ripple grows from 7 to 29dp at the bubble's upper-right edge.
            float ripple = 7 + progress * 22;
            c.drawCircle(cx + radius * .72f,
                    cy - 24 - radius * .62f, ripple, p);
            p.setStyle(Paint.Style.FILL);
            p.setColor(alpha(ArenaActivity.NAVY, (int) (240 * fade)));
            c.drawRoundRect(12, cy + radius - 8, w - 12,
                    cy + radius + 50, 12, 12, p);
            centered(c, LanguageUi.text(getContext(),
                            R.string.ui_escudo_impactado_b9ed1),
                    cx, cy + radius + 14, 18,
                    alpha(PURPLE, (int) (255 * fade)), w - 34);
            centered(c, LanguageUi.text(getContext(),
                            R.string.ui_vida_intacta_8c874),
                    cx, cy + radius + 36, 12,
                    alpha(Color.WHITE, (int) (255 * fade)), w - 34);
            c.restore();
        }

        /**
         * Elimination sequence for this player over 2 s. The dark cover deepens from alpha 150 to
         * 215 during the first half.
         */
        void shatter(Canvas c, float w, float h, float progress,
                     float cx, float cy) {
            c.save();
            c.clipRect(0, 86, w, h - 76);
            float dim = Math.min(1f, progress * 2f);
            p.setColor(alpha(ArenaActivity.NAVY,
                    (int) (150 + dim * 65)));
            c.drawRect(0, 86, w, h - 76, p);
            // For the first 24% (480 ms) the shield stays whole and red while cracks fade in over
            // the first 1/7 of the sequence, about 286 ms.
            if (progress < .24f) {
                shield(c, cx, cy - 35, 1.2f, RED, 1f);
                crack(c, cx, cy - 35, 1.2f,
                        Math.min(1f, progress * 7f));
            } else {
                // burst runs from 0 to 1 between progress .24 and .89, and the shards fade out as
                // it rises.
                float burst = Math.min(1f,
                        (progress - .24f) / .65f);
                float fade = 1f - burst;
                for (int i = 0; i < 6; i++) {
                    // angle = (-0.5 + i/3)π, so shard 0 flies straight up and each later shard is
                    // 60° further clockwise on screen. The vertical offset adds burst²*55, which
                    // makes the pieces sag downward as they spread.
                    float angle = (float) ((-0.5
                            + (i / 6.0) * 2) * Math.PI);
                    float dx = (float) Math.cos(angle)
                            * burst * w * .5f;
                    float dy = (float) Math.sin(angle)
                            * burst * 120f
                            + burst * burst * 55f;
                    c.save();
                    c.translate(cx + dx, cy - 35 + dy);
                    // Spin is symmetric about the middle: at full burst shard 0 has turned -137.5°
                    // and shard 5 +137.5°.
                    c.rotate((i - 2.5f) * burst * 55f);
                    p.setStyle(Paint.Style.FILL);
                    p.setColor(alpha(RED, (int) (95 * fade)));
                    c.drawPath(shards[i], p);
                    p.setStyle(Paint.Style.STROKE);
                    p.setStrokeWidth(1.5f);
                    p.setColor(alpha(Color.WHITE, (int) (230 * fade)));
                    c.drawPath(shards[i], p);
                    c.restore();
                }
                p.setStyle(Paint.Style.FILL);
            }
            // The defeat panel fades in from progress .42 and is fully opaque at .68.
            if (progress > .42f) {
                defeat(c, w, h, cx, cy,
                        Math.min(1f, (progress - .42f) / .26f));
            }
            c.restore();
        }

        /**
         * Defeat panel used both at the end of shatter and by the static dead overlay. The QR/NFC
         * return hint is added only when the player is not a spectator.
         */
        void defeat(Canvas c, float w, float h, float cx, float cy,
                    float opacity) {
            p.setColor(alpha(ArenaActivity.NAVY,
                    (int) (230 * opacity)));
            c.drawRoundRect(10, cy - 5, w - 10, cy + 90, 15, 15, p);
            centered(c, LanguageUi.text(getContext(),
                            R.string.ui_eliminado_0fc8d), cx, cy + 33, 31,
                    alpha(RED, (int) (255 * opacity)), w - 32);
            centered(c, solo
                            ? LanguageUi.text(getContext(),
                                    R.string.ui_espectador_espera_la_revancha_0b523)
                            : LanguageUi.text(getContext(),
                                    R.string.ui_vuelve_a_tu_base_d9eb5),
                    cx, cy + 60, 12,
                    alpha(Color.WHITE, (int) (255 * opacity)), w - 32);
            if (!solo) {
                centered(c, LanguageUi.text(getContext(),
                                R.string.ui_escanea_el_qr_o_acerca_nfc_14579), cx,
                        cy + 79, 11,
                        alpha(ArenaActivity.MUTED, (int) (255 * opacity)), w - 32);
            }
        }

        @Override
        protected void onDraw(Canvas raw) {
            // Sizes are divided by density and the canvas is scaled by it, so every coordinate
            // below is in dp.
            float density = getResources().getDisplayMetrics().density;
            float w = getWidth() / density;
            float h = getHeight() / density;
            raw.save();
            raw.scale(density, density);
            long now = SystemClock.elapsedRealtime();
            float cx = w / 2;
            float cy = h * .45f;
            // animate is true while a pulse window is open. shatter is true only while this
            // player's own elimination is animating.
            boolean animate = until > now;
            boolean shatter = animate && received
                    && effect.equals("ELIMINATED");
            if (triggerUntil > now && !dead) {
                // The reticle radius goes from 30 down to 16 at mid-flash and back to 30, while
                // its opacity falls linearly to 0 over the 180 ms.
                float progress = Math.min(1f,
                        (now - triggerStarted) / 180f);
                float opacity = 1f - progress;
                float radius = 30
                        - (float) Math.sin(progress * Math.PI) * 14;
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(2);
                p.setColor(alpha(triggerColor, (int) (230 * opacity)));
                raw.drawRoundRect(3, 3, w - 3, h - 3, 16, 16, p);
                p.setStrokeWidth(2.2f);
                raw.drawCircle(cx, cy, radius, p);
                // Four short ticks at 0°, 90°, 180° and 270° around the reticle, drawn by rotating
                // the canvas about the centre.
                for (int i = 0; i < 4; i++) {
                    raw.save();
                    raw.rotate(i * 90, cx, cy);
                    raw.drawLine(cx + radius + 3, cy, cx + radius + 8, cy, p);
                    raw.restore();
                }
                p.setStyle(Paint.Style.FILL);
                raw.drawCircle(cx, cy, 2.5f, p);
                // Keeps redrawing only while the flash window is open. Once it passes, the
                // condition fails and the loop stops.
                postInvalidateOnAnimation();
            }
            // The static defeat overlay is held back while the shatter animation runs, then takes
            // over as soon as until has passed.
            if (dead && !shatter) {
                p.setColor(alpha(ArenaActivity.NAVY, 205));
                raw.drawRect(0, 86, w, h - 76, p);
                shield(raw, cx, cy - 50, .65f, RED, .7f);
                defeat(raw, w, h, cx, cy, 1f);
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(4);
                p.setColor(RED);
                raw.drawRoundRect(3, 88, w - 3, h - 78, 14, 14, p);
                p.setStyle(Paint.Style.FILL);
            }
            if (animate) {
                // Must match the durations chosen in pulse. Otherwise progress would reach 1 too
                // early or too late relative to until.
                float duration = received && effect.equals("ELIMINATED")
                        ? 2_000f
                        : received && ImpactCue.combat(effect)
                        ? 750f : 600f;
                float progress = Math.max(0f, Math.min(1f,
                        (now - started) / duration));
                // A HIT or SHIELD_HIT that was not aimed at this player falls through to the
                // generic banner below.
                if (received && effect.equals("HIT")) {
                    damaged(raw, w, h, progress, cx, cy);
                } else if (received && effect.equals("SHIELD_HIT")) {
                    bubble(raw, w, h, progress, cx, cy);
                } else if (shatter) {
                    shatter(raw, w, h, progress, cx, cy);
                } else {
                    // The banner stays fully opaque until its last 200 ms and then fades. With 100
                    // ms left, opacity is 0.5.
                    float opacity = Math.min(1f,
                            (until - now) / 200f);
                    p.setStyle(Paint.Style.STROKE);
                    p.setStrokeWidth(6);
                    p.setColor(alpha(color, (int) (210 * opacity)));
                    raw.drawRoundRect(3, 3, w - 3, h - 3, 16, 16, p);
                    p.setStyle(Paint.Style.FILL);
                    p.setColor(alpha(ArenaActivity.NAVY,
                            (int) (240 * opacity)));
                    raw.drawRoundRect(10, h * .30f, w - 10,
                            h * .30f + 50, 12, 12, p);
                    centered(raw, text, cx, h * .30f + 32, 20,
                            alpha(color, (int) (255 * opacity)), w - 34);
                }
                postInvalidateOnAnimation();
            }
            raw.restore();
        }
    }

    /**
     * Scoreboard drawn from a JSON match state with the keys mode, teams, players, objectives and
     * config. Nothing is drawn until state has been called.
     */
    static class Objectives extends View {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        JSONObject state;
        Objectives(Context c) {
            super(c);
            setContentDescription(
                    LanguageUi.text(getContext(), R.string.ui_objetivos_de_la_partida_a0627));
        }

        void state(JSONObject value) {
            state = value;
            // The content description names the localized mode, defaulting to TEAMS when mode is
            // absent.
            setContentDescription(LanguageUi.mode(getContext(), value.optString("mode", "TEAMS"))
                    + LanguageUi.text(getContext(),
                            R.string.ui_marcador_de_equipos_y_bases_de_la_partida_5ec3d));
            invalidate();
        }

        /**
         * Looks up the team with this id and parses its colour string. A missing team or an
         * unparsable colour gives MUTED, and parse errors are swallowed.
         */
        int color(String id) {
            JSONArray teams = state.optJSONArray("teams");
            if (teams != null) {
                for (int i = 0; i < teams.length(); i++) {
                    JSONObject t = teams.optJSONObject(i);
                    if (t.optString("id").equals(id)) {
                        try {
                            return Color.parseColor(t.optString("color"));
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
            return ArenaActivity.MUTED;
        }
        /**
         * Team display name, or the localized neutral label when no team has this id, as with an
         * unowned zone.
         */
        String team(String id) {
            JSONArray teams = state.optJSONArray("teams");
            if (teams != null) {
                for (int i = 0; i < teams.length(); i++)
                    if (teams.optJSONObject(i).optString("id").equals(id)) {
                        return teams.optJSONObject(i).optString("name");
                    }
            }
            return LanguageUi.text(getContext(), R.string.ui_neutral_4bd29);
        }

        /**
         * Alias of the player with this id, or the localized rival label when none matches.
         */
        String player(String id) {
            JSONArray players = state.optJSONArray("players");
            if (players != null) {
                for (int i = 0; i < players.length(); i++)
                    if (players.optJSONObject(i).optString("id").equals(id)) {
                        return players.optJSONObject(i).optString("alias");
                    }
            }
            return LanguageUi.text(getContext(), R.string.ui_rival_dca34);
        }

        @Override
        protected void onDraw(Canvas raw) {
            if (state == null) {
                return;
            }
            float density = getResources().getDisplayMetrics().density;
            raw.save();
            raw.scale(density, density);
            float w = getWidth() / density;
            float h = getHeight() / density;
            // Views smaller than 40dp in either direction draw nothing. The restore before
            // returning balances the save above.
            if (h < 40 || w < 40) {
                raw.restore();
                return;
            }
            String mode = state.optString("mode", "TEAMS");
            JSONObject objectives = state.optJSONObject("objectives");
            JSONObject config = state.optJSONObject("config");
            JSONArray teams = state.optJSONArray("teams");
            JSONArray players = state.optJSONArray("players");
            // Header icon by mode: flag for CTF, zone for DOMINATION, crown for ROYALE, and any
            // other name falls to icon's default crosshair.
            String icon = mode.equals("CTF")
                    ? "flag" : mode.equals("DOMINATION")
                    ? "zone" : mode.equals("ROYALE")
                    ? "crown" : "aim";
            icon(raw, p, icon, 2, 3, 18, ArenaActivity.CYAN);
            // DOMINATION shows its point goal and CTF its capture goal, with 0 when config is
            // missing. Other modes show the localized mode name, uppercased with Locale.ROOT so
            // the casing does not depend on the device language.
            label(raw, p, mode.equals("DOMINATION")
                            ? LanguageUi.text(getContext(), R.string.ui_dominar_3cdaf)
                            + (config == null ? 0 : config.optInt("dominationGoal"))
                            + " PTS"
                            : mode.equals("CTF")
                            ? LanguageUi.text(getContext(),
                                    R.string.ui_bandera_meta_eef8b)
                            + (config == null ? 0 : config.optInt("captureGoal"))
                            : LanguageUi.mode(getContext(), mode).toUpperCase(Locale.ROOT),
                    28, 17, 12, Color.WHITE, w - 32);
            // ROYALE shows only a count of players with hp above 0 and returns before any cards
            // are drawn.
            if (mode.equals("ROYALE")) {
                int alive = 0;
                if (players != null) {
                    for (int i = 0; i < players.length(); i++)
                        if (players.optJSONObject(i).optInt("hp") > 0) {
                            alive++;
                        }
                }
                // With h=200 and w=300 the circle centre is at 28+172*.48≈110.6 and the radius is
                // min(69.75, 63)=63, so the count is drawn at min(54, 63)=54.
                float cy = 28 + (h - 28) * .48f;
                float radius = Math.min((h - 45) * .45f, w * .21f);
                p.setColor(alpha(ArenaActivity.CYAN, 13));
                raw.drawCircle(w / 2, cy, radius, p);
                icon(raw, p, "crown", w / 2 - 13, cy - radius + 8, 26,
                        ArenaActivity.CYAN);
                p.setTextAlign(Paint.Align.CENTER);
                p.setTypeface(Typeface.DEFAULT_BOLD);
                p.setTextSize(Math.min(54, radius));
                p.setColor(Color.WHITE);
                raw.drawText(Integer.toString(alive), w / 2, cy + 14, p);
                p.setTextSize(10);
                p.setColor(ArenaActivity.MUTED);
                raw.drawText(LanguageUi.text(getContext(), R.string.ui_supervivientes_a3d92), w / 2,
                        cy + radius - 9, p);
                label(raw, p, LanguageUi.text(getContext(),
                                R.string.ui_ultimo_en_pie_sin_reaparicion_6ea17), 4,
                        h - 4, 11, ArenaActivity.MUTED, w - 8);
                raw.restore();
                return;
            }
            // DOMINATION lists zones, and other modes list teams. When objectives is missing,
            // DOMINATION also falls back to teams.
            JSONArray cards = mode.equals("DOMINATION") && objectives != null
                    ? objectives.optJSONArray("zones") : teams;
            if (cards == null || cards.length() == 0) {
                label(raw, p, LanguageUi.text(getContext(), R.string.ui_esperando_objetivos_b0174),
                        4, 48, 13, ArenaActivity.MUTED, w - 8);
                raw.restore();
                return;
            }
            JSONObject scores = objectives == null
                    ? null : objectives.optJSONObject("scores");
            float top = 28;
            // DOMINATION adds a strip of score chips, at most 3 per row. With 4 teams there are 3
            // columns and (4+2)/3=2 rows, each row takes 19dp, and top moves from 28 to
            // 28+38+4=70.
            if (mode.equals("DOMINATION") && teams != null && teams.length() > 0) {
                int scoreColumns = Math.min(3, teams.length());
                int scoreRows = (teams.length() + scoreColumns - 1) / scoreColumns;
                float scoreHeight = 16;
                float chipWidth = (w - 4 * (scoreColumns - 1))
                        / scoreColumns;
                for (int i = 0; i < teams.length(); i++) {
                    JSONObject team = teams.optJSONObject(i);
                    float x = (i % scoreColumns) * (chipWidth + 4);
                    float y = top + (i / scoreColumns) * 19;
                    int accent = color(team.optString("id"));
                    p.setColor(alpha(accent, 24));
                    raw.drawRoundRect(x, y, x + chipWidth, y + scoreHeight,
                            4, 4, p);
                    String value = Integer.toString(scores == null ? 0
                            : scores.optInt(team.optString("id")));
                    p.setTextSize(10);
                    // The score's width is measured at its own size of 10 plus 6dp of padding, and
                    // the team name gets what is left of the chip.
                    float valueWidth = p.measureText(value) + 6;
                    label(raw, p, team.optString("name"), x + 4, y + 11, 9,
                            accent, chipWidth - valueWidth - 7);
                    label(raw, p, value, x + chipWidth - valueWidth,
                            y + 11, 10, Color.WHITE, valueWidth - 2);
                }
                top += scoreRows * 19 + 4;
            }
            // A single card spans the full width, otherwise there are two columns. With h=200,
            // top=28 and 4 cards there are 2 rows of (200-28-6-2)/2=82dp each.
            int columns = cards.length() == 1 ? 1 : 2;
            int rows = (cards.length() + columns - 1) / columns;
            float gap = 6;
            float cardWidth = (w - gap * (columns - 1)) / columns;
            float cardHeight = (h - top - gap * (rows - 1) - 2) / rows;
            // When cards would be under 25dp tall, none are drawn. The header and any score chips
            // stay.
            if (cardHeight < 25) {
                raw.restore();
                return;
            }
            for (int i = 0; i < cards.length(); i++) {
                JSONObject card = cards.optJSONObject(i);
                float x = (i % columns) * (cardWidth + gap);
                float y = top + (i / columns) * (cardHeight + gap);
                String entityId = card.optString("id");
                // Zone cards take the colour of the owning team, and team cards take their own
                // colour.
                String teamId = mode.equals("DOMINATION")
                        ? card.optString("owner") : entityId;
                int accent = color(teamId);
                p.setColor(alpha(accent, 22));
                raw.drawRoundRect(x, y, x + cardWidth, y + cardHeight, 10, 10, p);
                p.setColor(accent);
                // Thin accent stripe along the card's left edge, inset 8dp at top and bottom.
                raw.drawRoundRect(x, y + 8, x + 3, y + cardHeight - 8, 2, 2, p);
                if (mode.equals("DOMINATION")) {
                    float iconSize = Math.min(21, cardHeight * .4f);
                    icon(raw, p, "zone", x + 9, y + 8, iconSize, accent);
                    label(raw, p, card.optString("code"), x + 35, y + 17,
                            12, Color.WHITE, cardWidth - 41);
                    label(raw, p, team(teamId), x + 10, y + cardHeight - 8,
                            Math.max(10, Math.min(12, cardHeight * .22f)),
                            accent, cardWidth - 16);
                } else {
                    // CTF reads each team's score from objectives.scores. Other modes add up the
                    // score of every player whose team matches this card.
                    int score = 0;
                    if (mode.equals("CTF")) {
                        score = scores == null ? 0 : scores.optInt(entityId);
                    } else if (players != null) {
                        for (int pi = 0; pi < players.length(); pi++) {
                            JSONObject player = players.optJSONObject(pi);
                            if (player.optString("team").equals(entityId)) {
                                score += player.optInt("score");
                            }
                        }
                    }
                    label(raw, p, card.optString("name"), x + 10, y + 16, 11,
                            accent, cardWidth - 18);
                    String detail = mode.equals("CTF")
                            ? LanguageUi.text(getContext(), R.string.ui_en_casa_e9894)
                            : LanguageUi.text(getContext(), R.string.ui_puntos_84ae1);
                    // For CTF the detail describes the team's flag: at home, returning when it is
                    // away with no carrier, or carried by the named player. If several flags
                    // match, the last one wins.
                    JSONArray flags = mode.equals("CTF") && objectives != null
                            ? objectives.optJSONArray("flags") : null;
                    if (flags != null) {
                        for (int fi = 0; fi < flags.length(); fi++) {
                            JSONObject flag = flags.optJSONObject(fi);
                            if (flag.optString("team").equals(entityId)) {
                                detail = flag.optBoolean("home")
                                        ? LanguageUi.text(getContext(),
                                                R.string.ui_bandera_en_casa_613ed)
                                        : flag.optString("carrier").isEmpty()
                                        ? LanguageUi.text(getContext(),
                                                R.string.ui_regresando_e678f)
                                        : LanguageUi.text(getContext(), R.string.ui_lleva_21921)
                                        + player(flag.optString("carrier"));
                            }
                        }
                    }
                    // The number size is 34% of the card height, clamped to 16..48dp. With an 82dp
                    // card that gives 27.9, and its baseline sits min(62, 44.9)=44.9dp down. Cards
                    // taller than 90dp put the baseline at 60% of the height.
                    float numberSize = Math.min(48,
                            Math.max(16, cardHeight * .34f));
                    label(raw, p, Integer.toString(score), x + 10,
                            y + (cardHeight > 90 ? cardHeight * .6f
                                    : Math.min(cardHeight - 20, numberSize + 17)),
                            numberSize, Color.WHITE, cardWidth - 16);
                    // The detail line is drawn only on cards at least 51dp tall, so it does not
                    // collide with the number.
                    if (cardHeight >= 51) {
                        label(raw, p, detail, x + 10, y + cardHeight - 7, 9,
                                ArenaActivity.MUTED, cardWidth - 16);
                    }
                }
            }
            raw.restore();
        }
    }

    /**
     * Ring meter with an icon, a caption and a value. Positions are fixed dp offsets that do not
     * depend on the view's height.
     */
    static class Power extends View {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final String symbol;
        final String label;
        int color;
        float progress;
        String value = "—";

        Power(Context c, String symbol, String label, int color) {
            super(c);
            this.symbol = symbol;
            this.label = label;
            this.color = color;
            setFocusable(false);
        }

        /**
         * progress is clamped to 0..1 before drawing. The content description reads "label:
         * value".
         */
        void state(float valueProgress, String valueText) {
            progress = Math.max(0, Math.min(1, valueProgress));
            value = valueText;
            setContentDescription(label + ": " + valueText);
            invalidate();
        }

        @Override
        protected void onDraw(Canvas raw) {
            float density = getResources().getDisplayMetrics().density;
            raw.save();
            raw.scale(density, density);
            float w = getWidth() / density;
            float h = getHeight() / density;
            float cx = w / 2;
            float cy = 21;
            float radius = 17;
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(3);
            p.setColor(alpha(color, 32));
            raw.drawCircle(cx, cy, radius, p);
            // The arc starts at 12 o'clock (-90°) and sweeps clockwise, so 0.25 fills a quarter to
            // 3 o'clock. At 0 the sweep is empty and the icon and ring turn muted.
            p.setColor(progress > 0 ? color : ArenaActivity.MUTED);
            raw.drawArc(cx - radius, cy - radius, cx + radius, cy + radius,
                    -90, progress * 360, false, p);
            p.setStyle(Paint.Style.FILL);
            icon(raw, p, symbol, cx - 10, cy - 10, 20,
                    progress > 0 ? color : ArenaActivity.MUTED);
            p.setTextAlign(Paint.Align.CENTER);
            p.setTypeface(Typeface.create(
                    "sans-serif-medium", Typeface.NORMAL));
            p.setTextSize(9);
            p.setColor(ArenaActivity.MUTED);
            raw.drawText(label, cx, 48, p);
            p.setTextSize(11);
            p.setColor(progress > 0 ? color : Color.WHITE);
            raw.drawText(value, cx, 62, p);
            raw.restore();
        }
    }

    /**
     * Horizontal bar of max segments with the first hp of them filled. It draws in pixels, scaling
     * gaps by density itself.
     */
    static class Health extends View {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        int hp = 0;
        /**
         * state raises max to at least 1, which keeps the segment-width division in onDraw from
         * dividing by zero.
         */
        int max = 3;
        int color = ArenaActivity.CYAN;
        /**
         * lost is how many segments flash red after a hit. damageAt is when that flash started,
         * and 0 means no flash.
         */
        int lost;
        long damageAt;
        Health(Context c) {
            super(c);
            setContentDescription(LanguageUi.text(getContext(), R.string.ui_indicador_de_vida_e73cf));
        }

        void state(int value, int limit, int accent) {
            hp = value;
            max = Math.max(1, limit);
            color = accent;
            setContentDescription(LanguageUi.text(getContext(), R.string.ui_vida_41ef9)
                    + value + LanguageUi.text(getContext(), R.string.ui_de_cf4d5) + limit);
            invalidate();
        }

        /**
         * lost is clamped to 0..max. With animations off, damageAt stays 0 and onDraw skips the
         * flash.
         */
        void damage(int lostHp) {
            lost = Math.min(max, Math.max(0, lostHp));
            damageAt = ValueAnimator.areAnimatorsEnabled()
                    ? SystemClock.elapsedRealtime() : 0;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas c) {
            // With no damage recorded, age is set to 1000 ms, which is already past the 700 ms
            // window.
            long age = damageAt == 0 ? 1_000
                    : SystemClock.elapsedRealtime() - damageAt;
            float progress = Math.min(1f, age / 700f);
            float fade = 1f - progress;
            boolean animate = age < 700;
            c.save();
            if (animate) {
                // The shake is a sine over age in milliseconds at 0.09 rad/ms, a period of about
                // 70 ms. Its amplitude starts at 3dp and shrinks with fade.
                float shake = (float) Math.sin(age * .09f)
                        * getResources().getDisplayMetrics().density * 3
                        * fade;
                c.translate(shake, 0);
            }
            float gap = 4 * getResources().getDisplayMetrics().density;
            // Segment widths share the width left after the gaps. At 300px wide with max 3 and
            // density 2, gaps are 8px and each segment is (300-16)/3≈94.7px.
            float width = (getWidth() - (max - 1) * gap) / max;
            for (int i = 0; i < max; i++) {
                p.setColor(i < hp ? color : alpha(color, 30));
                c.drawRoundRect(i * (width + gap), 4, i * (width + gap) + width,
                        getHeight() - 4, 4, 4, p);
                // Only segments from hp up to hp+lost-1 flash, so the new hp must already be set
                // through state. With hp 1 and lost 2, segments 1 and 2 flash red.
                if (animate && i >= hp && i < hp + lost) {
                    p.setColor(alpha(RED, (int) (245 * fade)));
                    c.drawRoundRect(i * (width + gap), 4, i * (width + gap) + width,
                            getHeight() - 4, 4, 4, p);
                }
            }
            c.restore();
            if (animate) {
                postInvalidateOnAnimation();
            }
        }
    }
    /**
     * Draws left-aligned text, trimming one character at a time until it fits max or one character
     * remains. If anything was cut, the last kept character is replaced by an ellipsis: "Equipo
     * Azul" trimmed to "Equipo A" becomes "Equipo …".
     */
    static void label(Canvas c, Paint p, String raw, float x, float y, float size, int color, float max) {
        p.setColor(color); p.setTextSize(size);
        p.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        p.setTextAlign(Paint.Align.LEFT);
        String text = raw;
        while (p.measureText(text) > max && text.length() > 1) text = text.substring(0, text.length() - 1);
        if (!text.equals(raw) && text.length() > 1) text = text.substring(0, text.length() - 1) + "…";
        c.drawText(text, x, y, p);
    }
    /**
     * Draws a stroked glyph on a 24-unit grid, scaled into a size×size box at (x,y). Unrecognized
     * names, "aim" among them, get the crosshair. The paint is left in FILL style, but with round
     * caps and joins.
     */
    static void icon(Canvas c, Paint p, String name, float x, float y, float size, int color) {
        c.save(); c.translate(x, y); c.scale(size / 24f, size / 24f); p.setColor(color);
        p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(1.8f); p.setStrokeCap(Paint.Cap.ROUND); p.setStrokeJoin(Paint.Join.ROUND);
        Path path = new Path();
        switch (name) {
            case "heart": path.moveTo(12,21); path.cubicTo(-6,10,3,-4,12,6); path.cubicTo(21,-4,30,10,12,21); break;
            case "bolt": path.moveTo(14,1); path.lineTo(4,14); path.lineTo(11,14); path.lineTo(9,23); path.lineTo(21,9); path.lineTo(13,9); path.close(); break;
            case "shield": path.moveTo(12,2); path.lineTo(21,6); path.lineTo(19,16); path.lineTo(12,22); path.lineTo(5,16); path.lineTo(3,6); path.close(); break;
            case "flag": path.moveTo(4,22); path.lineTo(4,3); path.lineTo(20,3); path.lineTo(17,8); path.lineTo(20,13); path.lineTo(4,13); break;
            case "crown": path.moveTo(3,6); path.lineTo(7,11); path.lineTo(12,3); path.lineTo(17,11); path.lineTo(21,6); path.lineTo(19,20); path.lineTo(5,20); path.close(); break;
            // The zone marker draws its circle directly, and its path adds only the pointer below
            // it.
            case "zone": c.drawCircle(12,9,6,p); path.moveTo(6,13); path.lineTo(12,22); path.lineTo(18,13); break;
            case "menu": path.moveTo(4,6); path.lineTo(20,6); path.moveTo(4,12); path.lineTo(20,12); path.moveTo(4,18); path.lineTo(20,18); break;
            default: c.drawCircle(12,12,7,p); path.moveTo(12,1); path.lineTo(12,7); path.moveTo(12,17); path.lineTo(12,23); path.moveTo(1,12); path.lineTo(7,12); path.moveTo(17,12); path.lineTo(23,12); break;
        }
        c.drawPath(path, p); p.setStyle(Paint.Style.FILL); c.restore();
    }
    /**
     * Replaces the alpha byte and keeps the RGB bits. Shift binds tighter than & and |, so RED
     * (0xFFFF5470) with opacity 128 becomes 0x80FF5470.
     */
    static int alpha(int color, int opacity) { return color & 0x00ffffff | opacity << 24; }
}
