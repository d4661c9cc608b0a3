/*
 * Wraps one of two AndroidX activity-result contracts, chosen once in the constructor, and
 * forwards createIntent, getSynchronousResult and parseResult to it unchanged, so callers see a
 * single Object-typed contract.
 */
package f;

import android.content.Context;
import android.content.Intent;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContracts;

/**
 * An activity-result contract by kind: 0 requests a runtime permission, 1 starts an activity for
 * its result.
 */
public final class a_2 extends ActivityResultContract<Object, Object> {
    private final ActivityResultContract contract;

    public a_2(int kind) {
        // Any kind other than 0 selects StartActivityForResult, whose input must be an Intent;
        // with 0 the input must be a permission name string.
        this.contract = kind == 0 ? new ActivityResultContracts.RequestPermission() : new ActivityResultContracts.StartActivityForResult();
    }

    @Override
    public Intent createIntent(Context context, Object input) {
        return contract.createIntent(context, input);
    }

    @Override
    public SynchronousResult<Object> getSynchronousResult(Context context, Object input) {
        return contract.getSynchronousResult(context, input);
    }

    @Override
    public Object parseResult(int resultCode, Intent intent) {
        return contract.parseResult(resultCode, intent);
    }
}
