/*
 * Click handler for a settings row with a toggle. It flips the switch, recolors the row's icon and
 * icon box, and refreshes the subtitle through labelProvider. It then reports the new state to
 * onToggle.
 */
package ru.wellenor.vpn;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import common.ToggleSwitch;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class SwitchToggleClick implements View.OnClickListener {

    public final ToggleSwitch switchView;
    public final boolean enabled;
    public final ImageView iconView;
    public final FrameLayout iconBox;
    public final Function1 labelProvider;
    public final TextView tvSub;
    public final Function1 onToggle;

    public SwitchToggleClick(ToggleSwitch switchView, ImageView iconView, FrameLayout iconBox, Function1 labelProvider, TextView tvSub, Function1 onToggle) {
        this.switchView = switchView;
        // Always true, so the recoloring block in onClick runs on every click.
        this.enabled = true;
        this.iconView = iconView;
        this.iconBox = iconBox;
        this.labelProvider = labelProvider;
        this.tvSub = tvSub;
        this.onToggle = onToggle;
    }

    @Override
    public final void onClick(View view) {
        ToggleSwitch $switchView = this.switchView;
        boolean $enabled = this.enabled;
        ImageView $iconView = this.iconView;
        View $iconBox = this.iconBox;
        TextView $tvSub = this.tvSub;
        Function1 $onToggle = this.onToggle;
        Intrinsics.checkNotNullParameter($switchView, "$switchView");
        Intrinsics.checkNotNullParameter($iconView, "$iconView");
        Intrinsics.checkNotNullParameter($iconBox, "$iconBox");
        Intrinsics.checkNotNullParameter($tvSub, "$tvSub");
        Intrinsics.checkNotNullParameter($onToggle, "$onToggle");
        // The new state is the inverse of the switch's current state, and it is set before
        // anything else reads it.
        boolean isChecked = !$switchView.isChecked();
        $switchView.setChecked(isChecked);
        if ($enabled) {
            // Checked uses #10B981 and unchecked #F59E0B for the icon. The box gets the same color
            // with alpha 0x1A, which is 26 of 255, or about 10 percent opacity.
            int iconColor = Color.parseColor(isChecked ? "#10B981" : "#F59E0B");
            int otherBlock = Color.parseColor(isChecked ? "#1A10B981" : "#1AF59E0B");
            $iconView.setColorFilter(iconColor);
            Drawable background = $iconBox.getBackground();
            GradientDrawable gradientDrawable = null;
            // Only a GradientDrawable background is recolored; any other background type is left
            // as it is.
            if (background instanceof GradientDrawable) {
                gradientDrawable = (GradientDrawable)background;
            }
            if (gradientDrawable != null) {
                gradientDrawable.setColor(otherBlock);
            }
            Function1 sub = this.labelProvider;
            // A null labelProvider leaves the subtitle text unchanged.
            if (sub != null) {
                $tvSub.setText((CharSequence) sub.invoke(Boolean.valueOf(isChecked)));
            }
        }
        // onToggle receives the new state last, after the visuals already show it.
        $onToggle.invoke(isChecked);
    }
}
