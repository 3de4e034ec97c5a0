// Stands in for AndroidX's androidx.core.view.ViewCompat (androidx.core is not served here): installs an
// OnApplyWindowInsetsListener on a view through the platform View API.
package androidx.core.view;

import android.view.View;

public class ViewCompat {

    protected ViewCompat() {
    }

    public static void setOnApplyWindowInsetsListener(View v, OnApplyWindowInsetsListener listener) {
        if (listener == null) {
            v.setOnApplyWindowInsetsListener(null);
            return;
        }
        v.setOnApplyWindowInsetsListener((view, insets) -> listener
                .onApplyWindowInsets(view, WindowInsetsCompat.toWindowInsetsCompat(insets))
                .toWindowInsets());
    }
}
