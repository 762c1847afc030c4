/*
 * A settings-style row inflated from a layout, with a title, an optional subtitle and optional
 * status view, radio button and checkbox. The constructor copies the title, subtitle and four
 * visibility flags from XML into fields, then initView inflates the row and applies them. This
 * order matters because initView reads only the fields. setSubtitle can change the subtitle text
 * later.
 */
package com.cmcm.multiaccount.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import mobi.g86bfd.r04b033e.R;

public class CustomItemLayout extends LinearLayout {
    private TextView titleText;
    private TextView subtitleText;
    private View statusView;
    private RadioButton radioButton;
    private CheckBox checkBox;
    private View itemView;
    private boolean showSubtitle;
    /**
     * Each optional part is GONE unless its attribute is true; showSubtitle also defaults to
     * false.
     */
    private boolean showStatus = false;
    private boolean showRadio = false;
    private boolean showCheck = false;
    /**
     * Fixed title colour set in initView, overriding whatever colour the layout gives the title.
     */
    private static final int TITLE_COLOR = Color.parseColor("#666666");
    private String title;
    private String subtitle;

    public CustomItemLayout(Context context) {
        this(context, null);
    }

    public CustomItemLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomItemLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // No defStyleAttr is passed, so a style attribute handed to the three-argument constructor
        // does not affect these values.
        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                com.cmcm.multiaccount.R.styleable.CustomMyItemLayout);
        int n = typedArray.getIndexCount();
        for (int i = 0; i < n; i++) {
            int attr = typedArray.getIndex(i);
            switch (attr) {
                case com.cmcm.multiaccount.R.styleable.CustomMyItemLayout_item_title:
                    // Stays null when the attribute is absent, and the layout's own title text is
                    // then kept.
                    title = typedArray.getString(attr);
                    break;
                case com.cmcm.multiaccount.R.styleable.CustomMyItemLayout_item_subtitle:
                    subtitle = typedArray.getString(attr);
                    break;
                case com.cmcm.multiaccount.R.styleable.CustomMyItemLayout_show_subtitle:
                    showSubtitle = typedArray.getBoolean(attr, false);
                    break;
                case com.cmcm.multiaccount.R.styleable.CustomMyItemLayout_show_status:
                    showStatus = typedArray.getBoolean(attr, false);
                    break;
                case com.cmcm.multiaccount.R.styleable.CustomMyItemLayout_show_radio:
                    showRadio = typedArray.getBoolean(attr, false);
                    break;
                case com.cmcm.multiaccount.R.styleable.CustomMyItemLayout_show_check:
                    showCheck = typedArray.getBoolean(attr, false);
                    break;
            }
        }
        // Recycled once the values are copied into fields, before initView runs.
        typedArray.recycle();
        initView(context);
    }

    private void initView(Context context) {
        // Inflated into this row, so the views become its children and the lookups below search
        // inside it.
        itemView = LayoutInflater.from(context).inflate(R.layout.ui_custom_myitem, this, true);
        statusView = itemView.findViewById(R.id.my_item_status);
        titleText = (TextView) itemView.findViewById(R.id.my_item_title);
        subtitleText = (TextView) itemView.findViewById(R.id.my_item_subtitle);
        radioButton = (RadioButton) itemView.findViewById(R.id.my_item_radio_status);
        checkBox = (CheckBox) itemView.findViewById(R.id.my_item_check_status);

        titleText.setTextColor(TITLE_COLOR);
        if (!TextUtils.isEmpty(title)) {
            titleText.setText(title);
        }
        setSubtitle(subtitle);
        // Visibility is set apart from the text, so a subtitle can be visible but empty, or set
        // while hidden.
        subtitleText.setVisibility(showSubtitle ? VISIBLE : GONE);
        statusView.setVisibility(showStatus ? VISIBLE : GONE);
        radioButton.setVisibility(showRadio ? VISIBLE : GONE);
        checkBox.setVisibility(showCheck ? VISIBLE : GONE);
    }

    /**
     * Null or empty values are ignored and leave the previous subtitle in place instead of
     * clearing it.
     */
    public void setSubtitle(String subtitle) {
        if (!TextUtils.isEmpty(subtitle)) {
            subtitleText.setText(subtitle);
        }
    }
}
