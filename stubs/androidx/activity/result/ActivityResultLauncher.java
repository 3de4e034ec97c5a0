// Stands in for AndroidX's androidx.activity.result.ActivityResultLauncher (androidx.activity is not
// served here): the launch(I) the app calls. ComponentActivity's registrations implement it.
package androidx.activity.result;

public abstract class ActivityResultLauncher<I> {

    /** Starts the request for input; the answer goes to the registration's callback. */
    public abstract void launch(I input);
}
