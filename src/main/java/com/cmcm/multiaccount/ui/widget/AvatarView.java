/*
 * Shows one user slot for a package, built from an inflated layout with an avatar image, an
 * initials circle, an add placeholder, a nickname line, a second-user tag, a badge and an app
 * icon. setPackageAndUser chooses which parts are visible from account data, preferences and the
 * app configuration. setPackageIcon forces the plain app-icon look. onTouchEvent darkens the
 * FeedbackImageView parts while pressed and turns a release over the avatar area into a click. The
 * views are looked up once at construction, so both setters can be called again on the same
 * instance.
 */
package com.cmcm.multiaccount.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cmcm.multiaccount.application.AppManager;
import com.cmcm.multiaccount.application.CMApplication;
import com.cmcm.multiaccount.model.AppConfigInfo;
import com.cmcm.multiaccount.ui.CircleIconTransform;
import com.cmcm.multiaccount.utils.AccountHelper;
import com.cmcm.multiaccount.utils.AppPreferences;
import com.cmcm.multiaccount.utils.DisplayUtils;
import com.cmcm.multiaccount.utils.PackageHelper;
import com.squareup.picasso.Picasso;

import mobi.g86bfd.r04b033e.R;

public class AvatarView extends FrameLayout {

    private FeedbackImageView avatarImage;
    private RelativeLayout nameLayout;
    private FeedbackImageView nameImage;
    private TextView nameText;
    private RelativeLayout addLayout;
    private TextView nicknameText;
    /**
     * Default nickname text colour, replaced by the nickname_color attribute when present and
     * applied once in initViews.
     */
    private int nicknameColor = -11908534;
    private Context context;

    private FeedbackImageView secondTagImage;
    private ImageView avatarBadge;
    private ImageView appIconImage;
    private FeedbackImageView circleImage;
    private FeedbackImageView plusImage;

    /**
     * Set during a drag when the pointer leaves the avatar-sized area; read on release to decide
     * whether to click, then reset.
     */
    private boolean touchOutside;

    public AvatarView(Context context) {
        this(context, null);
    }

    public AvatarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AvatarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Stored before initViews, which needs it to get the inflater.
        this.context = context;

        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs,
                com.cmcm.multiaccount.R.styleable.AvatarView, defStyleAttr, 0);
        int n = typedArray.getIndexCount();
        for (int i = 0; i < n; i++) {
            int attr = typedArray.getIndex(i);
            // Indices other than the nickname color are ignored.
            switch (attr) {
                case com.cmcm.multiaccount.R.styleable.AvatarView_nickname_color:
                    nicknameColor = typedArray.getColor(attr, nicknameColor);
                    break;
            }
        }

        // Runs after the attribute loop, so nicknameColor already holds its final value when
        // initViews applies it.
        initViews();
    }

    private void initViews() {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this view makes the layout's views children of this FrameLayout, so the
        // findViewById calls below search them.
        inflater.inflate(R.layout.avatar, this, true);
        avatarImage = (FeedbackImageView) findViewById(R.id.img_avatar);

        nameLayout = (RelativeLayout) findViewById(R.id.layout_name);
        nameImage = (FeedbackImageView) findViewById(R.id.img_name);
        nameText = (TextView) findViewById(R.id.txt_name);

        nicknameText = (TextView) findViewById(R.id.txt_nickname);
        nicknameText.setTextColor(nicknameColor);

        addLayout = (RelativeLayout) findViewById(R.id.layout_add);
        secondTagImage = (FeedbackImageView) findViewById(R.id.img_second_tag);

        circleImage = (FeedbackImageView) findViewById(R.id.img_circle);
        plusImage = (FeedbackImageView) findViewById(R.id.img_plus);

        appIconImage = (ImageView) findViewById(R.id.img_app_icon);
        avatarBadge = (ImageView) findViewById(R.id.layout_avatar_badge);
    }

    /**
     * Shows the package's app icon when the package has no account infos, its account info is not
     * accessible, or it is in the avatar list. Otherwise a null userName shows the add
     * placeholder, and a non-null one shows that account's nickname and picture. userType 2 is the
     * second user and 1 the main user; the second tag and the badge follow this value.
     */
    public void setPackageAndUser(String pkgName, String userName, int userType) {
        if (AccountHelper.getAccountInfos(pkgName).size() == 0 || !AppPreferences.isAccountInfoAccessible(pkgName)
                || AppManager.getInstance().getAvatarPkgNames().contains(pkgName)) {
            addLayout.setVisibility(View.INVISIBLE);
            nameLayout.setVisibility(View.INVISIBLE);
            appIconImage.setVisibility(View.INVISIBLE);
            avatarImage.setVisibility(View.VISIBLE);
            if (userType == 2) {
                avatarImage.setImageResource(R.drawable.minor_default);
                secondTagImage.setVisibility(View.VISIBLE);
                nicknameText.setText(R.string.second_user);
            } else {
                avatarImage.setImageResource(R.drawable.major_default);
                secondTagImage.setVisibility(View.INVISIBLE);
                nicknameText.setText(R.string.main_user);
            }

            // The icon is requested at 90dp converted to pixels and replaces the default drawable
            // set just above.
            avatarImage.setImageBitmap(PackageHelper.getAppIconBitmap(pkgName, DisplayUtils.dpToPx(CMApplication.getAppContext(), 90.0F)));
        } else {
            if (userName == null) {
                nameLayout.setVisibility(View.INVISIBLE);
                avatarImage.setVisibility(View.INVISIBLE);
                secondTagImage.setVisibility(View.INVISIBLE);
                appIconImage.setVisibility(View.INVISIBLE);
                addLayout.setVisibility(View.VISIBLE);
                // Only types 1 and 2 set a label here; any other type leaves the nickname text
                // from an earlier call.
                if (userType == 2) {
                    nicknameText.setText(R.string.second_user);
                } else if (userType == 1) {
                    nicknameText.setText(R.string.main_user);
                }
            } else {
                addLayout.setVisibility(View.INVISIBLE);
                if (userType == 2) {
                    secondTagImage.setVisibility(View.VISIBLE);
                } else {
                    secondTagImage.setVisibility(View.INVISIBLE);
                }
                String nickname = AppPreferences.getNickname(pkgName, userName);
                String avatarUrl = AppPreferences.getAvatarUrl(pkgName, userName);
                // A stored nickname wins; when it is empty or missing, getAccountLocalPart of
                // userName is shown instead.
                if (!TextUtils.isEmpty(nickname)) {
                    nicknameText.setText(nickname);
                } else {
                    nicknameText.setText(AccountHelper.getAccountLocalPart(userName));
                }
                if (!TextUtils.isEmpty(avatarUrl)) {
                    nameLayout.setVisibility(View.INVISIBLE);
                    avatarImage.setVisibility(View.VISIBLE);
                    // Type 1 gets the main default and any other type the minor one; Picasso shows
                    // it while the URL loads and keeps it if loading fails, and the loaded image
                    // is cropped by CircleIconTransform.
                    Drawable drawable = context.getResources().getDrawable(userType == 1 ? R.drawable.major_default : R.drawable.minor_default);
                    Picasso.with(context).load(avatarUrl).placeholder(drawable).error(drawable).transform(new CircleIconTransform()).into(avatarImage);
                } else {
                    // Without an avatar URL, a circle with AccountHelper's short name replaces the
                    // avatar image, with the circle and text colours swapped for the second user.
                    if (userType == 2) {
                        nameImage.setImageResource(R.drawable.avatar_circle_white);
                        nameText.setTextColor(getResources().getColor(R.color.colorMinorAccount));
                    } else {
                        nameImage.setImageResource(R.drawable.avatar_circle);
                        nameText.setTextColor(getResources().getColor(R.color.colorWhite));
                    }
                    nameLayout.setVisibility(View.VISIBLE);
                    avatarImage.setVisibility(View.INVISIBLE);
                    nameText.setText(AccountHelper.getShortName(userName));
                }

                AppConfigInfo appConfigInfo = AppManager.getInstance().getAppMap().get(pkgName);
                if (appConfigInfo != null && !TextUtils.isEmpty(appConfigInfo.iconPath)) {
                    appIconImage.setVisibility(View.VISIBLE);
                    Picasso.with(context).load("file:///android_asset/" + appConfigInfo.iconPath).into(appIconImage);
                } else {
                    appIconImage.setVisibility(View.INVISIBLE);
                }
            }
        }
        // Runs on every branch; only languages ending in en or zh pick a tag image, and others
        // keep whatever the tag view already shows.
        String lang = getResources().getConfiguration().locale.getLanguage();
        if (lang.endsWith("en")) {
            secondTagImage.setImageResource(R.drawable.second_tag);
        } else if (lang.endsWith("zh")) {
            secondTagImage.setImageResource(R.drawable.second_tag_cn);
        }
        // The badge appears only for the second user and only when the badge preference for this
        // package allows it.
        if (userType == 2 && AppPreferences.isShowBadge(pkgName)) {
            avatarBadge.setVisibility(View.VISIBLE);
        } else {
            avatarBadge.setVisibility(View.INVISIBLE);
        }
        invalidate();
    }

    /**
     * Gives the same look as the fallback branch of setPackageAndUser, but without its checks, the
     * language-specific tag or the badge update.
     */
    public void setPackageIcon(String pkgName, int userType) {
        addLayout.setVisibility(View.INVISIBLE);
        nameLayout.setVisibility(View.INVISIBLE);
        avatarImage.setVisibility(View.VISIBLE);
        if (userType == 2) {
            secondTagImage.setVisibility(View.VISIBLE);
            nicknameText.setText(R.string.second_user);
        } else {
            secondTagImage.setVisibility(View.INVISIBLE);
            nicknameText.setText(R.string.main_user);
        }
        avatarImage.setImageBitmap(PackageHelper.getAppIconBitmap(pkgName, DisplayUtils.dpToPx(CMApplication.getAppContext(), 90.0F)));
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // All five images are tinted on press, even hidden ones, so whichever state is
                // showing gives feedback.
                avatarImage.setColorFilter();
                nameImage.setColorFilter();
                secondTagImage.setColorFilter();
                circleImage.setColorFilter();
                plusImage.setColorFilter();
                break;
            case MotionEvent.ACTION_MOVE:
                // Event coordinates are relative to this view but compared with the avatar image's
                // size, so the hit area is an avatar-sized box at this view's top-left corner.
                int width = avatarImage.getMeasuredWidth();
                int height = avatarImage.getMeasuredHeight();
                int x = (int) event.getX();
                int y = (int) event.getY();
                if (x < 0 || x > width || y < 0 || y > height) {
                    touchOutside = true;
                } else {
                    touchOutside = false;
                }
                break;
            case MotionEvent.ACTION_UP:
                avatarImage.removeColorFilter();
                nameImage.removeColorFilter();
                secondTagImage.removeColorFilter();
                circleImage.removeColorFilter();
                plusImage.removeColorFilter();
                // A release counts as a click only if the last move stayed inside that box.
                if (!touchOutside) {
                    performClick();
                }
                touchOutside = false;
                break;
            // Cancel removes the tint but never clicks.
            case MotionEvent.ACTION_CANCEL:
                avatarImage.removeColorFilter();
                nameImage.removeColorFilter();
                secondTagImage.removeColorFilter();
                circleImage.removeColorFilter();
                plusImage.removeColorFilter();
                break;
        }
        // Returning true for every action, down included, keeps the later move, up and cancel
        // events coming to this view.
        return true;
    }
}
