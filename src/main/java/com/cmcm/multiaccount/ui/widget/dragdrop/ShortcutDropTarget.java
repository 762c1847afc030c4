/*
 * A drop area that inflates its own icon, background and label, and switches them between an idle
 * look and a highlighted look. Entering a drag applies the highlight, tints the DragView and marks
 * it as over a target. Leaving restores all of these. It accepts every drop, and onDrop only logs.
 * setActivity just stores a context.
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

import mobi.g86bfd.r04b033e.R;

/**
 * 拖动添加快捷方式
 */

public class ShortcutDropTarget extends RelativeLayout implements DropTarget {

    private static final String TAG = Logger.classTag(DeleteDropTarget.class);
    private Context mActivity;
    private ImageView mIcon;
    private TextView mText;
    private View mIconBg;

    public ShortcutDropTarget(Context context) {
        super(context);
        // Every constructor inflates, so the child views exist whichever constructor the framework
        // calls.
        inflateView(context);
    }

    public ShortcutDropTarget(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateView(context);
    }

    public ShortcutDropTarget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflateView(context);
    }

    public void inflateView(Context context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the inflated views become children of this layout and the
        // findViewById calls below can find them.
        inflater.inflate(R.layout.droptarget_shortcut, this, true);
        mIcon = (ImageView) findViewById(R.id.img_add_shortcut);
        mText = (TextView) findViewById(R.id.txt_add_shortcut);
        mIconBg = findViewById(R.id.img_add_shortcut_bg);

        // Idle look: black icon, hidden background and gray label; onDragExit sets exactly these
        // three values back.
        mIcon.setImageResource(R.drawable.icon_shortcut_black);
        mIconBg.setVisibility(View.INVISIBLE);
        mText.setTextColor(Color.parseColor("#4A4A4A"));
    }

    /**
     * 设置Activity
     */
    public void setActivity(Context activity) {
        mActivity = activity;
    }

    @Override
    public boolean acceptDrop(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo) {
        // Any drag is accepted, whatever its source, position or data.
        return true;
    }

    @Override
    public void onDrop(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo) {
        Logger.debug(TAG, "onDrop");
    }

    @Override
    public void onDragEnter(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo) {
        Logger.debug(TAG, "onDragEnter");

        // The drag view's tint and enter flag are set here and reset in onDragExit, so the view
        // only looks highlighted while it is over this target.
        dragView.setShaderColor(Color.parseColor("#CC00AAB8"));
        dragView.setEnterDrop(true);

        // Highlighted look: blue icon, visible background, and label color equal to the tint color
        // without its alpha byte.
        mIcon.setImageResource(R.drawable.icon_shortcut_blue);
        mIconBg.setVisibility(View.VISIBLE);
        mText.setTextColor(Color.parseColor("#00AAB8"));
    }

    @Override
    public void onDragOver(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo) {
    }

    @Override
    public void onDragExit(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo) {
        Logger.debug(TAG, "onDragExit");

        // A transparent tint and false undo what onDragEnter set on the drag view.
        dragView.setShaderColor(Color.TRANSPARENT);
        dragView.setEnterDrop(false);

        mIcon.setImageResource(R.drawable.icon_shortcut_black);
        mIconBg.setVisibility(View.INVISIBLE);
        mText.setTextColor(Color.parseColor("#4A4A4A"));
    }


}
