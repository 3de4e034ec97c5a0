// Stands in for AndroidX's androidx.core.view.OnApplyWindowInsetsListener (androidx.core is not served
// here). ViewCompat.setOnApplyWindowInsetsListener installs one on a view.
package androidx.core.view;

import android.view.View;

public interface OnApplyWindowInsetsListener {

    WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets);
}
