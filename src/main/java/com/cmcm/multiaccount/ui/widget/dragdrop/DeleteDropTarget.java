/*
 * Drop zone that inflates a delete layout and switches between a resting and a highlighted look.
 * onDragEnter swaps the icon, shows the icon background, recolours the label and tints the dragged
 * view; onDragExit undoes each of those changes, giving the same state initView sets. acceptDrop
 * accepts every drop, and onDrop only logs.
 */
package com.cmcm.multiaccount.ui.widget.dragdrop;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cmcm.multiaccount.utils.Logger;

import mobi.multiaccount.app.R;

public class DeleteDropTarget  extends RelativeLayout implements DropTarget {

    private static final String TAG = Logger.classTag(DeleteDropTarget.class);

    private Context activity;

    private ImageView iconView;
    private View iconBackground;

    private TextView labelView;

    public DeleteDropTarget(Context context) {
        super(context);
        initView(context);
    }

    public DeleteDropTarget(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public DeleteDropTarget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    /**
     * Leaves the target in its resting look, the same icon, background visibility and label colour
     * that onDragExit restores.
     */
    public void initView(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.droptarget_delete, this, true);

        iconView = (ImageView) findViewById(R.id.img_delete);
        iconBackground = findViewById(R.id.img_delete_bg);
        labelView = (TextView) findViewById(R.id.txt_delete);

        iconView.setImageResource(R.drawable.icon_delete_black);
        iconBackground.setVisibility(View.INVISIBLE);
        labelView.setTextColor(Color.parseColor("#4A4A4A"));
    }

    public void setActivity(Context activity) {
        this.activity = activity;
    }

    @Override
    public void onDrop(DragSource source, int x, int y, int xOffset, int yOffset, DragView view, Object dragInfo) {
        Logger.debug(TAG, "onDrop");
    }

    @Override
    public void onDragEnter(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo) {
        Logger.debug(TAG, "onDragEnter");

        // Tints the dragged view; onDragExit clears it with a transparent colour.
        dragView.setShaderColor(Color.parseColor("#CCF6001E"));
        // Marks the drag view as over a drop target; onDragExit sets it back to false.
        dragView.setEnterDrop(true);

        iconView.setImageResource(R.drawable.icon_delete);
        iconBackground.setVisibility(View.VISIBLE);
        labelView.setTextColor(Color.parseColor("#F6001E"));
    }


    @Override
    public void onDragOver(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo) {

    }

    @Override
    public void onDragExit(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo) {
        Logger.debug(TAG, "onDragExit");

        // A transparent shader colour removes the tint applied in onDragEnter.
        dragView.setShaderColor(Color.TRANSPARENT);
        dragView.setEnterDrop(false);

        iconView.setImageResource(R.drawable.icon_delete_black);
        iconBackground.setVisibility(View.INVISIBLE);
        labelView.setTextColor(Color.parseColor("#4A4A4A"));
    }


    /**
     * Accepts every drop, whatever the source, position or drag info.
     */
    @Override
    public boolean acceptDrop(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo) {

        return true;
    }
}
