package au.jallemex.app.Utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Hands a Bundle to the next screen in memory instead of through the Intent, so large extras do
 * not hit the binder size limit. Only a key travels in the Intent.
 */
public class ActivityBridge {
    private static final String KEY_BRIDGE = "activity_bridge_key";
    private static final Map<String, Bundle> bundles = new HashMap<>();

    private final Activity activity;

    public ActivityBridge(Activity activity) {
        this.activity = activity;
    }

    public void putData(Intent intent, Bundle data) {
        String key = UUID.randomUUID().toString();
        synchronized (bundles) {
            bundles.put(key, data);
        }
        intent.putExtra(KEY_BRIDGE, key);
    }

    /**
     * Returns the Bundle stored for this Intent and forgets it, or the Intent's plain extras when
     * it carries no bridge key.
     */
    public Bundle getData(Intent intent) {
        String key = intent.getStringExtra(KEY_BRIDGE);
        if (key == null) {
            return intent.getExtras();
        }
        synchronized (bundles) {
            Bundle data = bundles.remove(key);
            if (data != null) {
                data.setClassLoader(activity.getClassLoader());
            }
            return data;
        }
    }
}
