package au.jallemex.app.entities;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * Clickable span drawn in the given colour without an underline; callers override onClick.
 */
public class MySpannable extends ClickableSpan {

    private final int color;

    public MySpannable(int color) {
        this.color = color;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(color);
        ds.setUnderlineText(false);
    }

    @Override
    public void onClick(View widget) {
    }
}
