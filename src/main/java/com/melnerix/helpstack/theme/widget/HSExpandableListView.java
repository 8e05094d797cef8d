/*
 * Expandable list view whose three constructors each call the matching super constructor and then
 * the shared init hook, which is currently empty. Setup added to init therefore runs however the
 * view is created, whether from XML with or without a style or from code.
 */
package com.melnerix.helpstack.theme.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

/**
 * Custom themeable {@link ExpandableListView} implementation.
 *
 */
public class HSExpandableListView extends ExpandableListView {
    /**
     * {@inheritDoc}
     */
    public HSExpandableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * {@inheritDoc}
     */
    public HSExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * {@inheritDoc}
     */
    public HSExpandableListView(Context context) {
        super(context);
        init(context);
    }

    /**
     * Common initialization code
     *
     * @param context {@link Context}
     */
    public void init(Context context) {

    }

}
