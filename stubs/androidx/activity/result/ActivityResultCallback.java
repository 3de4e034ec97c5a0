// Stands in for AndroidX's androidx.activity.result.ActivityResultCallback (androidx.activity is not
// served here).
package androidx.activity.result;

public interface ActivityResultCallback<O> {

    void onActivityResult(O result);
}
