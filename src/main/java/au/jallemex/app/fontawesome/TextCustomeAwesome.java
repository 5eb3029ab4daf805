package au.jallemex.app.fontawesome;

import android.content.Context;
import android.util.AttributeSet;

import com.joanzapata.iconify.widget.IconTextView;

/**
 * TextView whose text may mix plain words with iconify tokens such as {md-arrow-back}; each token
 * is drawn as that icon.
 */
public class TextCustomeAwesome extends IconTextView {

    public TextCustomeAwesome(Context context) {
        super(context);
    }

    public TextCustomeAwesome(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextCustomeAwesome(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
