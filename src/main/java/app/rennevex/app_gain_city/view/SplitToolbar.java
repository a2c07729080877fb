/*
 * Stretches the menu view across the toolbar's full width, so the action items spread along the
 * whole bar.
 */
package app.rennevex.app_gain_city.view;

import android.content.Context;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * A subclass of {@link Toolbar} that emulates {@code uiOptions="splitActionBarWhenNarrow"}
 */
public class SplitToolbar extends Toolbar {
    public SplitToolbar(Context context) {
        super(context);
    }

    public SplitToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SplitToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        // Only children added through this two-argument overload are checked, and the params
        // object passed in is changed in place before the toolbar lays it out.
        if (child instanceof ActionMenuView) {
            // Force ActionMenuView to fill available width emulating uiOptions="splitActionBarWhenNarrow"
            params.width = LayoutParams.MATCH_PARENT;
        }
        super.addView(child, params);
    }
}
