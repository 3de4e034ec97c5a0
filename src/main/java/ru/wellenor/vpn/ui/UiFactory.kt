/*
 * Builds rounded drawables, pill labels, icon buttons and status badges in code, converting every
 * dp size to pixels with the display metrics of the Context passed in. The object holds no state,
 * and each call creates new drawables and views, so no drawable is shared between views. The
 * higher-level builders reuse the lower ones: makeLabel and makeFlagBadge draw their backgrounds
 * with roundRect, and all sizes go through the dpToPx and dpToFloat extensions. Every stroke width
 * is truncated to whole pixels and then raised to at least 1 pixel.
 */
package ru.wellenor.vpn.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.util.TypedValue
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import ru.wellenor.vpn.R
import format.TextFormatter

/**
 * Stateless view and drawable factories: each takes a Context and builds
 * a View or a Drawable.
 */
object UiFactory {

    /** Solid-colour rounded rectangle with an optional stroke of [strokeDp]. */
    @JvmStatic
    fun roundRect(ctx: Context, fill: Int, stroke: Int, radiusDp: Float, strokeDp: Float): GradientDrawable =
        GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = radiusDp.dpToFloat(ctx)
            setColor(fill)
            // The outline is skipped when its width is zero or negative, or when the colour is
            // Color.TRANSPARENT (0), so callers pass 0 as the colour to get no outline.
            if (strokeDp > 0f && stroke != Color.TRANSPARENT) {
                // toInt truncates, so 0.3dp at density 2 gives 0.6 and then 0. The value is raised
                // to 1 px so that a thin stroke still shows.
                val sz = strokeDp.dpToPx(ctx).coerceAtLeast(1)
                setStroke(sz, stroke)
            }
        }

    /** Linear gradient rect (top-left → bottom-right). */
    @JvmStatic
    fun gradientBox(ctx: Context, start: Int, end: Int, stroke: Int, radius: Float): GradientDrawable =
        GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(start, end)).apply {
            // The radius here is in dp and is converted like the other radii.
            cornerRadius = radius.dpToFloat(ctx)
            // Only a transparent colour turns the stroke off; its width is always 1dp.
            if (stroke != Color.TRANSPARENT) {
                val sw = 1f.dpToPx(ctx).coerceAtLeast(1)
                setStroke(sw, stroke)
            }
        }

    /** Press/release button selector — same gradient both ways, with a brighter
     * stroke and a slightly dimmer pressed state. */
    @JvmStatic
    fun makeButtonSelector(ctx: Context, radiusDp: Float): StateListDrawable {
        val radius = radiusDp
        val colors = intArrayOf(Color.parseColor("#FF5D35A8"), Color.parseColor("#FF3E4094"))
        val stroke = Color.parseColor("#3DC4B5FD")
        val pressedStroke = Color.parseColor("#55C4B5FD")
        // All four strokes in this selector share this width; only their colour differs.
        val strokeW = 1f.dpToPx(ctx).coerceAtLeast(1)

        val normal = GradientDrawable(GradientDrawable.Orientation.TL_BR, colors).apply {
            cornerRadius = radius.dpToFloat(ctx)
            setStroke(strokeW, stroke)
        }
        val pressed = GradientDrawable(GradientDrawable.Orientation.TL_BR, colors).apply {
            cornerRadius = radius.dpToFloat(ctx)
            setStroke(strokeW, pressedStroke)
            // An alpha of 205 out of 255 draws the pressed state at about 80% opacity.
            alpha = 205
        }
        return StateListDrawable().apply {
            // StateListDrawable uses the first state that matches, and the empty state set matches
            // everything. If normal were added first, the pressed drawable would never be shown.
            addState(intArrayOf(android.R.attr.state_pressed), pressed)
            addState(intArrayOf(), normal)
        }
    }

    /** Icon button: ImageView tinted [tint] over a rounded [fill] background
     * with an optional 1dp [stroke]. */
    @JvmStatic
    fun makeIconButton(
        ctx: Context,
        iconRes: Int,
        tint: Int,
        fill: Int,
        stroke: Int,
        sizeDp: Float,
        paddingDp: Float,
        radiusDp: Float,
    ): android.widget.FrameLayout {
        // The same value is used for width and height, so the button is always square. The
        // LinearLayout.LayoutParams suit a LinearLayout parent.
        val size = sizeDp.dpToPx(ctx)
        val pad = paddingDp.dpToPx(ctx)
        return android.widget.FrameLayout(ctx).apply {
            layoutParams = LinearLayout.LayoutParams(size, size)
            background = GradientDrawable().apply {
                cornerRadius = radiusDp.dpToFloat(ctx)
                setColor(fill)
                if (stroke != Color.TRANSPARENT) {
                    val sw = 1f.dpToPx(ctx).coerceAtLeast(1)
                    setStroke(sw, stroke)
                }
            }
            val iv = ImageView(ctx).apply {
                setImageResource(iconRes)
                // setColorFilter with a colour int tints the icon in SRC_ATOP mode, replacing its
                // colours while keeping its shape.
                setColorFilter(tint)
                // The padding insets the icon on every side. A 40dp button with 10dp padding
                // leaves a 20dp icon area.
                setPadding(pad, pad, pad, pad)
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT,
                )
            }
            addView(iv)
        }
    }

    /** Top status badge — outer rounded square + status-tinted light +
     * (optional) shield chip in the bottom-end corner. */
    @JvmStatic
    fun makeFlagBadge(ctx: Context, connected: Boolean, hasProfile: Boolean, sizeDp: Float): android.widget.FrameLayout {
        val size = sizeDp.dpToPx(ctx)
        // The light is 62% of the badge size: a 40dp badge gets a light of 24.8dp, truncated to
        // whole pixels.
        val light = (sizeDp * 0.62f).dpToPx(ctx)
        return android.widget.FrameLayout(ctx).apply {
            layoutParams = LinearLayout.LayoutParams(size, size)
            // Clipping is turned off so the shield chip can extend past the badge edge through its
            // negative margins.
            clipChildren = false
            clipToPadding = false
            // The badge uses a 13dp corner radius and a 1dp outline.
            background = roundRect(ctx, 0x0AFFFFFF, 0x17FFFFFF, 13f, 1f)
            addView(StatusLightView(ctx, connected).apply {
                layoutParams = FrameLayout.LayoutParams(light, light, Gravity.CENTER)
            })
            if (hasProfile) {
                val shieldSize = 17f.dpToPx(ctx)
                val chipMargin = 2f.dpToPx(ctx)
                val shieldChip = android.widget.FrameLayout(ctx).apply {
                    layoutParams = FrameLayout.LayoutParams(shieldSize, shieldSize, Gravity.BOTTOM or Gravity.END).apply {
                        // Negative margins push the chip 2dp beyond the bottom-end corner, so it
                        // overlaps the badge border.
                        marginEnd = -chipMargin
                        bottomMargin = -chipMargin
                    }
                    background = GradientDrawable().apply {
                        shape = GradientDrawable.OVAL
                        setColor(0xFF0B0D18.toInt())
                        val sw = 1.5f.dpToPx(ctx).coerceAtLeast(1)
                        setStroke(sw, 0xFF10B981.toInt())
                    }
                    val pad = 3.5f.dpToPx(ctx)
                    addView(ImageView(ctx).apply {
                        setImageResource(R.drawable.ic_nav_shield)
                        setColorFilter(0xFF34D399.toInt())
                        setPadding(pad, pad, pad, pad)
                        layoutParams = FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT,
                        )
                    })
                }
                addView(shieldChip)
            }
        }
    }

    // ----- dp conversion -----

    fun Float.dpToPx(ctx: Context): Int = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        this,
        ctx.resources.displayMetrics,
    ).toInt()

    /**
     * Keeps fractional pixels. Corner radii use this form because they take a Float and need no
     * truncation.
     */
    fun Float.dpToFloat(ctx: Context): Float = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        this,
        ctx.resources.displayMetrics,
    )

    // Context-first forms of the two conversions above, for Java callers and static-style calls.
    @JvmStatic
    fun dpToPx(ctx: Context, dp: Float): Int = dp.dpToPx(ctx)

    /**
     * Lets Java call these as static methods with the Context first.
     */
    @JvmStatic
    fun dpToPxFloat(ctx: Context, dp: Float): Float = dp.dpToFloat(ctx)

    /**
     * Convenience wrapper around [makeLabel] with 9dp horizontal / 4dp
     * vertical padding.
     */
    @JvmStatic
    fun makeLabelDefault(
        context: Context,
        text: String,
        textColor: Int,
        fill: Int,
        stroke: Int,
        textSizeSp: Float,
    ): TextView = makeLabel(context, text, textColor, fill, stroke, textSizeSp, paddingHorizontalDp = 9f, paddingVerticalDp = 4f)

    /** Bold pill-shaped label on a rounded [fill] / [stroke] background. */
    @JvmStatic
    fun makeLabel(
        ctx: Context,
        label: String,
        textColor: Int,
        fill: Int,
        stroke: Int,
        textSizeSp: Float,
        paddingHorizontalDp: Float,
        paddingVerticalDp: Float,
    ): TextView = TextView(ctx).apply {
        TextFormatter.applyText(this, label, textColor, TypedValue.COMPLEX_UNIT_SP, textSizeSp)
        setTypeface(Typeface.DEFAULT_BOLD)
        // With font padding off, only the given vertical padding adds space around the text.
        includeFontPadding = false
        // The same horizontal padding is used at both ends and the same vertical padding at top
        // and bottom.
        setPadding(paddingHorizontalDp.dpToPx(ctx), paddingVerticalDp.dpToPx(ctx),
            paddingHorizontalDp.dpToPx(ctx), paddingVerticalDp.dpToPx(ctx))
        // A 999dp radius is larger than half of any label height. GradientDrawable limits the
        // radius to half the shorter side, so both ends come out fully round.
        background = roundRect(ctx, fill, stroke, 999f, 1f)
    }

    /** [outlinedBox] with a faint white fill and stroke. */
    @JvmStatic
    fun defaultOutlinedBox(context: Context, radiusDp: Float): GradientDrawable =
        outlinedBox(context, fill = 0x10FFFFFF, stroke = 0x18FFFFFF.toInt(), radiusDp = radiusDp)

    /** Single-color rounded outline panel. [stroke] picks strength /
     * color encoded as a 32-bit ARGB int. */
    @JvmStatic
    fun outlinedBox(ctx: Context, fill: Int, stroke: Int, radiusDp: Float): GradientDrawable =
        GradientDrawable().apply {
            cornerRadius = radiusDp.dpToFloat(ctx)
            setColor(fill)
            // Unlike roundRect, this always sets a stroke, even when the stroke colour is
            // transparent.
            val sw = 1f.dpToPx(ctx).coerceAtLeast(1)
            setStroke(sw, stroke)
        }

    /** Diagonal gradient panel with a translucent accent stroke. */
    @JvmStatic
    fun accentGradientBox(ctx: Context, radiusDp: Float): GradientDrawable =
        GradientDrawable(
            GradientDrawable.Orientation.TL_BR,
            intArrayOf(0xFF2B224D.toInt(), 0xFF202447.toInt()),
        ).apply {
            cornerRadius = radiusDp.dpToFloat(ctx)
            val sw = 1f.dpToPx(ctx).coerceAtLeast(1)
            setStroke(sw, 0x668B5CF6)
        }

    /** Restyles a toggle pill: gradient background with the thumb at the end
     * when [selected], translucent background with the thumb at the start
     * otherwise. */
    @JvmStatic
    fun setPillStyle(ctx: android.content.Context, pill: android.widget.FrameLayout, selected: Boolean) {
        // A new background drawable is created on each call, once for the selected state and once
        // for the unselected one.
        pill.background = if (selected) {
            GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                intArrayOf(0xFFA855F7.toInt(), 0xFF6366F1.toInt()),
            ).apply { cornerRadius = 999f.dpToFloat(ctx) }
        } else {
            GradientDrawable().apply {
                cornerRadius = 999f.dpToFloat(ctx)
                setColor(0x20FFFFFF)
            }
        }
        // A pill with no child gets only the new background, and no layout change is made.
        val label = pill.getChildAt(0) ?: return
        // The first child must have FrameLayout.LayoutParams; with any other type this cast throws
        // a ClassCastException.
        val lp = label.layoutParams as FrameLayout.LayoutParams
        lp.gravity = (if (selected) Gravity.END else Gravity.START) or Gravity.CENTER_VERTICAL
        // Reassigning layoutParams requests a new layout, which moves the thumb. Changing lp in
        // place would not trigger that.
        label.layoutParams = lp
    }
}
