/*
 * Builds and shows a short-lived banner at the bottom of the activity's content view when kind is
 * 0, and otherwise hands the same four values to one of four callback classes. It is a Runnable so
 * callers can post it to the UI thread, and only kind 0 touches views. The banner first removes
 * any earlier one stored in the activity's overlayView field. It then picks a drawable icon when
 * the trimmed icon text matches a CountryFlags entry, or falls back to a round text badge. It
 * fades and slides in, and schedules a ToastSlideOut 2400 ms later. Any exception while building
 * it falls back to a plain short Toast.
 */
package ru.wellenor.vpn;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Iterator;
import java.util.List;

import flags.CountryFlags;
import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;

public final class NotificationBanner implements Runnable {
    /**
     * Selects the branch in run(): 0 draws the banner, 1 to 3 each pick a specific callback, and
     * any other value, including negatives, goes to the default callback.
     */
    public final int kind;
    public final MainActivity activity;
    public final String iconText;
    public final String message;
    /**
     * Chooses the accent color for the banner border and the icon badge: one color when true,
     * another when false.
     */
    public final boolean success;

    /**
     * The four-argument form always sets kind 0, so instances built with it only draw a banner.
     */
    public NotificationBanner(MainActivity mainActivity, boolean success, String iconText, String messageText) {
        this.kind = 0;
        this.activity = mainActivity;
        this.iconText = iconText;
        this.message = messageText;
        this.success = success;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        boolean success = this.success;
        MainActivity activity = this.activity;
        String message = this.message;
        String iconText = this.iconText;
        switch (kind) {
            case 0:
                Intrinsics.checkNotNullParameter(activity, "this$0");
                Intrinsics.checkNotNullParameter(iconText, "$iconText");
                Intrinsics.checkNotNullParameter(message, "$msg");
                // A finishing or destroyed activity gets nothing at all, not even the Toast
                // fallback.
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                try {
                    ViewGroup viewGroup = (ViewGroup) activity.findViewById(android.R.id.content);
                    if (viewGroup == null) {
                        return;
                    }
                    // Only one banner is shown at a time
                    View view = activity.overlayView;
                    // Cancelling first stops the old banner's running fade or slide before it is
                    // detached from the container.
                    if (view != null) {
                        view.animate().cancel();
                        viewGroup.removeView(view);
                    }
                    // All sizes are dp values scaled by density. At density 2.0 the horizontal
                    // padding becomes 32 px, the vertical padding 22 px and the elevation 32 px.
                    float density = activity.getResources().getDisplayMetrics().density;
                    LinearLayout linearLayout = new LinearLayout(activity);
                    // Orientation 0 is horizontal and gravity 16 centers children vertically, so
                    // the icon and the message sit side by side on one line.
                    linearLayout.setOrientation(0);
                    linearLayout.setGravity(16);
                    float f = (float) 16;
                    int i = (int) (f * density);
                    linearLayout.setPadding(i, (int) (11 * density), i, (int) (11 * density));
                    linearLayout.setElevation(f * density);
                    GradientDrawable gradientDrawable = new GradientDrawable();
                    gradientDrawable.setCornerRadius(24 * density);
                    gradientDrawable.setColor(Color.parseColor("#1C1935"));
                    gradientDrawable.setStroke((int) (1.5f * density), success ? Color.parseColor("#10B981") : Color.parseColor("#A855F7"));
                    linearLayout.setBackground(gradientDrawable);
                    // The value -2 is WRAP_CONTENT in both directions, so the banner is only as
                    // wide as its icon plus its text, within the side margins.
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-2, -2);
                    // The banner sits 80 dp above the bottom, with 24 dp side margins.
                    layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                    layoutParams.bottomMargin = (int) (80 * density);
                    layoutParams.rightMargin = (int) (24 * density);
                    layoutParams.leftMargin = (int) (24 * density);
                    linearLayout.setLayoutParams(layoutParams);
                    List list = CountryFlags.icons;
                    // Only the trimmed text is matched, so icon text with surrounding spaces is
                    // looked up without them. The first pair whose first element equals it wins,
                    // and its second element is used as a drawable resource id.
                    String code = kotlin.text.StringsKt.trim(iconText).toString();
                    Iterator it = CountryFlags.icons.iterator();
                    Object obj;
                    while (true) {
                        if (!it.hasNext()) {
                            obj = null;
                            break;
                        } else {
                            obj = it.next();
                            if (Intrinsics.areEqual(((Pair) obj).getFirst(), code)) {
                                break;
                            }
                        }
                    }
                    // obj stays null when the loop runs out without a match, which leaves num null
                    // and selects the text badge.
                    Pair pair = (Pair) obj;
                    Integer num = pair != null ? (Integer) pair.getSecond() : null;
                    View iconView;
                    if (num != null) {
                        ImageView imageView = new ImageView(activity);
                        // Both icon variants are a 22 dp square with a 10 dp right gap (44 px and
                        // 20 px at density 2.0), so the message starts at the same offset either
                        // way.
                        int i2 = (int) (22 * density);
                        ViewGroup.MarginLayoutParams iconParams = new LinearLayout.LayoutParams(i2, i2);
                        iconParams.setMargins(0, 0, (int) (10 * density), 0);
                        imageView.setLayoutParams(iconParams);
                        int i3 = (int) (density * 3);
                        imageView.setPadding(i3, i3, i3, i3);
                        imageView.setImageResource(num.intValue());
                        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        GradientDrawable gradientDrawable2 = new GradientDrawable();
                        gradientDrawable2.setShape(GradientDrawable.OVAL);
                        gradientDrawable2.setColor(success ? Color.parseColor("#10B981") : Color.parseColor("#A855F7"));
                        imageView.setBackground(gradientDrawable2);
                        iconView = imageView;
                    } else {
                        // The badge shows the untrimmed icon text in white bold 11 sp, centered by
                        // gravity 17, on an oval in the accent color.
                        TextView textView = new TextView(activity);
                        textView.setText(iconText);
                        textView.setTextSize(11.0f);
                        textView.setTypeface(Typeface.DEFAULT_BOLD);
                        textView.setTextColor(-1);
                        textView.setGravity(17);
                        int i4 = (int) (22 * density);
                        ViewGroup.MarginLayoutParams textParams = new LinearLayout.LayoutParams(i4, i4);
                        textParams.setMargins(0, 0, (int) (10 * density), 0);
                        textView.setLayoutParams(textParams);
                        GradientDrawable gradientDrawable3 = new GradientDrawable();
                        gradientDrawable3.setShape(GradientDrawable.OVAL);
                        gradientDrawable3.setColor(success ? Color.parseColor("#10B981") : Color.parseColor("#A855F7"));
                        textView.setBackground(gradientDrawable3);
                        iconView = textView;
                    }
                    linearLayout.addView(iconView);
                    TextView textView2 = new TextView(activity);
                    // Before display, the message goes through CountryFlags.decorate together with
                    // the activity and the horizontal padding in px.
                    textView2.setText(CountryFlags.decorate(message, activity, i));
                    textView2.setTextColor(-1);
                    textView2.setTextSize(13.5f);
                    textView2.setTypeface(Typeface.DEFAULT_BOLD);
                    linearLayout.addView(textView2);
                    // The banner starts fully transparent and 40 dp lower (80 px at density 2.0),
                    // then animates to alpha 1 and offset 0 over 240 ms, which gives the
                    // fade-and-rise entrance.
                    linearLayout.setAlpha(0.0f);
                    linearLayout.setTranslationY(40 * density);
                    viewGroup.addView(linearLayout);
                    // Storing the banner here is what lets the next banner find it and remove it.
                    activity.overlayView = linearLayout;
                    linearLayout.animate().alpha(1.0f).translationY(0.0f).setDuration(240L).setInterpolator(new DecelerateInterpolator()).start();
                    // The task is posted through the banner view itself and receives the banner,
                    // the density and the container. It runs 2400 ms later, ten times the entrance
                    // duration.
                    linearLayout.postDelayed(new ToastSlideOut(activity, linearLayout, density, viewGroup), 2400L);
                    return;
                } catch (Exception e) {
                    // The message stays visible as a Toast even if building or attaching the
                    // banner throws.
                    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                    return;
                }
            // The remaining kinds pass the activity, the flag and both strings to static handlers;
            // none of these values is null-checked on these paths.
            case 1:
                SubscriptionResultCallback.applyResult(activity, success, iconText, message);
                return;
            case 2:
                SubscriptionImportCallback.handleImportResult(activity, success, iconText, message);
                return;
            case 3:
                ImportResultCallback.showImportResult(activity, success, iconText, message);
                return;
            default:
                CsqttNodeImportCallback.onImportResult(activity, success, iconText, message);
                return;
        }
    }

    /**
     * Accepts any kind value; run() decides which branch each value selects.
     */
    public NotificationBanner(MainActivity mainActivity, boolean success, String iconText, String messageText, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
        this.success = success;
        this.iconText = iconText;
        this.message = messageText;
    }
}
