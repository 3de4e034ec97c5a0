/*
 * Turns system-bar, caption-bar and cutout insets into padding. The main screen column gets
 * exactly the insets; the onboarding view's first child gets the insets plus fixed extra padding.
 * The home screen is re-rendered after its padding changes. The insets are returned unchanged, not
 * consumed. Both activity views must be initialised before insets arrive, or the listener throws.
 */
package ru.wellenor.vpn;

import android.view.View;
import android.view.ViewGroup;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;
import ru.wellenor.vpn.ui.HomeScreenController;
import kotlin.jvm.internal.Intrinsics;

public final class WindowInsetsListener implements OnApplyWindowInsetsListener {
    public final MainActivity activity;
    /**
     * Extra left and right pixels added to the side insets for the onboarding child only.
     */
    public final int horizontalPadding;
    /**
     * Extra top and bottom pixels added to the vertical insets for the onboarding child only.
     */
    public final int verticalPadding;

    public WindowInsetsListener(MainActivity activity, int horizontalPadding, int verticalPadding) {
        this.activity = activity;
        this.horizontalPadding = horizontalPadding;
        this.verticalPadding = verticalPadding;
    }

    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsets) {
        MainActivity activity = this.activity;
        Intrinsics.checkNotNullParameter(activity, "this$0");
        Intrinsics.checkNotNullParameter(view, "<anonymous parameter 0>");
        // System bars, caption bar and display cutout
        Insets systemBars = windowInsets.getInsets(135);
        Intrinsics.checkNotNullExpressionValue(systemBars, "getInsets(...)");
        HomeScreenController uiHost = activity.uiHost;
        if (uiHost == null) {
            // Throws UninitializedPropertyAccessException if insets arrive before uiHost is
            // assigned.
            Intrinsics.throwUninitializedPropertyAccessException("uiHost");
            throw null;
        }
        uiHost.screenColumn.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
        // Re-renders so the home screen reflects its new padding.
        uiHost.renderScreen(false);
        View onboarding = activity.viewOnboarding;
        if (onboarding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewOnboarding");
            throw null;
        }
        // Only a ViewGroup onboarding view is padded, and only through its first child. A missing
        // child is skipped.
        ViewGroup viewGroup = onboarding instanceof ViewGroup ? (ViewGroup) onboarding : null;
        if (viewGroup != null) {
            View childAt = viewGroup.getChildAt(0);
            if (childAt != null) {
                int horizontal = this.horizontalPadding;
                int vertical = this.verticalPadding;
                // For example, a top inset of 63 px plus a vertical padding of 24 gives a top
                // padding of 87 px.
                childAt.setPadding(systemBars.left + horizontal, systemBars.top + vertical, horizontal + systemBars.right, vertical + systemBars.bottom);
            }
        }
        return windowInsets;
    }
}
