// Stands in for AndroidX's androidx.activity.result.contract.ActivityResultContract (androidx.activity
// is not served here): the intent for an input and the output parsed from the answer.
package androidx.activity.result.contract;

import android.content.Context;
import android.content.Intent;

public abstract class ActivityResultContract<I, O> {

    public abstract Intent createIntent(Context context, I input);

    public abstract O parseResult(int resultCode, Intent intent);
}
