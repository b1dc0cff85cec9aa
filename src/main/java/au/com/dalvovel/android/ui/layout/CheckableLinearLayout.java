/*
 * Lets a LinearLayout act as one checkable item: its checked flag adds state_checked to its
 * drawable state for selectors, and each change pushes the same value to every Checkable
 * descendant. Only a real change does anything, and toggle goes through setChecked.
 */
package au.com.dalvovel.android.ui.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.LinearLayout;

/**
 * A LinearLayout that can be checked: its checked state shows through the state_checked drawable
 * state and is handed on to every Checkable child.
 */
public class CheckableLinearLayout extends LinearLayout implements Checkable {

    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};

    private boolean checked;

    public CheckableLinearLayout(Context context) {
        super(context);
    }

    public CheckableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        // Skipping unchanged values avoids walking the children and refreshing drawables again.
        if (this.checked != checked) {
            this.checked = checked;
            setCheckedOnChildren(this, checked);
            refreshDrawableState();
        }
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved so state_checked fits when it is merged in.
        int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (checked) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }

    private static void setCheckedOnChildren(ViewGroup group, boolean checked) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // A Checkable child is set and not searched further, leaving its own children to it;
            // other ViewGroups are searched recursively.
            if (child instanceof Checkable) {
                ((Checkable) child).setChecked(checked);
            } else if (child instanceof ViewGroup) {
                setCheckedOnChildren((ViewGroup) child, checked);
            }
        }
    }
}
