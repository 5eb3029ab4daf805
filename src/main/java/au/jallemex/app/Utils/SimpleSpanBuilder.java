package au.jallemex.app.Utils;

import android.text.SpannableStringBuilder;
import android.text.Spanned;

/**
 * Builds styled text piece by piece; each piece keeps only the spans given with it.
 */
public class SimpleSpanBuilder {
    private final SpannableStringBuilder builder = new SpannableStringBuilder();

    public void append(String text, Object... spans) {
        if (text == null) {
            text = "";
        }
        int start = builder.length();
        builder.append(text);
        for (Object span : spans) {
            builder.setSpan(span, start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    public SpannableStringBuilder build() {
        return builder;
    }
}
