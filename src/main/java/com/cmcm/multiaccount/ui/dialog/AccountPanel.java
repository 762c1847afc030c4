/*
 * Shows a floating panel over a given package that launches it as the first or second account and
 * opens settings or feedback from a toolbar menu. The constructor builds the window, back handling
 * and toolbar. setupAccounts reads the package's accounts, fills the two avatars and wires their
 * clicks. show and hide toggle the window and blur around the showing flag. Most user actions
 * report a multiapplock_shade event, with show_state taken from the two account fields and
 * page_state from a fresh account count. Delayed hides go through AccountPanelManager, so they act
 * on whichever panel it holds for the package.
 */
package com.cmcm.multiaccount.ui.dialog;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cmcm.common.statistics.Statistics;
import com.cmcm.multiaccount.monitor.AccountInfo;
import com.cmcm.multiaccount.ui.activity.NewSwitchSettingActivity;
import com.cmcm.multiaccount.ui.activity.SuggestionFeedbackActivity;
import com.cmcm.multiaccount.ui.widget.AvatarView;
import com.cmcm.multiaccount.ui.widget.BlurView;
import com.cmcm.multiaccount.ui.widget.FloatingWindow;
import com.cmcm.multiaccount.ui.widget.FreeToolbar;
import com.cmcm.multiaccount.ui.widget.ToolbarMenuPopup;
import com.cmcm.multiaccount.utils.AccountHelper;
import com.cmcm.multiaccount.utils.AppPreferences;
import com.cmcm.multiaccount.utils.Logger;
import com.cmcm.multiaccount.utils.PackageHelper;
import com.cmcm.multiaccount.utils.SystemUtils;

import java.util.HashMap;
import java.util.List;

import mobi.multiaccount.app.R;

public class AccountPanel
  implements ToolbarMenuPopup.OnMenuItemClickListener
{
  private static final boolean debugEnabled = Logger.debugEnabled;
  /**
   * Account with rank 1, or null; set only by setupAccounts.
   */
  private AccountInfo majorAccount;
  private AvatarView majorAvatar;
  /**
   * Account with rank 2, or null; also set only by setupAccounts.
   */
  private AccountInfo minorAccount;
  private AvatarView minorAvatar;
  private BlurView blurBackground;
  private ToolbarMenuPopup menuPopup;
  /**
   * Guards show and hide, so the blur setup, window toggle and refresh broadcast run once per
   * transition.
   */
  private boolean showing;
  private FloatingWindow window;
  private View contentView;
  private Handler handler;
  private LinearLayout appInfoLayout;
  private String packageName;
  private FreeToolbar toolbar;

  public AccountPanel(String packageName, Handler handler)
  {
    this.packageName = packageName;
    this.handler = handler;
    this.window = new FloatingWindow(SystemUtils.getAppContext());
    this.contentView = LayoutInflater.from(SystemUtils.getAppContext()).inflate(R.layout.floating_window, null);
    this.blurBackground = ((BlurView)this.contentView.findViewById(R.id.cmx_blur_background));
    this.window.setView(this.contentView);
    // Back goes to the home screen first and hides the panel 500 ms later on the shared handler.
    this.window.setOnBackListener(new FloatingWindow.OnBackListener()
    {
      @Override
      public void onBack()
      {
        SystemUtils.goHome();
        AccountPanel.this.handler.postDelayed(new Runnable()
        {
          public void run()
          {
            AccountPanel.this.hide();
          }
        }
        , 500L);
      }
    });
    // Needs contentView inflated first, since the toolbar is looked up inside it.
    setupToolbar();
    ((TextView)this.contentView.findViewById(R.id.cmx_account_selection_app_name)).setText(SystemUtils.getAppLabel(this.packageName));
  }

  /**
   * Action 1 is reported on every call, even when already showing; blur, window and refresh
   * broadcast run only on a hidden-to-shown change.
   */
  public void show()
  {
    if (!this.showing)
    {
      // The blur is prepared before the window appears and released again in hide.
      this.blurBackground.setupBlur();
      this.blurBackground.setBlurImage(this.packageName);
      this.window.show();
      this.showing = true;
      Intent intent = new Intent("com.secondaccount.intent.action.RefreshApp");
      intent.putExtra("key_appclone_package_name", this.packageName);
      SystemUtils.getAppContext().sendBroadcast(intent);
    }

    HashMap<String,String> map = new HashMap<String, String>();

    map.put("action", "1");
    map.put("page_state", ""+getPageState());
    map.put("show_state", ""+ getShowState());

    Statistics.report("multiapplock_shade", map);
  }

  /**
   * Does nothing when not showing; otherwise also closes the overflow menu so it does not stay up
   * after the window hides.
   */
  public void hide()
  {
    if (this.showing)
    {
      this.blurBackground.releaseBlur();
      this.menuPopup.dismiss();
      this.window.hide();
      this.showing = false;
    }
  }

  /**
   * Must run before the avatars respond to clicks and before show_state means anything: until then
   * both account fields are null and getShowState returns 3. Accounts with a rank other than 1 or
   * 2 are ignored; if two share a rank, the later one in the list wins.
   */
  public void setupAccounts()
  {

    final List<AccountInfo> accounts = AccountHelper.getAccountInfos(this.packageName);
    // Per-package preferences holding which avatar was tapped last, under the key last_account.
    final SharedPreferences prefs = SystemUtils.getAppContext().getSharedPreferences(this.packageName, Context.MODE_MULTI_PROCESS);

    this.majorAccount = null;
    this.minorAccount = null;

    for (AccountInfo account: accounts) {
      if (account.getRank() == 1) {
          this.majorAccount = account;
      } else if (account.getRank() == 2) {
          this.minorAccount = account;
      }
    }

    this.appInfoLayout = ((LinearLayout)this.contentView.findViewById(R.id.layout_appinfo));
    this.majorAvatar = ((AvatarView)this.contentView.findViewById(R.id.major_avatar));
    this.majorAvatar.setPackageAndUser(this.packageName, this.majorAccount == null ? null : this.majorAccount.getName(), 1);
    this.majorAvatar.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View paramView)
      {
        // A login-switch event is sent only when moving from minor to an existing major account;
        // an empty or missing value sends nothing.
        String lastAccount = prefs.getString("last_account", "");
        if (majorAccount != null && lastAccount.equals("minor"))
        {
          HashMap<String,String> maps = new HashMap<String, String>();
          maps.put("login_app_type", packageName);
          maps.put("login_switch_type", "1");
          Statistics.report("multiapplock_account_login_day", maps);
        }
        // commit writes synchronously, so the new value is stored before the app is launched.
        prefs.edit().putString("last_account", "major").commit();
        PackageHelper.launch(AccountPanel.this.packageName, null, false, 4);
        hide();

        // 用户至少有一个账号
        if (getShowState() != 3) {
          HashMap<String, String> map = new HashMap<String, String>();

          // Action 2 when a major account exists, 3 when that slot is empty.
          map.put("action", majorAccount != null ? "2" : "3");
          map.put("page_state", ""+getPageState());
          map.put("show_state", ""+ getShowState());

          Statistics.report("multiapplock_shade", map);
        }

        // Action 7 is sent for every tap on the major avatar, whatever the account state.
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("action", "7");
        map.put("page_state", ""+getPageState());
        map.put("show_state", ""+ getShowState());

        Statistics.report("multiapplock_shade", map);
      }
    });
    this.minorAvatar = ((AvatarView)this.contentView.findViewById(R.id.minor_avatar));
    this.minorAvatar.setPackageAndUser(this.packageName, this.minorAccount != null ? this.minorAccount.getName() : null, 2);
    this.minorAvatar.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View paramView)
      {
        // Unlike the major avatar, the hide here runs 100 ms later through the manager and hides
        // whichever panel it maps to the package, if shown.
        PackageHelper.launch(AccountPanel.this.packageName, AccountPanel.this.minorAccount == null ? null : AccountPanel.this.minorAccount.getName(), true, 4);
        AccountPanel.this.handler.postDelayed(new Runnable()
        {
          public void run()
          {
            AccountPanel accountPanel = AccountPanelManager.getInstance().getPanel(packageName);
            if ((accountPanel != null) && (accountPanel.isShowing()))
              accountPanel.hide();
          }
        }
        , 100L);
        // The first tap marks the second account active for this package and broadcasts a refresh;
        // later taps skip this.
        if (!AppPreferences.isSecondAccountActivated(packageName))
        {
          AppPreferences.setSecondAccountActivated(packageName, true);
          Intent localIntent = new Intent("com.secondaccount.intent.action.RefreshApp");
          localIntent.putExtra("key_appclone_package_name", packageName);
          SystemUtils.getAppContext().sendBroadcast(localIntent);
        }
        String lastAccount = prefs.getString("last_account", "");
        // Mirror of the major case: a switch is counted only from major to an existing minor
        // account.
        if (minorAccount != null && lastAccount.equals("major"))
        {
          HashMap<String,String> maps = new HashMap<String, String>();

          maps.put("login_app_type", packageName);
          maps.put("login_switch_type", "1");
          Statistics.report("multiapplock_account_login_day", maps);
        }

        prefs.edit().putString("last_account", "minor").commit();

        // 用户至少有一个账号
        if (getShowState() != 3) {
          HashMap<String, String> map = new HashMap<String, String>();

          map.put("action", minorAccount != null ? "2" : "3");
          map.put("page_state", ""+getPageState());
          map.put("show_state", ""+ getShowState());

          Statistics.report("multiapplock_shade", map);
        }

        // Action 8 is sent for every tap on the minor avatar.
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("action", "8");
        map.put("page_state", ""+getPageState());
        map.put("show_state", ""+ getShowState());

        Statistics.report("multiapplock_shade", map);
      }
    });
  }

  public boolean isShowing() {
    return this.showing;
  }

  /**
   * Skipped entirely if the layout has no toolbar, leaving menuPopup null.
   */
  private void setupToolbar() {
    this.toolbar = ((FreeToolbar)this.contentView.findViewById(R.id.cmx_toolbar));
    if (this.toolbar != null) {
      this.toolbar.setNavigationEnabled(false);
      this.toolbar.setTitle(SystemUtils.getAppContext().getText(R.string.home_title).toString());
      View localView = LayoutInflater.from(SystemUtils.getAppContext()).inflate(R.layout.toolbar_menu, null);
      // Measuring with 0 specs (unspecified) gives the menu's natural width while it is still
      // detached, which the popup position below uses.
      localView.measure(0, 0);
      this.menuPopup = new ToolbarMenuPopup((ViewGroup)localView);
      this.menuPopup.setOnMenuItemClickListener(this);
      final float offsetX = this.toolbar.getOverflowMenuOffsetX();
      final float offsetY = this.toolbar.getOverflowMenuOffsetY();
      final float menuWidth = localView.getMeasuredWidth();
      final View menuButton = this.toolbar.findViewById(R.id.cmx_toolbar_menu);
      menuButton.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View paramView)
        {
          if (AccountPanel.this.menuPopup.isShowing())
            AccountPanel.this.menuPopup.dismiss();
          else {
            // x is button width minus offsetX minus menu width; e.g. a 48 px button, offset 8 and
            // a 200 px menu give x = 48 − 8 − 200 = −160.
            AccountPanel.this.menuPopup.showAt(menuButton, (int)(menuButton.getWidth() - offsetX - menuWidth), (int)offsetY);
          }
          // Action 4 is reported both when opening and when closing the menu.
          HashMap<String, String> map = new HashMap<String, String>();

          map.put("action", "4");
          map.put("page_state", ""+getPageState());
          map.put("show_state", ""+ getShowState());

          Statistics.report("multiapplock_shade", map);
        }
      });
    }
  }

  @Override
  public void onMenuItemClicked(View paramView)
  {
    // Shared report map: each branch adds its own action, and the tail adds both states.
    HashMap<String, String> map = new HashMap<String, String>();

    switch (paramView.getId()) {
    case R.id.cmx_toolbar_menu_turn_off:
      Intent localIntent1 = new Intent(SystemUtils.getAppContext(), NewSwitchSettingActivity.class);
      localIntent1.putExtra("key_jump_from_window", true);
      localIntent1.putExtra("key_appclone_package_name", packageName);
      localIntent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      SystemUtils.getAppContext().startActivity(localIntent1);
      // The panel is hidden 1000 ms after the activity is started, through the manager lookup.
      this.handler.postDelayed(new Runnable()
      {
        public void run() {
          AccountPanel localAccountPanel = AccountPanelManager.getInstance().getPanel(packageName);
          if ((localAccountPanel != null) && (localAccountPanel.isShowing()))
            localAccountPanel.hide();
        }
      }
      , 1000L);

      map.put("action", "5");
      break;
    case R.id.cmx_toolbar_menu_feedback:
      Intent localIntent2 = new Intent(SystemUtils.getAppContext(), SuggestionFeedbackActivity.class);
      localIntent2.putExtra("key_jump_from_window", true);
      localIntent2.putExtra("key_appclone_package_name", packageName);
      localIntent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      SystemUtils.getAppContext().startActivity(localIntent2);
      this.handler.postDelayed(new Runnable()
      {
        public void run() {
          AccountPanel localAccountPanel = AccountPanelManager.getInstance().getPanel(packageName);
          if ((localAccountPanel != null) && (localAccountPanel.isShowing()))
            localAccountPanel.hide();
        }
      }
      , 1000L);

      map.put("action", "6");
      break;
    // Any other id still reports an event, but without an action key.
    default:
      break;
    }

    map.put("page_state", ""+getPageState());
    map.put("show_state", ""+ getShowState());

    Statistics.report("multiapplock_shade", map);
  }

  /**
   * 3 minus one per filled account slot: both set gives 1, one gives 2, none gives 3, which the
   * click handlers treat as having no account.
   */
  private int getShowState() {

    return 3 - (majorAccount!= null? 1 : 0) - (minorAccount == null ? 0 : 1);
  }

  /**
   * Counts accounts anew on each call; fewer than two map to 1, so 0 or 1 accounts give 1 and 3
   * accounts give 3.
   */
  private int getPageState() {

    int size = AccountHelper.getAccountInfos(packageName).size();

    return size < 2 ? 1 : size;
  }

}
