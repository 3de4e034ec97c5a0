/*
 * Builds the app's home, routing, locations and settings screens as Android view trees assembled
 * in code, and refreshes parts of the home screen in place. Each build method reads cached values
 * from the preferences returned by StorageUtils.getSafePrefs and from the host controller, nests
 * LinearLayouts styled with UiFactory drawables, and returns the column wrapped by
 * host.wrapInScrollView. While building the home screen it stores the views it will later change
 * in fields of the host: the title, subtitle, IP text, location dot, flag container, server and
 * ping texts, banner container and mascot. The update methods read those fields back and skip any
 * that are still null. Taps go to small listener objects that receive this factory plus a code or
 * an item, so the actions themselves run outside these methods.
 */
package ru.wellenor.vpn.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import format.TextFormatter;
import kotlin.collections.EmptySet;
import kotlin.collections.IndexedValue;
import kotlin.jvm.functions.Function0;
import kotlin.text.Regex;
import kotlin.text.RegexOption;
import kotlin.text.StringsKt;
import ru.wellenor.vpn.ActionClickListener;
import ru.wellenor.vpn.AndroidServer;
import ru.wellenor.vpn.ButtonActionClick;
import ru.wellenor.vpn.ClickActionListener;
import ru.wellenor.vpn.MainActivity;
import ru.wellenor.vpn.VpnController;
import ru.wellenor.vpn.R;
import ru.wellenor.vpn.service.UwUVpnService;
import ru.wellenor.vpn.util.StorageUtils;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import app.subscription.Stage;
import app.subscription.SubscriptionReminders;

public final class ScreenFactory {
    /**
     * Context handed to every view this class creates, and the source of the display metrics that
     * dp() reads.
     */
    public final Context context;
    /**
     * Shared state holder. Build methods write view references into it and read values such as
     * proxyMode, ipAddress, elapsedTime and speedTestDone from it, and the update methods read the
     * same references back.
     */
    public final HomeScreenController host;

    public ScreenFactory(Context context, HomeScreenController host) {
        this.context = context;
        this.host = host;
    }

    /**
     * Converts density-independent pixels to whole pixels with the current display metrics. The
     * int cast truncates: at density 1.5, 6.5 dp gives 9.75 and returns 9, and at density 0.75, 1
     * dp gives 0.75 and returns 0. That is why callers clamp hairline sizes to at least one pixel.
     */
    public final int dp(float f) {
        Context context = this.context;
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, f, context.getResources().getDisplayMetrics());
    }

    /**
     * connecting is checked before connected, so a connection in progress is shown as
     * connecting even when connected is also true.
     */
    public final void updateConnectionState(boolean connected, boolean connecting) {
        // The three views are read once from the host. Any of them may be null when the home
        // screen has not been built yet, and each use is guarded, so the call then changes only
        // the views that exist.
        HomeScreenController homeScreenController = this.host;
        TextView textView2 = homeScreenController.titleText;
        TextView textView3 = homeScreenController.subtitleText;
        MascotCube3DView mascotCube3DView2 = homeScreenController.mascotView;
        if (connecting) {
            if (textView2 != null) {
                textView2.setText("Подключение...");
            }
            if (textView3 != null) {
                textView3.setTextColor(-7035976);
            }
            if (textView3 != null) {
                textView3.setText("Шифруем трафик...");
            }
            if (mascotCube3DView2 != null) {
                mascotCube3DView2.setConnectionMode(PowerState.WAKING);
            }
        } else if (connected) {
            if (textView2 != null) {
                textView2.setText("Вы под защитой");
            }
            updateTrafficLabel();
            if (mascotCube3DView2 != null) {
                mascotCube3DView2.setConnectionMode(PowerState.AWAKE);
            }
        } else {
            if (textView2 != null) {
                textView2.setText("Защита отключена");
            }
            if (textView3 != null) {
                textView3.setTextColor(-7035976);
            }
            if (textView3 != null) {
                textView3.setText("Нажмите, чтобы включить защиту");
            }
            if (mascotCube3DView2 != null) {
                mascotCube3DView2.setConnectionMode(PowerState.SLEEP);
            }
        }
        // Runs after every branch, so the IP text and the location dot follow each state change
        // without a separate call.
        updateIpRow();
    }

    /**
     * Writes the elapsed-time label into host.subtitleText, highlighting the time and muting the
     * fixed suffix. It does nothing while the subtitle view does not exist yet.
     */
    public final void updateTrafficLabel() {
        HomeScreenController homeScreenController = this.host;
        TextView textView = homeScreenController.subtitleText;
        if (textView == null) {
            return;
        }
        // elapsedTime is taken from the host as is. When it is empty the label shows 00:00, so the
        // highlighted part at the start still holds a time instead of starting with the separator.
        String str = homeScreenController.elapsedTime;
        if (str.length() == 0) {
            str = "00:00";
        }
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(str.concat(" · Трафик зашифрован"));
        // The spans split the text at str.length(). For "12:05", characters 0 to 5 get the accent
        // color, bold and monospace, and the rest from " · Трафик зашифрован" to the end gets the
        // muted color.
        spannableStringBuilder.setSpan(new ForegroundColorSpan(-13315175), 0, str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.setSpan(new StyleSpan(Typeface.BOLD), 0, str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.setSpan(new TypefaceSpan("monospace"), 0, str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.setSpan(new ForegroundColorSpan(-7035976), str.length(), spannableStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Each call sets a fresh builder, so spans from the previous text are not carried over to
        // the new one.
        textView.setText(spannableStringBuilder);
    }

    /**
     * The IP text is updated even when locationDot is missing. The dot is repainted only when it
     * exists, in one color when locationKnown is true and another when it is false.
     */
    public final void updateIpRow() {
        HomeScreenController homeScreenController = this.host;
        TextView textView = homeScreenController.ipValueText;
        if (textView != null) {
            textView.setText(homeScreenController.ipAddress);
        }
        View view = homeScreenController.locationDot;
        if (view == null) {
            return;
        }
        // A new drawable is built on every call rather than recoloring the old one, so the dot's
        // background is fully replaced each time.
        GradientDrawable gradientDrawable = new GradientDrawable();
        // The oval draws the square dot view as a circle.
        gradientDrawable.setShape(GradientDrawable.OVAL);
        gradientDrawable.setColor(homeScreenController.locationKnown ? -15681151 : -680437);
        view.setBackground(gradientDrawable);
    }

    /**
     * A chip counts as selected when host.proxyMode equals its mode. Only a selected chip gets
     * a gradient background and a stroke. An unselected chip gets a null background, which clears
     * any earlier one.
     */
    public static final TextView makeChip(ScreenFactory screenFactory, String mode, String label) {
        // Selection is decided once, at build time, by comparing strings. Changing host.proxyMode
        // later does not restyle a chip that already exists, so the chips must be rebuilt to show
        // a new mode.
        boolean selected = Intrinsics.areEqual(screenFactory.host.proxyMode, mode);
        Context context = screenFactory.context;
        TextView textView = new TextView(context);
        textView.setText(label);
        textView.setGravity(17);
        textView.setTextSize(2, 12.5f);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setTextColor(selected ? -1 : -7035976);
        GradientDrawable gradientDrawable = null;
        if (selected) {
            gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{-13950387, -14670777});
            gradientDrawable.setCornerRadius(UiFactory.dpToPxFloat(context, 10.0f));
            int dpToPx = UiFactory.dpToPx(context, 1.0f);
            // The stroke is clamped to at least one pixel, so the outline stays visible when
            // converting 1 dp rounds down to 0 on a low-density screen.
            if (dpToPx < 1) {
                dpToPx = 1;
            }
            gradientDrawable.setStroke(dpToPx, 1720409334);
        }
        textView.setBackground(gradientDrawable);
        // Width 0 with weight 1 makes the chips in one row split its width equally, so the two
        // chips on the locations screen each get half of the space inside the padding.
        textView.setLayoutParams(new LinearLayout.LayoutParams(0, -1, 1.0f));
        // The click goes to ClickActionListener with this factory, code 3 and the chip's mode
        // string. What the mode change then does is decided in that listener.
        textView.setOnClickListener(new ClickActionListener(screenFactory, 3, mode));
        return textView;
    }

    /**
     * Wraps the given views in one rounded card with thin indented dividers between them, and
     * appends the card to linearLayout. Each view in the list is added with addView, so none may
     * already have a parent.
     */
    public static final void addCardGroup(ScreenFactory screenFactory, LinearLayout linearLayout, List list) {
        LinearLayout linearLayout2 = new LinearLayout(screenFactory.context);
        linearLayout2.setOrientation(1);
        Context context = screenFactory.context;
        linearLayout2.setBackground(UiFactory.roundRect(context, -1123151844, 318767103, 18.0f, 1.0f));
        ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
        ((ViewGroup.MarginLayoutParams) layoutParams).bottomMargin = screenFactory.dp(13.0f);
        linearLayout2.setLayoutParams(layoutParams);
        // i is the position of the current row. The negative check throws only if the counter has
        // wrapped past Int.MAX_VALUE.
        int i = 0;
        for (Object obj : list) {
            int i2 = i + 1;
            if (i < 0) {
                CollectionsKt.throwIndexOverflow();
                throw null;
            }
            linearLayout2.addView((View) obj);
            // A divider is added after each row except the last, so two rows give row, divider,
            // row. An empty list adds no rows, but the empty card is still appended and keeps its
            // 13 dp bottom margin.
            if (i < CollectionsKt.getLastIndex(list)) {
                View view = new View(context);
                view.setBackgroundColor(234881023);
                // As with the chip stroke, the divider height is clamped to one pixel: dp(1) at
                // density 0.75 truncates to 0 and would hide the line.
                int dp = screenFactory.dp(1.0f);
                if (dp < 1) {
                    dp = 1;
                }
                LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(-1, dp);
                layoutParams2.setMarginStart(screenFactory.dp(60.0f));
                view.setLayoutParams(layoutParams2);
                linearLayout2.addView(view);
            }
            i = i2;
        }
        // The card is attached to the parent only after all of its rows and dividers are in place.
        linearLayout.addView(linearLayout2);
    }

    /**
     * Builds one icon, title and subtitle row with a trailing view. iconRes, iconTint and iconFill
     * go straight to makeIconButton. The trailing view is attached here, so it must not already
     * have a parent. A long-click listener is set only when onLongClick is non-null.
     */
    public static final LinearLayout makeActionRow(ScreenFactory screenFactory, int iconRes, int iconTint, int iconFill, String title, String subtitle, View trailingView, Function0 onClick, Function0 onLongClick) {
        LinearLayout linearLayout = new LinearLayout(screenFactory.context);
        linearLayout.setOrientation(0);
        linearLayout.setGravity(16);
        linearLayout.setPadding(screenFactory.dp(14.0f), screenFactory.dp(11.0f), screenFactory.dp(14.0f), screenFactory.dp(11.0f));
        linearLayout.addView(UiFactory.makeIconButton(screenFactory.context, iconRes, iconTint, iconFill, 0, 36.0f, 9.0f, 10.0f));
        Context context = screenFactory.context;
        LinearLayout linearLayout2 = new LinearLayout(context);
        linearLayout2.setOrientation(1);
        // The text column has width 0 and weight 1, so it takes all the space between the 36 dp
        // icon and the trailing view. Together with the one-line limit and end ellipsis below,
        // this cuts long titles short instead of pushing the trailing view off the row.
        ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, -2, 1.0f);
        ((ViewGroup.MarginLayoutParams) layoutParams).setMarginStart(screenFactory.dp(12.0f));
        ((ViewGroup.MarginLayoutParams) layoutParams).setMarginEnd(screenFactory.dp(8.0f));
        linearLayout2.setLayoutParams(layoutParams);
        TextView textView = new TextView(context);
        textView.setText(title);
        textView.setTextColor(-1);
        textView.setTextSize(2, 13.5f);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setMaxLines(1);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setIncludeFontPadding(false);
        linearLayout2.addView(textView);
        TextView textView2 = new TextView(context);
        textView2.setText(subtitle);
        textView2.setTextColor(-7035976);
        textView2.setTextSize(2, 11.0f);
        textView2.setMaxLines(1);
        textView2.setEllipsize(TextUtils.TruncateAt.END);
        textView2.setIncludeFontPadding(false);
        ViewGroup.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(-2, -2);
        ((ViewGroup.MarginLayoutParams) layoutParams2).topMargin = screenFactory.dp(2.0f);
        textView2.setLayoutParams(layoutParams2);
        linearLayout2.addView(textView2);
        linearLayout.addView(linearLayout2);
        linearLayout.addView(trailingView);
        // The whole row is the click target. Taps on the icon, the texts or a trailing view
        // without its own click handling all reach onClick through ActionClickListener with code
        // 1.
        linearLayout.setOnClickListener(new ActionClickListener(onClick, 1));
        if (onLongClick != null) {
            linearLayout.setOnLongClickListener(new LongClickAdapter(onLongClick));
        }
        return linearLayout;
    }

    /**
     * Adds a small upper-case caption above a card group.
     */
    public static final void addSectionHeader(LinearLayout linearLayout, ScreenFactory screenFactory, String title) {
        TextView textView = new TextView(screenFactory.context);
        Locale locale = Locale.ROOT;
        // Locale.ROOT makes the upper-casing independent of the device language. The caption is
        // then drawn bold with widened letter spacing.
        String upperCase = title.toUpperCase(locale);
        TextFormatter.applyText(textView, upperCase, -10193781, 2, 10.5f);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setLetterSpacing(0.08f);
        textView.setPadding(screenFactory.dp(4.0f), 0, 0, screenFactory.dp(6.0f));
        linearLayout.addView(textView);
    }

    // Strips emoji and trailing country tags from a server name; falls back to the trimmed original.
    public static String cleanServerName(String name) {
        // First pass: a regex removes UTF-16 surrogate halves and two symbol blocks, which drops
        // characters outside the Basic Multilingual Plane. A chain of literal replacements then
        // removes specific emoji strings.
        String stripped = StringsKt.replace(StringsKt.replace(StringsKt.replace(StringsKt.replace(StringsKt.replace(StringsKt.replace(StringsKt.replace(new Regex("[\\uD83C-\\uDBFF\\uDC00-\\uDFFF\\u2600-\\u26FF\\u2700-\\u27BF]").replace(name, ""), "🛡️", "", false), "⚡", "", false), "🌌", "", false), "🌠", "", false), "💥", "", false), "🌀", "", false), "🧱", "", false);
        RegexOption regexOption = RegexOption.IGNORE_CASE;
        // Tag pass: either bar character with optional spaces around it, followed by a country
        // code, is removed anywhere in the name, ignoring case. The trailing word boundary keeps
        // longer words intact: "Pulsar │ DE" becomes "Pulsar", but "| DENVER" is left alone
        // because no word boundary follows DE.
        String withoutTag = new Regex("\\s*[│|]\\s*(DE|NL|GER|NLD)\\b", regexOption).replace(stripped, "");
        // Suffix pass: it removes a bare DE or NL only at the very end and only after whitespace.
        // So "Berlin DE" becomes "Berlin", while "DE Berlin" keeps its code.
        String withoutSuffix = new Regex("\\s+\\b(DE|NL)\\b$", regexOption).replace(withoutTag, "");
        // Runs of two or more whitespace characters left by the removals collapse to one space
        // before the trim, so "Alpha  Beta" becomes "Alpha Beta".
        String cleaned = StringsKt.trim(new Regex("\\s{2,}").replace(withoutSuffix, " ")).toString();
        // If nothing is left after stripping, for example a name made only of emoji and a tag, the
        // trimmed original is returned instead of an empty title.
        return cleaned.length() == 0 ? StringsKt.trim(name).toString() : cleaned;
    }

    /**
     * Builds the home column from top to bottom: a header with the subscription badge, the banner
     * container, the mascot with status texts, the IP and speed strip, and the current-server
     * card. View references are stored on the host during the build, and the state updates at the
     * end depend on them.
     */
    public final ScrollView buildHomeScreen() {
        StorageUtils storageUtils = StorageUtils.INSTANCE;
        Context context = this.context;
        SharedPreferences safePrefs = storageUtils.getSafePrefs(context);
        // An expiry of 0 and a traffic total of 0 are the defaults when nothing is cached. Both
        // zero sends the badge text to the "Тариф ∞" case below.
        long j = safePrefs.getLong("cached_sub_expire_unix", 0L);
        long j2 = safePrefs.getLong("cached_traffic_total", 0L);
        String string = safePrefs.getString("cached_sub_badge", "Бессрочно");
        // The null check covers getString returning null even though a default was passed.
        if (string == null) {
            string = "Бессрочно";
        }
        // currentStageFor maps the cached expiry to a reminder stage or to null. With null, the
        // badge's fill, stroke, dot and text fall back to the fixed colors used below.
        Stage currentStageFor = SubscriptionReminders.currentStageFor(j);
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(1);
        linearLayout.setClipChildren(false);
        linearLayout.setClipToPadding(false);
        // The bottom padding comes from host.getNavInset() rather than a dp value. Clipping is
        // turned off on this column so that children may draw outside their own bounds.
        linearLayout.setPadding(dp(18.0f), dp(10.0f), dp(18.0f), this.host.getNavInset());
        LinearLayout linearLayout2 = new LinearLayout(context);
        linearLayout2.setOrientation(0);
        linearLayout2.setGravity(16);
        ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
        ((ViewGroup.MarginLayoutParams) layoutParams).topMargin = dp(4.0f);
        ((ViewGroup.MarginLayoutParams) layoutParams).bottomMargin = dp(6.0f);
        linearLayout2.setLayoutParams(layoutParams);
        LinearLayout linearLayout3 = new LinearLayout(context);
        linearLayout3.setOrientation(0);
        linearLayout3.setGravity(16);
        // The logo-and-name group takes weight 1, which pushes the subscription badge to the far
        // end of the header row.
        linearLayout3.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1.0f));
        ImageView imageView = new ImageView(context);
        imageView.setImageResource(R.drawable.ic_logo_brand);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        ViewGroup.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(dp(30.0f), dp(30.0f));
        ((ViewGroup.MarginLayoutParams) layoutParams2).setMarginEnd(dp(10.0f));
        imageView.setLayoutParams(layoutParams2);
        linearLayout3.addView(imageView);
        TextView textView = new TextView(context);
        TextFormatter.applyText(textView, "Nova Shield", -1, 2, 16.0f);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setIncludeFontPadding(false);
        linearLayout3.addView(textView);
        linearLayout2.addView(linearLayout3);
        LinearLayout linearLayout4 = new LinearLayout(context);
        linearLayout4.setOrientation(0);
        linearLayout4.setGravity(16);
        linearLayout4.setPadding(dp(12.0f), 0, dp(12.0f), 0);
        // The badge's fill and stroke come from the stage when there is one. A 999 dp corner
        // radius on a badge 32 dp tall is far above half its height, which gives fully rounded
        // ends.
        linearLayout4.setBackground(UiFactory.roundRect(context, currentStageFor != null ? currentStageFor.fillColor : 184549375, currentStageFor != null ? currentStageFor.strokeColor : 352321535, 999.0f, 1.0f));
        linearLayout4.setLayoutParams(new LinearLayout.LayoutParams(-2, dp(32.0f)));
        // A tap on the badge goes to RouteClickListener with code 3.
        linearLayout4.setOnClickListener(new RouteClickListener(this, 3));
        int i = currentStageFor != null ? currentStageFor.accentColor : -13315175;
        View view = new View(context);
        ViewGroup.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(dp(6.5f), dp(6.5f));
        ((ViewGroup.MarginLayoutParams) layoutParams3).setMarginEnd(dp(7.0f));
        view.setLayoutParams(layoutParams3);
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.OVAL);
        gradientDrawable.setColor(i);
        view.setBackground(gradientDrawable);
        this.host.getClass();
        linearLayout4.addView(view);
        // Badge text traced through the three cases. A stage key of "expired" shows "Истекла"
        // whatever is cached. Otherwise, with a positive expiry or traffic total, a stored
        // "бессрочно" in any case becomes "Тариф ∞" and any other stored string is kept. With
        // neither value cached, "Тариф ∞" is shown even if a badge string is stored.
        if (Intrinsics.areEqual(currentStageFor != null ? currentStageFor.key : null, "expired")) {
            string = "Истекла";
        } else if (j > 0 || j2 > 0) {
            // Only reached when an expiry time or a traffic total is cached; the stored badge text
            // is kept unless it equals "Бессрочно", ignoring case.
            if (StringsKt.equals(string, "Бессрочно", true)) {
                string = "Тариф ∞";
            }
        } else {
            string = "Тариф ∞";
        }
        TextView textView2 = new TextView(context);
        textView2.setText(string);
        // The text color follows the same stage rule as the dot, so the dot and the text match
        // whenever a stage exists.
        textView2.setTextColor(currentStageFor != null ? currentStageFor.accentColor : -1906448);
        textView2.setTextSize(2, 11.5f);
        textView2.setTypeface(Typeface.DEFAULT_BOLD);
        textView2.setIncludeFontPadding(false);
        this.host.getClass();
        linearLayout4.addView(textView2);
        linearLayout2.addView(linearLayout4);
        linearLayout.addView(linearLayout2);
        FrameLayout frameLayout = new FrameLayout(context);
        ViewGroup.LayoutParams layoutParams4 = new LinearLayout.LayoutParams(-1, -2);
        ((ViewGroup.MarginLayoutParams) layoutParams4).bottomMargin = dp(4.0f);
        frameLayout.setLayoutParams(layoutParams4);
        // bannerContainer must be set before updateSubscriptionBanner runs, because that method
        // returns at once while the container is null and would leave the banner empty.
        this.host.bannerContainer = frameLayout;
        linearLayout.addView(frameLayout);
        // The banner is filled or hidden here, at once, so it is correct when the screen first
        // appears. The same method can be called later to refresh it.
        updateSubscriptionBanner();
        LinearLayout linearLayout5 = new LinearLayout(context);
        linearLayout5.setOrientation(1);
        linearLayout5.setGravity(17);
        linearLayout5.setClipChildren(false);
        linearLayout5.setClipToPadding(false);
        // Height 0 with weight 1 gives this section whatever vertical space the column hands out
        // by weight. It is the only child of the column that has a weight.
        linearLayout5.setLayoutParams(new LinearLayout.LayoutParams(-1, 0, 1.0f));
        MascotCube3DView mascotCube3DView = new MascotCube3DView(context, null, 6);
        mascotCube3DView.setLayoutParams(new LinearLayout.LayoutParams(-1, dp(236.0f)));
        mascotCube3DView.setOnMascotTap(new MascotTapAction(mascotCube3DView, this));
        // The mascot is stored on the host so that updateConnectionState can switch its power
        // mode. It exists, together with titleText and subtitleText, before the state update at
        // the end of this method.
        this.host.mascotView = mascotCube3DView;
        linearLayout5.addView(mascotCube3DView);
        TextView textView3 = new TextView(context);
        textView3.setGravity(17);
        textView3.setTextColor(-1);
        textView3.setTextSize(2, 21.0f);
        textView3.setTypeface(Typeface.DEFAULT_BOLD);
        textView3.setIncludeFontPadding(false);
        ViewGroup.LayoutParams layoutParams5 = new LinearLayout.LayoutParams(-2, -2);
        ((ViewGroup.MarginLayoutParams) layoutParams5).topMargin = dp(-2.0f);
        textView3.setLayoutParams(layoutParams5);
        this.host.titleText = textView3;
        linearLayout5.addView(textView3);
        TextView textView4 = new TextView(context);
        textView4.setGravity(17);
        textView4.setTextColor(-7035976);
        textView4.setTextSize(2, 12.5f);
        textView4.setIncludeFontPadding(false);
        ViewGroup.LayoutParams layoutParams6 = new LinearLayout.LayoutParams(-2, -2);
        ((ViewGroup.MarginLayoutParams) layoutParams6).topMargin = dp(5.0f);
        textView4.setLayoutParams(layoutParams6);
        this.host.subtitleText = textView4;
        linearLayout5.addView(textView4);
        linearLayout.addView(linearLayout5);
        LinearLayout linearLayout6 = new LinearLayout(context);
        linearLayout6.setOrientation(1);
        ViewGroup.LayoutParams layoutParams7 = new LinearLayout.LayoutParams(-1, -2);
        ((ViewGroup.MarginLayoutParams) layoutParams7).bottomMargin = dp(4.0f);
        linearLayout6.setLayoutParams(layoutParams7);
        LinearLayout linearLayout7 = new LinearLayout(context);
        linearLayout7.setOrientation(0);
        linearLayout7.setGravity(16);
        linearLayout7.setPadding(dp(14.0f), 0, dp(14.0f), 0);
        linearLayout7.setBackground(UiFactory.roundRect(context, -1207037924, 318767103, 16.0f, 1.0f));
        ViewGroup.LayoutParams layoutParams8 = new LinearLayout.LayoutParams(-1, dp(48.0f));
        ((ViewGroup.MarginLayoutParams) layoutParams8).bottomMargin = dp(10.0f);
        linearLayout7.setLayoutParams(layoutParams8);
        // A tap anywhere on the IP and speed strip goes to RouteClickListener with code 4.
        linearLayout7.setOnClickListener(new RouteClickListener(this, 4));
        LinearLayout linearLayout8 = new LinearLayout(context);
        linearLayout8.setOrientation(0);
        linearLayout8.setGravity(16);
        linearLayout8.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1.0f));
        View view2 = new View(context);
        ViewGroup.LayoutParams layoutParams9 = new LinearLayout.LayoutParams(dp(7.0f), dp(7.0f));
        ((ViewGroup.MarginLayoutParams) layoutParams9).setMarginEnd(dp(8.0f));
        view2.setLayoutParams(layoutParams9);
        // The dot gets no color here and ipValueText gets no text. updateIpRow, which runs near
        // the end of this method, fills both.
        this.host.locationDot = view2;
        linearLayout8.addView(view2);
        TextView textView5 = new TextView(context);
        TextFormatter.applyText(textView5, "IP", -10193781, 2, 11.0f);
        textView5.setTypeface(Typeface.DEFAULT_BOLD);
        textView5.setIncludeFontPadding(false);
        ViewGroup.LayoutParams layoutParams10 = new LinearLayout.LayoutParams(-2, -2);
        ((ViewGroup.MarginLayoutParams) layoutParams10).setMarginEnd(dp(7.0f));
        textView5.setLayoutParams(layoutParams10);
        linearLayout8.addView(textView5);
        TextView textView6 = new TextView(context);
        textView6.setTextColor(-1);
        textView6.setTextSize(2, 12.5f);
        textView6.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        textView6.setMaxLines(1);
        textView6.setEllipsize(TextUtils.TruncateAt.END);
        textView6.setIncludeFontPadding(false);
        this.host.ipValueText = textView6;
        linearLayout8.addView(textView6);
        linearLayout7.addView(linearLayout8);
        LinearLayout linearLayout9 = new LinearLayout(context);
        linearLayout9.setOrientation(0);
        linearLayout9.setGravity(16);
        ViewGroup.LayoutParams layoutParams11 = new LinearLayout.LayoutParams(-2, -2);
        ((ViewGroup.MarginLayoutParams) layoutParams11).setMarginStart(dp(8.0f));
        linearLayout9.setLayoutParams(layoutParams11);
        TextView textView7 = new TextView(context);
        // The speeds are read once, at build time, from host.downloadSpeed and host.uploadSpeed
        // and prefixed with arrows. The views are kept on the host, so any later change must go
        // through host.downloadText and host.uploadText.
        textView7.setText("↓ " + this.host.downloadSpeed);
        textView7.setTextColor(-920071);
        textView7.setTextSize(2, 12.0f);
        textView7.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        textView7.setIncludeFontPadding(false);
        this.host.downloadText = textView7;
        linearLayout9.addView(textView7);
        TextView textView8 = new TextView(context);
        TextFormatter.applyText(textView8, "|", 654311423, 2, 12.0f);
        textView8.setPadding(dp(7.0f), 0, dp(7.0f), 0);
        textView8.setIncludeFontPadding(false);
        linearLayout9.addView(textView8);
        TextView textView9 = new TextView(context);
        textView9.setText("↑ " + this.host.uploadSpeed);
        textView9.setTextColor(-2575106);
        textView9.setTextSize(2, 12.0f);
        textView9.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        textView9.setIncludeFontPadding(false);
        this.host.uploadText = textView9;
        linearLayout9.addView(textView9);
        TextView textView10 = new TextView(context);
        TextFormatter.applyText(textView10, "Мб/с", -10193781, 2, 10.5f);
        textView10.setPadding(dp(4.0f), 0, 0, 0);
        textView10.setIncludeFontPadding(false);
        linearLayout9.addView(textView10);
        linearLayout7.addView(linearLayout9);
        linearLayout6.addView(linearLayout7);
        LinearLayout linearLayout10 = new LinearLayout(context);
        linearLayout10.setOrientation(0);
        linearLayout10.setGravity(16);
        linearLayout10.setPadding(dp(14.0f), dp(12.0f), dp(14.0f), dp(12.0f));
        linearLayout10.setBackground(UiFactory.gradientBox(context, -954591442, -536015077, 915102966, 18.0f));
        // The server card sends taps to RouteClickListener with code 5. Its flag, name, location
        // and ping stay empty here until updateServerInfo fills them.
        linearLayout10.setOnClickListener(new RouteClickListener(this, 5));
        FrameLayout frameLayout2 = new FrameLayout(context);
        int dp2 = dp(42.0f);
        frameLayout2.setLayoutParams(new LinearLayout.LayoutParams(dp2, dp2));
        frameLayout2.setClipChildren(false);
        frameLayout2.setClipToPadding(false);
        // flagContainer is a fixed 42 dp square, the same size as the badge that updateServerInfo
        // puts into it.
        this.host.flagContainer = frameLayout2;
        linearLayout10.addView(frameLayout2);
        LinearLayout linearLayout11 = new LinearLayout(context);
        linearLayout11.setOrientation(1);
        ViewGroup.LayoutParams layoutParams12 = new LinearLayout.LayoutParams(0, -2, 1.0f);
        ((ViewGroup.MarginLayoutParams) layoutParams12).setMarginStart(dp(13.0f));
        ((ViewGroup.MarginLayoutParams) layoutParams12).setMarginEnd(dp(8.0f));
        linearLayout11.setLayoutParams(layoutParams12);
        TextView textView11 = new TextView(context);
        textView11.setTextColor(-1);
        textView11.setTextSize(2, 14.5f);
        textView11.setTypeface(Typeface.DEFAULT_BOLD);
        textView11.setMaxLines(1);
        textView11.setEllipsize(TextUtils.TruncateAt.END);
        textView11.setIncludeFontPadding(false);
        TextView textView12 = new TextView(context);
        textView12.setTextColor(-7035976);
        textView12.setTextSize(2, 12.0f);
        textView12.setMaxLines(1);
        textView12.setEllipsize(TextUtils.TruncateAt.END);
        textView12.setIncludeFontPadding(false);
        ViewGroup.LayoutParams layoutParams13 = new LinearLayout.LayoutParams(-2, -2);
        ((ViewGroup.MarginLayoutParams) layoutParams13).topMargin = dp(2.0f);
        textView12.setLayoutParams(layoutParams13);
        HomeScreenController homeScreenController = this.host;
        homeScreenController.serverNameText = textView11;
        homeScreenController.locationText = textView12;
        linearLayout11.addView(textView11);
        linearLayout11.addView(textView12);
        linearLayout10.addView(linearLayout11);
        TextView textView13 = new TextView(context);
        textView13.setTextSize(2, 12.0f);
        textView13.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        textView13.setIncludeFontPadding(false);
        this.host.pingText = textView13;
        linearLayout10.addView(textView13);
        TextView textView14 = new TextView(context);
        TextFormatter.applyText(textView14, "›", -7035976, 2, 19.0f);
        textView14.setIncludeFontPadding(false);
        textView14.setPadding(dp(8.0f), 0, dp(2.0f), 0);
        linearLayout10.addView(textView14);
        linearLayout6.addView(linearLayout10);
        linearLayout.addView(linearLayout6);
        // connecting is true when the activity reports connecting. Otherwise it follows the
        // service's static isServiceStarting flag, so a service that is still starting shows the
        // connecting state even when the activity flag is false.
        VpnController vpnController = this.host.vpnController;
        boolean isVpnActive = vpnController.isVpnActive();
        boolean z;
        if (!vpnController.activity.connecting) {
            UwUVpnService.Companion.getClass();
            z = UwUVpnService.isServiceStarting;
        } else {
            z = true;
        }
        // updateConnectionState already calls updateIpRow at its end.
        updateConnectionState(isVpnActive, z);
        updateIpRow();
        // updateServerInfo needs flagContainer, serverNameText, locationText and pingText, all
        // assigned above. Called before those assignments, its null checks would skip every view
        // and leave the card blank.
        updateServerInfo();
        // The home screen passes true to wrapInScrollView, while the routing, locations and
        // settings screens pass false.
        return this.host.wrapInScrollView(linearLayout, true);
    }

    /**
     * Reads routing_mode, the size of the app list and the sizes of both custom rule lists from
     * preferences. It then builds one card per routing option, highlighting the current mode.
     */
    public final ScrollView buildRoutingScreen() {
        StorageUtils storageUtils = StorageUtils.INSTANCE;
        Context context = this.context;
        SharedPreferences safePrefs = storageUtils.getSafePrefs(context);
        // routing_mode falls back to "smart" when the key is missing or holds null, so that option
        // is highlighted in that case.
        String str = "smart";
        String string = safePrefs.getString("routing_mode", "smart");
        if (string != null) {
            str = string;
        }
        Set set = EmptySet.INSTANCE;
        Set<String> stringSet = safePrefs.getStringSet("app_routing_packages", set);
        // app_routing_packages may be absent or null. EmptySet serves as both the default and the
        // null fallback, so size is 0 then and the apps option shows its generic description.
        int size = (stringSet != null ? stringSet : set).size();
        String str2 = "";
        String string2 = safePrefs.getString("custom_direct", "");
        // custom_direct is split into lines. For example, "alpha\n\n beta " gives the lines
        // "alpha", "" and " beta ", so i becomes 2.
        List list = StringsKt.lines(string2 == null ? "" : string2);
        int i;
        if (list instanceof Collection && list.isEmpty()) {
            i = 0;
        } else {
            Iterator it = list.iterator();
            i = 0;
            while (it.hasNext()) {
                // i counts the custom_direct entries that stay non-empty after trimming. Empty
                // entries are not counted, and an overflow past Int.MAX_VALUE throws instead of wrapping
                // to a negative count.
                if (StringsKt.trim((String) it.next()).toString().length() > 0 && ++i < 0) {
                    throw new ArithmeticException("Count overflow has happened.");
                }
            }
        }
        String string3 = safePrefs.getString("custom_proxy", "");
        // custom_proxy is counted the same way into i2. Both counts appear only in the custom
        // option's description, for example "Прямых: 2 · Через VPN: 0".
        List list2 = StringsKt.lines(string3 != null ? string3 : str2);
        int i2;
        if (list2 instanceof Collection && list2.isEmpty()) {
            i2 = 0;
        } else {
            Iterator it2 = list2.iterator();
            i2 = 0;
            while (it2.hasNext()) {
                if (StringsKt.trim((String) it2.next()).toString().length() > 0 && ++i2 < 0) {
                    throw new ArithmeticException("Count overflow has happened.");
                }
            }
        }
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(1);
        int dp = dp(18.0f);
        int dp2 = dp(14.0f);
        int dp3 = dp(18.0f);
        HomeScreenController homeScreenController = this.host;
        linearLayout.setPadding(dp, dp2, dp3, homeScreenController.getNavInset());
        TextView textView = new TextView(context);
        textView.setText("Маршрутизация");
        textView.setTextColor(-920071);
        textView.setTextSize(2, 20.0f);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setIncludeFontPadding(false);
        linearLayout.addView(textView);
        TextView textView2 = new TextView(context);
        textView2.setText("Режим распределения трафика");
        textView2.setTextColor(-7035976);
        textView2.setTextSize(2, 12.0f);
        textView2.setIncludeFontPadding(false);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-2, -2);
        layoutParams.topMargin = dp(3.0f);
        layoutParams.bottomMargin = dp(14.0f);
        textView2.setLayoutParams(layoutParams);
        linearLayout.addView(textView2);
        // Four options in a fixed order. Only apps and custom carry a sub-screen tab, and that tab
        // is what adds the chevron at the end of a card.
        RouteOption[] routingOptionArr = new RouteOption[4];
        routingOptionArr[0] = new RouteOption("smart", "Умный обход",
                "Сервисы РФ и банки работают напрямую, заблокированные — через VPN",
                R.drawable.ic_shield_check, -5745161, null);
        routingOptionArr[1] = new RouteOption("global", "Полный VPN",
                "Весь трафик устройства направляется через зашифрованный туннель",
                R.drawable.ic_globe, -13058568, null);
        // The apps description depends on the package count: 3 packages gives "Туннель по списку
        // (3 прил.)", and 0 gives the generic line.
        RouteOption appsOption = new RouteOption("apps", "Выбор приложений",
                size > 0
                        ? "Туннель по списку (" + size + " прил.)"
                        : "Туннелирование выбранных приложений",
                R.drawable.ic_apps_grid, -15681151, NavTab.ROUTING_APPS);
        routingOptionArr[2] = appsOption;
        routingOptionArr[3] = new RouteOption("custom", "Свои правила",
                "Прямых: " + i + " · Через VPN: " + i2,
                R.drawable.ic_custom_sliders, -680437, NavTab.ROUTING_CUSTOM);
        for (RouteOption routingOption : (List<RouteOption>) CollectionsKt.listOf(routingOptionArr)) {
            // An option is highlighted when its routeId equals the stored routing_mode. If the
            // stored value matches none of the four ids, no card is highlighted.
            boolean n = Intrinsics.areEqual(str, routingOption.routeId);
            LinearLayout linearLayout2 = new LinearLayout(context);
            linearLayout2.setOrientation(0);
            linearLayout2.setGravity(16);
            int dp4 = dp(14.0f);
            linearLayout2.setPadding(dp4, dp4, dp4, dp4);
            linearLayout2.setBackground(n ? UiFactory.gradientBox(context, -618259388, -535686106, 2141738487, 18.0f)
                    : UiFactory.roundRect(context, -1123151844, 318767103, 18.0f, 1.0f));
            LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(-1, -2);
            layoutParams2.bottomMargin = dp(10.0f);
            linearLayout2.setLayoutParams(layoutParams2);
            // A click passes this factory, code 2 and the whole option to ClickActionListener.
            linearLayout2.setOnClickListener(new ClickActionListener(this, 2, routingOption));
            int color = routingOption.accent;
            // The icon tile's colors come from the option's accent: the RGB is kept and the alpha
            // replaced, 34 of 255 for the fourth argument of makeIconButton and 69 for the fifth.
            // Each option's tile is tinted by its own accent.
            int argb = Color.argb(34, Color.red(color), Color.green(color), Color.blue(color));
            int argb2 = Color.argb(69, Color.red(color), Color.green(color), Color.blue(color));
            linearLayout2.addView(UiFactory.makeIconButton(this.context, routingOption.iconRes, routingOption.accent, argb, argb2, 40.0f, 10.0f, 12.0f));
            LinearLayout linearLayout3 = new LinearLayout(context);
            linearLayout3.setOrientation(1);
            LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(0, -2, 1.0f);
            layoutParams3.setMarginStart(dp(12.0f));
            linearLayout3.setLayoutParams(layoutParams3);
            TextView textView3 = new TextView(context);
            TextFormatter.applyText(textView3, routingOption.title, -1, 2, 14.0f);
            textView3.setTypeface(Typeface.DEFAULT_BOLD);
            textView3.setIncludeFontPadding(false);
            linearLayout3.addView(textView3);
            TextView textView4 = new TextView(context);
            TextFormatter.applyText(textView4, routingOption.description, -7035976, 2, 11.5f);
            textView4.setIncludeFontPadding(false);
            textView4.setLineSpacing(0.0f, 1.15f);
            LinearLayout.LayoutParams layoutParams4 = new LinearLayout.LayoutParams(-2, -2);
            layoutParams4.topMargin = dp(3.0f);
            textView4.setLayoutParams(layoutParams4);
            linearLayout3.addView(textView4);
            linearLayout2.addView(linearLayout3);
            if (routingOption.subScreen != null) {
                TextView textView5 = new TextView(context);
                textView5.setText("›");
                textView5.setTextColor(-10193781);
                textView5.setTextSize(2, 18.0f);
                textView5.setPadding(dp(8.0f), 0, dp(2.0f), 0);
                linearLayout2.addView(textView5);
            }
            linearLayout.addView(linearLayout2);
        }
        return homeScreenController.wrapInScrollView(linearLayout, false);
    }

    /**
     * Builds the locations list for the current proxyMode. It holds a title row with a refresh
     * button, the two mode chips, server cards from a filtered and sorted snapshot, and, in
     * whitelist mode, a threads settings row.
     */
    public final ScrollView buildLocationsScreen() {
        Context context = this.context;
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(1);
        int dp = dp(18.0f);
        int dp2 = dp(14.0f);
        int dp3 = dp(18.0f);
        HomeScreenController homeScreenController = this.host;
        linearLayout.setPadding(dp, dp2, dp3, homeScreenController.getNavInset());
        LinearLayout linearLayout2 = new LinearLayout(context);
        linearLayout2.setOrientation(0);
        linearLayout2.setGravity(16);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
        layoutParams.bottomMargin = dp(14.0f);
        linearLayout2.setLayoutParams(layoutParams);
        LinearLayout linearLayout3 = new LinearLayout(context);
        linearLayout3.setOrientation(1);
        linearLayout3.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1.0f));
        TextView textView = new TextView(context);
        TextFormatter.applyText(textView, "Локации", -1, 2, 19.0f);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setIncludeFontPadding(false);
        linearLayout3.addView(textView);
        TextView textView2 = new TextView(context);
        textView2.setText("Выберите страну и оптимальный канал");
        textView2.setTextColor(-7035976);
        textView2.setTextSize(2, 12.0f);
        textView2.setIncludeFontPadding(false);
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(-2, -2);
        layoutParams2.topMargin = dp(3.0f);
        textView2.setLayoutParams(layoutParams2);
        linearLayout3.addView(textView2);
        linearLayout2.addView(linearLayout3);
        FrameLayout frameLayout = new FrameLayout(context);
        int dp4 = dp(36.0f);
        frameLayout.setLayoutParams(new LinearLayout.LayoutParams(dp4, dp4));
        frameLayout.setBackground(UiFactory.roundRect(context, 218103807, 385875967, 11.0f, 1.0f));
        // The refresh button sends its tap to RouteClickListener with code 2.
        frameLayout.setOnClickListener(new RouteClickListener(this, 2));
        int dp5 = dp(9.0f);
        ImageView imageView = new ImageView(context);
        imageView.setImageResource(R.drawable.ic_refresh);
        imageView.setColorFilter(-7035976);
        imageView.setPadding(dp5, dp5, dp5, dp5);
        imageView.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        frameLayout.addView(imageView);
        linearLayout2.addView(frameLayout);
        linearLayout.addView(linearLayout2);
        LinearLayout linearLayout4 = new LinearLayout(context);
        linearLayout4.setOrientation(0);
        int dp6 = dp(4.0f);
        linearLayout4.setPadding(dp6, dp6, dp6, dp6);
        linearLayout4.setBackground(UiFactory.roundRect(context, -435285988, 318767103, 14.0f, 1.0f));
        LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(-1, dp(46.0f));
        layoutParams3.bottomMargin = dp(14.0f);
        linearLayout4.setLayoutParams(layoutParams3);
        // makeChip compares each chip's mode to host.proxyMode, so at most one chip is selected.
        // None is selected if proxyMode holds any value other than these two.
        linearLayout4.addView(makeChip(this, "standard", "Основные"));
        linearLayout4.addView(makeChip(this, "whitelist", "Белый список"));
        linearLayout.addView(linearLayout4);
        VpnController vpnController = homeScreenController.vpnController;
        // snapshotServers is called once. The same list feeds both the server cards and the
        // threads-row search below, so both work from one list.
        List list = vpnController.snapshotServers();
        int selectedIndex = vpnController.activity.selectedIndex;
        // withIndex keeps each server's position in the full list. After filtering and sorting,
        // that index still matches vpnController.activity.selectedIndex and is the value that
        // ButtonActionClick receives.
        Iterable indexedServers = kotlin.collections.CollectionsKt.withIndex(list);
        ArrayList arrayList = new ArrayList();
        Iterator it = indexedServers.iterator();
        while (it.hasNext()) {
            Object next = it.next();
            AndroidServer androidServer = (AndroidServer) ((IndexedValue) next).getValue();
            boolean n = Intrinsics.areEqual(homeScreenController.proxyMode, "whitelist");
            boolean isWhitelist = androidServer.isWhitelist();
            // In whitelist mode only whitelist servers are kept, and in any other mode only the
            // others. With server A as whitelist and B not, "whitelist" shows A and "standard"
            // shows B.
            if (n ? isWhitelist : !isWhitelist) {
                arrayList.add(next);
            }
        }
        ServerSortComparator serverSortKey = new ServerSortComparator(this);
        // The list is ordered by ServerSortComparator wrapped in FunctionComparator. sortedWith
        // returns a new list and leaves the snapshot's order untouched.
        List list2 = kotlin.collections.CollectionsKt.sortedWith(arrayList, new FunctionComparator(serverSortKey));
        // An empty filtered list shows a single hint instead of cards. That happens both when no
        // servers are loaded and when none match the mode.
        if (list2.isEmpty()) {
            TextView textView3 = new TextView(context);
            textView3.setText("Серверы ещё загружаются. Нажмите «Обновить».");
            textView3.setTextColor(-7035976);
            textView3.setTextSize(2, 13.0f);
            textView3.setGravity(17);
            textView3.setPadding(dp(16.0f), dp(32.0f), dp(16.0f), dp(32.0f));
            linearLayout.addView(textView3);
        } else {
            for (IndexedValue indexedValue : (List<IndexedValue>) list2) {
                int index = indexedValue.getIndex();
                AndroidServer androidServer2 = (AndroidServer) indexedValue.getValue();
                // Selection compares the original index, so the selected server stays marked
                // wherever sorting puts it.
                boolean isSelected = index == selectedIndex;
                boolean isNetherlands = Intrinsics.areEqual(androidServer2.getCountry(), "Нидерланды");
                LinearLayout linearLayout5 = new LinearLayout(context);
                linearLayout5.setOrientation(0);
                linearLayout5.setGravity(16);
                int dp7 = dp(14.0f);
                linearLayout5.setPadding(dp7, dp7, dp7, dp7);
                GradientDrawable gradientDrawable;
                if (isSelected) {
                    gradientDrawable = UiFactory.gradientBox(context, -618259388, -535686106, 2141738487, 18.0f);
                } else {
                    gradientDrawable = UiFactory.roundRect(context, -1123151844, 318767103, 18.0f, 1.0f);
                }
                linearLayout5.setBackground(gradientDrawable);
                LinearLayout.LayoutParams layoutParams4 = new LinearLayout.LayoutParams(-1, -2);
                layoutParams4.bottomMargin = dp(10.0f);
                linearLayout5.setLayoutParams(layoutParams4);
                // ButtonActionClick receives the original index, code 1, the server and this
                // factory.
                linearLayout5.setOnClickListener(new ButtonActionClick(index, 1, androidServer2, this));
                linearLayout5.addView(UiFactory.makeFlagBadge(context, isNetherlands, androidServer2.isWhitelist(), 42.0f));
                LinearLayout linearLayout6 = new LinearLayout(context);
                linearLayout6.setOrientation(1);
                LinearLayout.LayoutParams layoutParams5 = new LinearLayout.LayoutParams(0, -2, 1.0f);
                layoutParams5.setMarginStart(dp(13.0f));
                layoutParams5.setMarginEnd(dp(8.0f));
                linearLayout6.setLayoutParams(layoutParams5);
                LinearLayout linearLayout7 = new LinearLayout(context);
                linearLayout7.setOrientation(0);
                linearLayout7.setGravity(16);
                TextView textView4 = new TextView(context);
                textView4.setText(cleanServerName(androidServer2.getName()));
                textView4.setTextColor(-1);
                textView4.setTextSize(2, 14.5f);
                textView4.setTypeface(Typeface.DEFAULT_BOLD);
                textView4.setMaxLines(1);
                textView4.setEllipsize(TextUtils.TruncateAt.END);
                textView4.setIncludeFontPadding(false);
                textView4.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1.0f));
                linearLayout7.addView(textView4);
                if (isSelected) {
                    TextView textView5 = new TextView(context);
                    textView5.setText("Выбран");
                    textView5.setTextColor(-2575106);
                    textView5.setTextSize(2, 9.5f);
                    textView5.setTypeface(Typeface.DEFAULT_BOLD);
                    textView5.setIncludeFontPadding(false);
                    textView5.setPadding(dp(6.0f), dp(2.0f), dp(6.0f), dp(2.0f));
                    textView5.setBackground(UiFactory.roundRect(context, 866670071, 1302877687, 6.0f, 1.0f));
                    LinearLayout.LayoutParams layoutParams6 = new LinearLayout.LayoutParams(-2, -2);
                    layoutParams6.setMarginStart(dp(6.0f));
                    textView5.setLayoutParams(layoutParams6);
                    linearLayout7.addView(textView5);
                }
                linearLayout6.addView(linearLayout7);
                TextView textView6 = new TextView(context);
                textView6.setText(androidServer2.getCity() + " · " + androidServer2.getProto());
                textView6.setTextColor(-7035976);
                textView6.setTextSize(2, 12.0f);
                textView6.setMaxLines(1);
                textView6.setEllipsize(TextUtils.TruncateAt.END);
                textView6.setIncludeFontPadding(false);
                LinearLayout.LayoutParams layoutParams7 = new LinearLayout.LayoutParams(-2, -2);
                layoutParams7.topMargin = dp(2.0f);
                textView6.setLayoutParams(layoutParams7);
                linearLayout6.addView(textView6);
                linearLayout5.addView(linearLayout6);
                LinearLayout linearLayout8 = new LinearLayout(context);
                linearLayout8.setOrientation(1);
                linearLayout8.setGravity(8388613);
                LinearLayout linearLayout9 = new LinearLayout(context);
                linearLayout9.setOrientation(0);
                linearLayout9.setGravity(16);
                // Offline takes precedence in the ping text. Otherwise a positive ping prints as a
                // number followed by " ms", so 85 gives "85 ms", and 0 or less prints a dash.
                String pingLabel = androidServer2.isOffline() ? "Офлайн"
                        : androidServer2.getPingMs() > 0L ? androidServer2.getPingMs() + " ms" : "—";
                // Color buckets traced. Offline servers and pings of 180 or more share one color,
                // 1 to 99 get another, and 100 to 179 a third. A ping of 0 or less fails the first
                // two tests and gets the same color as the dash label. So 250 ms is colored like
                // "Офлайн".
                int pingColor;
                if (!androidServer2.isOffline()) {
                    if (androidServer2.getPingMs() > 0L && androidServer2.getPingMs() < 100L) {
                        pingColor = -13315175;
                    } else {
                        long pingMs = androidServer2.getPingMs();
                        if (100L <= pingMs && pingMs < 180L) {
                            pingColor = -680437;
                        } else if (androidServer2.getPingMs() < 180L) {
                            pingColor = -10193781;
                        } else {
                            pingColor = -1096636;
                        }
                    }
                } else {
                    pingColor = -1096636;
                }
                // The dot and the ping text both use pingColor, so they always match.
                View view = new View(context);
                LinearLayout.LayoutParams layoutParams8 = new LinearLayout.LayoutParams(dp(6.0f), dp(6.0f));
                layoutParams8.setMarginEnd(dp(6.0f));
                view.setLayoutParams(layoutParams8);
                GradientDrawable gradientDrawable2 = new GradientDrawable();
                gradientDrawable2.setShape(GradientDrawable.OVAL);
                gradientDrawable2.setColor(pingColor);
                view.setBackground(gradientDrawable2);
                linearLayout9.addView(view);
                TextView textView7 = new TextView(context);
                textView7.setText(pingLabel);
                textView7.setTextColor(pingColor);
                textView7.setTextSize(2, 12.0f);
                textView7.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
                textView7.setIncludeFontPadding(false);
                linearLayout9.addView(textView7);
                linearLayout8.addView(linearLayout9);
                // Offline servers get no load bar at all.
                if (!androidServer2.isOffline()) {
                    FrameLayout frameLayout2 = new FrameLayout(context);
                    frameLayout2.setBackground(UiFactory.roundRect(context, 452984831, 0, 999.0f, 0.0f));
                    LinearLayout.LayoutParams layoutParams9 = new LinearLayout.LayoutParams(dp(46.0f), dp(3.5f));
                    layoutParams9.topMargin = dp(6.0f);
                    frameLayout2.setLayoutParams(layoutParams9);
                    // Load is scaled to a fraction and clamped to 0.1 through 0.95. At density 1:
                    // load 30 gives 46 × 0.3 = 13.8, truncated to 13 px. Load 5 clamps to 0.1,
                    // giving 4 px, which the 6 dp minimum raises to 6. Load 100 clamps to 0.95,
                    // giving 43 px, so the bar never fills the track.
                    float loadFraction = RangesKt.coerceIn(androidServer2.getLoad() / 100.0f, 0.1f, 0.95f);
                    // Load below 45, from 45 to 74, and 75 or more each get their own color.
                    int loadColor = androidServer2.getLoad() < 45 ? -15681151 : androidServer2.getLoad() < 75 ? -680437 : -1096636;
                    int barWidth = (int) (dp(46.0f) * loadFraction);
                    int minWidth = dp(6.0f);
                    if (barWidth < minWidth) {
                        barWidth = minWidth;
                    }
                    View view2 = new View(context);
                    view2.setLayoutParams(new FrameLayout.LayoutParams(barWidth, -1));
                    GradientDrawable gradientDrawable3 = new GradientDrawable();
                    gradientDrawable3.setCornerRadius(UiFactory.dpToPxFloat(context, 999.0f));
                    gradientDrawable3.setColor(loadColor);
                    view2.setBackground(gradientDrawable3);
                    frameLayout2.addView(view2);
                    linearLayout8.addView(frameLayout2);
                }
                linearLayout5.addView(linearLayout8);
                linearLayout.addView(linearLayout5);
            }
        }
        // The threads row appears only in whitelist mode, after the server cards or the empty
        // hint.
        if (Intrinsics.areEqual(homeScreenController.proxyMode, "whitelist")) {
            SharedPreferences safePrefs = StorageUtils.INSTANCE.getSafePrefs(context);
            // csqtt_workers defaults to 16 and is clamped to 1 through 20, so a stored 0 shows as
            // 1 and a stored 50 as 20.
            int workers = RangesKt.coerceIn(safePrefs.getInt("csqtt_workers", 16), 1, 20);
            String string = safePrefs.getString("csqtt_turn_transport", "udp");
            String str = string != null ? string : "udp";
            Locale locale = Locale.US;
            // The transport is upper-cased with Locale.US, so the default "udp" shows as "UDP".
            String upperCase = str.toUpperCase(locale);
            Iterable indexedServers2 = kotlin.collections.CollectionsKt.withIndex(list);
            Iterator it2 = indexedServers2.iterator();
            Object obj;
            // Searches the full snapshot, not the filtered list, for the first server whose
            // isCsqtt is true. The loop leaves obj as null when no server qualifies.
            do {
                if (!it2.hasNext()) {
                    obj = null;
                    break;
                }
                obj = it2.next();
            } while (!((AndroidServer) ((IndexedValue) obj).getValue()).isCsqtt());
            IndexedValue csqttServer = (IndexedValue) obj;
            // Without such a server, the target is the first entry of the sorted, filtered list.
            // That entry is null when the list is empty, and the row's listener is then built with
            // a null target.
            IndexedValue target = csqttServer == null ? (IndexedValue) kotlin.collections.CollectionsKt.firstOrNull(list2) : csqttServer;
            LinearLayout linearLayout5 = new LinearLayout(context);
            linearLayout5.setOrientation(0);
            linearLayout5.setGravity(16);
            linearLayout5.setPadding(dp(14.0f), dp(14.0f), dp(14.0f), dp(14.0f));
            linearLayout5.setBackground(UiFactory.roundRect(context, 396908023, 1202214391, 18.0f, 1.0f));
            LinearLayout.LayoutParams layoutParams4 = new LinearLayout.LayoutParams(-1, -2);
            layoutParams4.topMargin = dp(2.0f);
            linearLayout5.setLayoutParams(layoutParams4);
            linearLayout5.setOnClickListener(new ClickActionListener(target, 1, this));
            linearLayout5.addView(UiFactory.makeIconButton(this.context, R.drawable.ic_custom_sliders, -4160260, 698897911, 1084773879, 42.0f, 11.0f, 13.0f));
            LinearLayout linearLayout6 = new LinearLayout(context);
            linearLayout6.setOrientation(1);
            LinearLayout.LayoutParams layoutParams5 = new LinearLayout.LayoutParams(0, -2, 1.0f);
            layoutParams5.setMarginStart(dp(13.0f));
            layoutParams5.setMarginEnd(dp(8.0f));
            linearLayout6.setLayoutParams(layoutParams5);
            TextView textView3 = new TextView(context);
            textView3.setText("Настройка потоков");
            textView3.setTextColor(-1);
            textView3.setTextSize(2, 13.5f);
            textView3.setTypeface(Typeface.DEFAULT_BOLD);
            textView3.setIncludeFontPadding(false);
            linearLayout6.addView(textView3);
            TextView textView4 = new TextView(context);
            // Russian plural form of the worker count
            int lastTwoDigits = workers % 100;
            int lastDigit = workers % 10;
            String noun = "потоков";
            // Traced over the clamped range: 1 gives "поток", 3 gives "потока", and 12 gives
            // "потоков" because 11 to 14 are excluded. 16 and 20 also give "потоков".
            if (11 > lastTwoDigits || lastTwoDigits >= 15) {
                if (lastDigit == 1) {
                    noun = "поток";
                } else if (2 <= lastDigit && lastDigit < 5) {
                    noun = "потока";
                }
            }
            // Example: 16 workers over udp reads "16 потоков · UDP".
            TextFormatter.applyText(textView4, workers + " " + noun + " · " + upperCase, -3418655, 2, 11.5f);
            textView4.setIncludeFontPadding(false);
            LinearLayout.LayoutParams layoutParams6 = new LinearLayout.LayoutParams(-2, -2);
            layoutParams6.topMargin = dp(2.0f);
            textView4.setLayoutParams(layoutParams6);
            linearLayout6.addView(textView4);
            linearLayout5.addView(linearLayout6);
            TextView textView5 = new TextView(context);
            TextFormatter.applyText(textView5, "›", -4160260, 2, 19.0f);
            textView5.setIncludeFontPadding(false);
            textView5.setPadding(dp(4.0f), 0, dp(2.0f), 0);
            linearLayout5.addView(textView5);
            linearLayout.addView(linearLayout5);
        }
        return homeScreenController.wrapInScrollView(linearLayout, false);
    }

    /**
     * Builds the settings column: a profile card with the subscription badge and two buttons, then
     * System, Diagnostics and App sections, each a card group of action rows.
     */
    public final ScrollView buildSettingsScreen() {
        StorageUtils storageUtils = StorageUtils.INSTANCE;
        Context context = this.context;
        SharedPreferences safePrefs = storageUtils.getSafePrefs(context);
        // boot_auto_connect sets only the switch's starting position. Later flips are handled by
        // BootAutoConnectToggle on the same frame.
        boolean z = safePrefs.getBoolean("boot_auto_connect", false);
        Stage stage = SubscriptionReminders.currentStageFor(safePrefs.getLong("cached_sub_expire_unix", 0L));
        // This badge defaults to "Активна", unlike the home badge. Its text is shown as stored,
        // without the rewriting the home screen applies.
        String string = safePrefs.getString("cached_sub_badge", "Активна");
        String str = string == null ? "Активна" : string;
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(1);
        int dp = dp(18.0f);
        int dp2 = dp(14.0f);
        int dp3 = dp(18.0f);
        HomeScreenController homeScreenController = this.host;
        linearLayout.setPadding(dp, dp2, dp3, homeScreenController.getNavInset());
        TextView textView = new TextView(context);
        textView.setText("Настройки");
        textView.setTextColor(-920071);
        textView.setTextSize(2, 20.0f);
        Typeface typeface = Typeface.DEFAULT_BOLD;
        textView.setTypeface(typeface);
        textView.setIncludeFontPadding(false);
        linearLayout.addView(textView);
        TextView textView2 = new TextView(context);
        textView2.setText("Профиль, система и диагностика");
        textView2.setTextColor(-7035976);
        textView2.setTextSize(2, 12.0f);
        textView2.setIncludeFontPadding(false);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-2, -2);
        layoutParams.topMargin = dp(3.0f);
        layoutParams.bottomMargin = dp(14.0f);
        textView2.setLayoutParams(layoutParams);
        linearLayout.addView(textView2);
        LinearLayout linearLayout2 = new LinearLayout(context);
        linearLayout2.setOrientation(1);
        int dp4 = dp(14.0f);
        linearLayout2.setPadding(dp4, dp4, dp4, dp4);
        linearLayout2.setBackground(UiFactory.gradientBox(context, -601613248, -435154142, 1386763767, 18.0f));
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(-1, -2);
        layoutParams2.bottomMargin = dp(14.0f);
        linearLayout2.setLayoutParams(layoutParams2);
        LinearLayout linearLayout3 = new LinearLayout(context);
        linearLayout3.setOrientation(0);
        linearLayout3.setGravity(16);
        ImageView imageView = new ImageView(context);
        imageView.setImageResource(R.drawable.ic_logo_brand);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setLayoutParams(new LinearLayout.LayoutParams(dp(40.0f), dp(40.0f)));
        linearLayout3.addView(imageView);
        LinearLayout linearLayout4 = new LinearLayout(context);
        linearLayout4.setOrientation(1);
        LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(0, -2, 1.0f);
        layoutParams3.setMarginStart(dp(12.0f));
        layoutParams3.setMarginEnd(dp(8.0f));
        linearLayout4.setLayoutParams(layoutParams3);
        TextView textView3 = new TextView(context);
        textView3.setText("Nova Shield VIP Pass");
        textView3.setTextColor(-1);
        textView3.setTextSize(2, 14.5f);
        textView3.setTypeface(typeface);
        textView3.setIncludeFontPadding(false);
        linearLayout4.addView(textView3);
        TextView textView4 = new TextView(context);
        textView4.setText("Безлимитный доступ • до 15 устр.");
        textView4.setTextColor(-3418655);
        textView4.setTextSize(2, 11.5f);
        textView4.setIncludeFontPadding(false);
        LinearLayout.LayoutParams layoutParams4 = new LinearLayout.LayoutParams(-2, -2);
        layoutParams4.topMargin = dp(2.0f);
        textView4.setLayoutParams(layoutParams4);
        linearLayout4.addView(textView4);
        linearLayout3.addView(linearLayout4);
        // Without a stage, the badge uses fixed colors. With one, its accent, fill and stroke are
        // the same as the home badge and the banner.
        int accentColor = stage != null ? stage.accentColor : -15681151;
        int fillColor = stage != null ? stage.fillColor : 605075841;
        int strokeColor = stage != null ? stage.strokeColor : 1161089945;
        linearLayout3.addView(UiFactory.makeLabelDefault(this.context, str, accentColor, fillColor, strokeColor, 10.5f));
        linearLayout2.addView(linearLayout3);
        LinearLayout linearLayout5 = new LinearLayout(context);
        linearLayout5.setOrientation(0);
        LinearLayout.LayoutParams layoutParams5 = new LinearLayout.LayoutParams(-1, -2);
        layoutParams5.topMargin = dp(12.0f);
        linearLayout5.setLayoutParams(layoutParams5);
        TextView textView5 = new TextView(context);
        textView5.setText("Личный кабинет");
        textView5.setGravity(17);
        textView5.setTextColor(-1);
        textView5.setTextSize(2, 12.0f);
        textView5.setTypeface(typeface);
        textView5.setBackground(UiFactory.makeButtonSelector(context, 10.0f));
        LinearLayout.LayoutParams layoutParams6 = new LinearLayout.LayoutParams(0, dp(36.0f), 1.0f);
        layoutParams6.setMarginEnd(dp(8.0f));
        textView5.setLayoutParams(layoutParams6);
        // "Личный кабинет" sends its tap to RouteClickListener with code 0, and "QR-код" with code
        // 1.
        textView5.setOnClickListener(new RouteClickListener(this, 0));
        linearLayout5.addView(textView5);
        TextView textView6 = new TextView(context);
        textView6.setText("QR-код");
        textView6.setGravity(17);
        textView6.setTextColor(-1906448);
        textView6.setTextSize(2, 12.0f);
        textView6.setTypeface(typeface);
        textView6.setBackground(UiFactory.outlinedBox(context, 285212671, 452984831, 10.0f));
        textView6.setLayoutParams(new LinearLayout.LayoutParams(0, dp(36.0f), 1.0f));
        textView6.setOnClickListener(new RouteClickListener(this, 1));
        linearLayout5.addView(textView6);
        linearLayout2.addView(linearLayout5);
        linearLayout.addView(linearLayout2);
        addSectionHeader(linearLayout, this, "Система");
        // The switch is drawn by hand: a 40 by 22 dp track with 2.5 dp padding holds a 17 dp
        // circle. The circle fits the height exactly (22 − 2 × 2.5 = 17) and has 35 − 17 = 18 dp
        // of sideways travel.
        int trackWidth = UiFactory.dpToPx(context, 40.0f);
        int trackHeight = UiFactory.dpToPx(context, 22.0f);
        int thumbSize = UiFactory.dpToPx(context, 17.0f);
        int trackPadding = UiFactory.dpToPx(context, 2.5f);
        FrameLayout frameLayout = new FrameLayout(context);
        frameLayout.setLayoutParams(new LinearLayout.LayoutParams(trackWidth, trackHeight));
        frameLayout.setPadding(trackPadding, trackPadding, trackPadding, trackPadding);
        View view = new View(context);
        FrameLayout.LayoutParams layoutParams7 = new FrameLayout.LayoutParams(thumbSize, thumbSize);
        // The thumb sits at the end when the setting is on and at the start when it is off, and
        // 0x10 centers it vertically. 8388613 and 8388611 are Gravity.END and Gravity.START, which
        // swap sides in right-to-left layouts.
        layoutParams7.gravity = (z ? 8388613 : 8388611) | 0x10;
        view.setLayoutParams(layoutParams7);
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.OVAL);
        gradientDrawable.setColor(-1);
        view.setBackground(gradientDrawable);
        frameLayout.addView(view);
        // setPillStyle styles the track for the current on or off state.
        UiFactory.setPillStyle(context, frameLayout, z);
        // The same frameLayout is both shown in the row and handed to BootAutoConnectToggle, so
        // the action can redraw the switch it belongs to.
        addCardGroup(this, linearLayout,
                CollectionsKt.listOf(makeActionRow(this, R.drawable.ic_custom_sliders, -4160260, 581457399,
                        "Автозапуск и фон",
                        "Подключать при старте • удерж. MIUI",
                        frameLayout, new BootAutoConnectToggle(this, frameLayout), new SpecialSettingsDialogAction(this))));
        addSectionHeader(linearLayout, this, "Диагностика");
        String speedLabel;
        // Before any speed test, the trailing text invites a run. After one, it shows the result
        // with one decimal in Locale.US, so 12.345 gives "12.3 Мб/с ›" with a dot on any device
        // locale.
        if (homeScreenController.speedTestDone) {
            String formatted = String.format(Locale.US, "%.1f", Arrays.copyOf(new Object[]{Double.valueOf(homeScreenController.speedTestMbps)}, 1));
            speedLabel = formatted.concat(" Мб/с ›");
        } else {
            speedLabel = "Запустить ›";
        }
        TextView textView7 = new TextView(context);
        textView7.setText(speedLabel);
        textView7.setTextColor(-7092739);
        textView7.setTextSize(2, 11.5f);
        textView7.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        textView7.setPadding(dp(8.0f), dp(4.0f), dp(8.0f), dp(4.0f));
        textView7.setBackground(UiFactory.roundRect(context, 574325494, 0, 8.0f, 0.0f));
        // The speed-test row has no long-click action, so null is passed and makeActionRow sets no
        // long-click listener.
        LinearLayout speedTestRow = makeActionRow(this, R.drawable.ic_speed, -13058568, 574325494,
                "Спидтест канала",
                "Замер пинга, загрузки и отдачи",
                textView7, new ShowSpeedTestAction(this), null);
        TextView textView8 = new TextView(context);
        textView8.setText("OK ›");
        textView8.setTextColor(-15681151);
        textView8.setTextSize(2, 11.5f);
        textView8.setTypeface(typeface);
        addCardGroup(this, linearLayout,
                CollectionsKt.listOf(new LinearLayout[]{speedTestRow,
                        makeActionRow(this, R.drawable.ic_clipboard, -7035976, 513057720,
                                "Журнал работы",
                                "События и диагностика ядра",
                                textView8, new ShowLogsAction(this), null)}));
        addSectionHeader(linearLayout, this, "Приложение");
        boolean updateAvailable = homeScreenController.updateAvailable;
        VpnController vpnController = homeScreenController.vpnController;
        String versionLabel;
        // The label shows the latest version only when an update is flagged and latestVersion is
        // non-empty, producing "v" + latestVersion + " ›". An empty latestVersion falls back to
        // the fixed installed version even when an update is flagged.
        if (updateAvailable && homeScreenController.latestVersion.length() > 0) {
            versionLabel = "v" + homeScreenController.latestVersion + " ›";
        } else {
            vpnController.getClass();
            versionLabel = "v1.0.108 ›";
        }
        vpnController.getClass();
        Context context2 = this.context;
        boolean hasUpdate = homeScreenController.updateAvailable;
        // hasUpdate chooses between two color sets for the label. The subtitle's installed version
        // is a fixed string and does not follow latestVersion.
        LinearLayout updateRow = makeActionRow(this, R.drawable.ic_update_dl, -15681151, 571521409,
                "Обновление клиента",
                "Установлена v1.0.108",
                UiFactory.makeLabel(context2, versionLabel, hasUpdate ? -4160260 : -7035976, hasUpdate ? 682120695 : 318767103, hasUpdate ? 1437095415 : 419430399, 10.5f,
                        8.0f, 4.0f), new CheckForUpdateAction(this), null);
        TextView textView9 = new TextView(context);
        textView9.setText("@novashield");
        textView9.setTextColor(-13058568);
        textView9.setTextSize(2, 11.5f);
        textView9.setTypeface(typeface);
        addCardGroup(this, linearLayout,
                CollectionsKt.listOf(new LinearLayout[]{updateRow,
                        makeActionRow(this, R.drawable.ic_telegram, -13058568, 574143992, "Telegram-канал",
                                "Новости, зеркала и поддержка",
                                textView9, new SettingsTelegramChannelAction(this), null)}));
        return homeScreenController.wrapInScrollView(linearLayout, false);
    }

    /**
     * Fills the home server card from the selected server, or from the stored server name when the
     * selection does not resolve to a server. It can be called repeatedly.
     */
    public final void updateServerInfo() {
        HomeScreenController homeScreenController = this.host;
        // getOrNull returns null for any index outside the snapshot, including a negative
        // selectedIndex, and null sends the method to the stored-name fallback.
        AndroidServer androidServer = (AndroidServer) kotlin.collections.CollectionsKt.getOrNull(homeScreenController.vpnController.snapshotServers(), homeScreenController.vpnController.activity.selectedIndex);
        ViewGroup viewGroup = homeScreenController.flagContainer;
        TextView textView = homeScreenController.serverNameText;
        TextView textView2 = homeScreenController.locationText;
        TextView textView3 = homeScreenController.pingText;
        Context context = this.context;
        if (androidServer == null) {
            SharedPreferences safePrefs = StorageUtils.INSTANCE.getSafePrefs(context);
            String str = "Pulsar";
            // The fallback name comes from selected_server_name, defaulting to "Pulsar", and is
            // cleaned the same way as real server names.
            String string = safePrefs.getString("selected_server_name", "Pulsar");
            if (string != null) {
                str = string;
            }
            boolean z = true;
            // z2 chooses the flag in the same slot the Netherlands check fills for a real server,
            // and z chooses the whitelist badge. Both come only from case-insensitive checks on
            // the stored name.
            boolean z2 = StringsKt.contains(str, "NL", true) || StringsKt.contains(str, "Supernova", true)
                    || StringsKt.contains(str, "Белый", true);
            // Examples: "Белый NL" sets both flags, "Supernova" sets only the flag choice, and
            // "Whitelist Pulsar" sets only the whitelist badge.
            if (!StringsKt.contains(str, "Белый", true)
                    && !StringsKt.contains(str, "Whitelist", true)) {
                z = false;
            }
            if (viewGroup != null) {
                // removeAllViews comes first because this method runs again on each refresh;
                // otherwise badges would pile up in flagContainer.
                viewGroup.removeAllViews();
                viewGroup.addView(UiFactory.makeFlagBadge(context, z2, z, 42.0f));
            }
            if (textView != null) {
                textView.setText(cleanServerName(str));
            }
            if (textView2 != null) {
                textView2.setText("Нажмите для выбора локации");
            }
            if (textView3 != null) {
                // Without a resolved server, the ping area shows a dash in the same color the
                // locations screen uses for a missing ping.
                textView3.setText("—");
            }
            if (textView3 != null) {
                textView3.setTextColor(-10193781);
            }
            return;
        }
        // Only a country equal to "Нидерланды" selects the alternate flag, and every other country
        // gets the other one.
        boolean n = Intrinsics.areEqual(androidServer.getCountry(), "Нидерланды");
        if (viewGroup != null) {
            viewGroup.removeAllViews();
            viewGroup.addView(UiFactory.makeFlagBadge(context, n, androidServer.isWhitelist(), 42.0f));
        }
        if (textView != null) {
            textView.setText(cleanServerName(androidServer.getName()));
        }
        if (textView2 != null) {
            textView2.setText(androidServer.getCity() + " · " + androidServer.getProto());
        }
        // Traced: offline shows "Офлайн". A positive ping below 100 gets the low-ping color, 150
        // the middle one, and 250 keeps the initial value of i, the offline color. A ping of 0 or
        // less shows a dash. These buckets match those on the locations screen.
        boolean isOffline = androidServer.isOffline();
        int i = -1096636;
        if (isOffline) {
            if (textView3 != null) {
                textView3.setText("Офлайн");
            }
            if (textView3 != null) {
                textView3.setTextColor(-1096636);
            }
        } else if (androidServer.getPingMs() > 0L) {
            if (textView3 != null) {
                textView3.setText(androidServer.getPingMs() + " ms");
            }
            if (textView3 != null) {
                if (androidServer.getPingMs() < 100L) {
                    i = -13315175;
                } else if (androidServer.getPingMs() < 180L) {
                    i = -680437;
                }
                textView3.setTextColor(i);
            }
        } else {
            if (textView3 != null) {
                textView3.setText("—");
            }
            if (textView3 != null) {
                textView3.setTextColor(-10193781);
            }
        }
    }

    /**
     * Rebuilds the subscription banner inside host.bannerContainer from the cached expiry, or
     * hides the container when no stage applies.
     */
    public final void updateSubscriptionBanner() {
        FrameLayout frameLayout = this.host.bannerContainer;
        if (frameLayout == null) {
            return;
        }
        // Old content is cleared before the stage check, so a container that ends up hidden holds
        // nothing stale.
        frameLayout.removeAllViews();
        StorageUtils storageUtils = StorageUtils.INSTANCE;
        Context context = this.context;
        SharedPreferences safePrefs = storageUtils.getSafePrefs(context);
        // The stage is recomputed from the cached expiry on each call. Null hides the banner and
        // leaves the container empty.
        Stage stage = SubscriptionReminders.currentStageFor(safePrefs.getLong("cached_sub_expire_unix", 0L));
        if (stage == null) {
            frameLayout.setVisibility(View.GONE);
            return;
        }
        // The container must be made visible again here, since an earlier call may have hidden it.
        frameLayout.setVisibility(View.VISIBLE);
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(0);
        linearLayout.setGravity(16);
        linearLayout.setPadding(dp(12.0f), dp(9.0f), dp(12.0f), dp(9.0f));
        linearLayout.setBackground(UiFactory.roundRect(context, stage.fillColor, stage.strokeColor, 14.0f, 1.0f));
        // The whole banner, including the "Продлить" pill, sends its tap to RouteClickListener
        // with code 6, because the pill has no listener of its own.
        linearLayout.setOnClickListener(new RouteClickListener(this, 6));
        LinearLayout linearLayout2 = new LinearLayout(context);
        linearLayout2.setOrientation(1);
        ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, -2, 1.0f);
        ((ViewGroup.MarginLayoutParams) layoutParams).setMarginEnd(dp(8.0f));
        linearLayout2.setLayoutParams(layoutParams);
        TextView textView = new TextView(context);
        // The title, the message and all banner colors come from the stage object.
        textView.setText(stage.title);
        textView.setTextColor(stage.accentColor);
        textView.setTextSize(2, 12.0f);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setIncludeFontPadding(false);
        linearLayout2.addView(textView);
        TextView textView2 = new TextView(context);
        TextFormatter.applyText(textView2, stage.message, -920071, 2, 11.0f);
        textView2.setIncludeFontPadding(false);
        ViewGroup.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(-2, -2);
        ((ViewGroup.MarginLayoutParams) layoutParams2).topMargin = dp(2.0f);
        textView2.setLayoutParams(layoutParams2);
        linearLayout2.addView(textView2);
        linearLayout.addView(linearLayout2);
        TextView textView3 = new TextView(context);
        TextFormatter.applyText(textView3, "Продлить", -1, 2, 11.0f);
        textView3.setTypeface(Typeface.DEFAULT_BOLD);
        textView3.setPadding(dp(10.0f), dp(6.0f), dp(10.0f), dp(6.0f));
        textView3.setBackground(UiFactory.roundRect(context, 587202559, 822083583, 9.0f, 1.0f));
        linearLayout.addView(textView3);
        frameLayout.addView(linearLayout);
    }
}
