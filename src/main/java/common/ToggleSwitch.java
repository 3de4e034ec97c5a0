package common;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import ru.wellenor.vpn.ui.UiFactory;

/**
 * The settings cards' on/off switch, drawn like the app's other toggles: a pill track
 * (UiFactory.setPillStyle) with a round white thumb at the end when on and at the start when off.
 */
public class ToggleSwitch extends FrameLayout {
    private boolean checked;

    public ToggleSwitch(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        int padding = (int) (2.5f * density);
        setPadding(padding, padding, padding, padding);
        View thumb = new View(context);
        int thumbSize = (int) (17 * density);
        LayoutParams params = new LayoutParams(thumbSize, thumbSize);
        params.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        thumb.setLayoutParams(params);
        GradientDrawable thumbShape = new GradientDrawable();
        thumbShape.setShape(GradientDrawable.OVAL);
        thumbShape.setColor(-1);
        thumb.setBackground(thumbShape);
        addView(thumb);
        UiFactory.INSTANCE.setPillStyle(context, this, false);
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        UiFactory.INSTANCE.setPillStyle(getContext(), this, checked);
    }
}
