package au.jallemex.app.fontawesome;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;

import androidx.appcompat.widget.AppCompatTextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * TextView drawn with the icon font that iconify's material module ships in its assets, so its text
 * can hold icon glyphs. If the font can't be loaded the default typeface stays.
 */
public class TextAwesome extends AppCompatTextView {

    static final String ICON_FONT = "iconify/android-iconify-material.ttf";
    private static Typeface iconTypeface;

    public TextAwesome(Context context) {
        super(context);
        init();
    }

    public TextAwesome(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TextAwesome(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        if (isInEditMode())
            return;
        Typeface typeface = getIconTypeface(getContext());
        if (typeface != null)
            setTypeface(typeface);
    }

    static synchronized Typeface getIconTypeface(Context context) {
        if (iconTypeface == null) {
            try {
                iconTypeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), ICON_FONT);
            } catch (Exception e) {
                Log.e("TextAwesome", "icon font not loaded: " + e.getMessage());
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        return iconTypeface;
    }
}
