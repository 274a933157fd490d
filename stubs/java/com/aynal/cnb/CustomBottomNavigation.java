package com.aynal.cnb;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * Stand-in for the bottom bar library com.aynal.cnb, which no registry here serves: a plain bar
 * with one tappable item a tab. A tap marks the item and tells the listener its index.
 */
public class CustomBottomNavigation extends LinearLayout {

    public interface OnNavigationItemSelectListener {
        void onItemSelected(int index);
    }

    private OnNavigationItemSelectListener listener;
    private boolean notchEnabled = true;

    public CustomBottomNavigation(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setItems(List<BottomNavItem> items) {
        removeAllViews();
        for (int i = 0; i < items.size(); i++) {
            int index = i;
            TextView item = new TextView(getContext());
            item.setText(items.get(i).getTitle());
            item.setGravity(Gravity.CENTER);
            item.setCompoundDrawablesWithIntrinsicBounds(null, items.get(i).getIcon(), null, null);
            item.setOnClickListener(v -> {
                setSelectedItem(index);
                if (listener != null) listener.onItemSelected(index);
            });
            addView(item, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }

    // Marks the item only; the listener is not called.
    public void setSelectedItem(int index) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == index);
            getChildAt(i).setAlpha(i == index ? 1f : 0.5f);
        }
    }

    // This plain bar has no notch to draw; the flag is kept.
    public void setNotchEnabled(boolean enabled) {
        notchEnabled = enabled;
    }

    public void setOnNavigationItemSelectListener(OnNavigationItemSelectListener listener) {
        this.listener = listener;
    }
}
