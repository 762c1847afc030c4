/*
 * Collects a feedback text and a contact detail, and lets the user switch diagnostic log
 * collection on or off through a checkbox stored in AppPreferences. Committing non-empty text
 * reports the fields through Statistics, starts a LogFileTask on a new thread and finishes the
 * activity. The task's message to logHandler carries a log path, which starts another thread that
 * posts a multipart request with device details, the text and the log file, then deletes the file.
 * When opened with key_jump_from_window, commit and back both send message 1 with the package name
 * from key_appclone_package_name to the AppGuideManager handler.
 */
package com.cmcm.multiaccount.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cmcm.common.statistics.Statistics;
import com.cmcm.multiaccount.AppGuideManager;
import com.cmcm.multiaccount.application.CMApplication;
import com.cmcm.multiaccount.upgrade.util.SPhoneHelper;
import com.cmcm.multiaccount.utils.AppPreferences;
import com.cmcm.multiaccount.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Locale;

import mobi.g86bfd.r04b033e.R;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Suggestion and feedback
 */
public class SuggestionFeedbackActivity extends Activity implements
        View.OnClickListener {


    // member fields
    public static final String TAG = Logger.classTag(SuggestionFeedbackActivity.class);
    private EditText contentEdit  = null;
    private EditText contactEdit = null;
    private Button commitButton = null;
    private boolean submitting = false;

    private View scrollView = null;
    private LinearLayout scrollLayout = null;

    /**whether the hint had been cleared*/
    private boolean hintCleared = false;
    /**
     *   whether need to show window from other activity
     **/
    private boolean jumpFromWindow = false;
    /**
     * Package name taken from the launching intent and passed as the message object to the guide
     * handler; getStringExtra gives null when the extra is absent.
     */
    private String windowAppName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suggestion_feedback);
        // Both extras are read once here; a missing boolean extra means false, so no guide message
        // is sent.
        jumpFromWindow = getIntent().getBooleanExtra("key_jump_from_window",false);
        windowAppName = getIntent().getStringExtra("key_appclone_package_name");
        Logger.debug(TAG,"mJumpFromWindow="+jumpFromWindow);
        Logger.debug(TAG,"mWindowAppName="+windowAppName);
        initViews();
    }

    private void initViews() {
        scrollView = findViewById(R.id.scroll_view);
        scrollLayout = (LinearLayout) findViewById(R.id.scroll_layout);
        // A tap on the empty area around the fields hides the keyboard of whichever view has
        // focus; with nothing focused, toggleKeyboard does nothing.
        scrollLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleKeyboard(false, getCurrentFocus());
            }
        });
        commitButton = (Button)findViewById(R.id.btn_commit);
        commitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The guide message goes out before the content check, so it is sent even when
                // empty content just closes the screen.
                if(jumpFromWindow){
                    Handler handler = AppGuideManager.getHandler();
                    if(handler != null){
                        Message msg = handler.obtainMessage(1);
                        msg.obj = windowAppName;
                        Logger.debug(TAG,"show window: "+windowAppName);
                        handler.sendMessage(msg);
                    }
                }
                // Empty feedback closes the screen without reporting anything or collecting logs.
                if(TextUtils.isEmpty(contentEdit.getText().toString())) {
                    finish();
                } else {

                    HashMap<String,String> params = new HashMap<String,String>();
                    // 软件反馈
                    params.put("feedback_content", String.valueOf(contentEdit.getText()));
                    // 联系方式
                    params.put("contact_info", String.valueOf(contactEdit.getText()));
                    // 记录
                    String log_check;
                    // log_check records the checkbox state: 1 when log collection is enabled, 2
                    // when it is not.
                    if(AppPreferences.isFeedbackEnabled()){
                        log_check = "1";
                    }else{
                        log_check = "2";
                    }
                    params.put("log_check", log_check);
                    Statistics.report("multiapplock_feedback", params);
                    // The task runs on its own thread; its reply reaches logHandler, which starts
                    // the upload only if the message data names a log path.
                    com.cmcm.helper.Logger.LogFileTask task = new com.cmcm.helper.Logger.LogFileTask(logHandler);
                    Thread thread = new Thread(task);
                    thread.start();
                    // Refreshes the same timestamp the checkbox sets when enabling collection, so
                    // committing feedback restarts that period.
                    AppPreferences.setFeedbackCheckedTime(System.currentTimeMillis());
                    Toast.makeText(SuggestionFeedbackActivity.this,
                            R.string.feedback_commit_success,
                            Toast.LENGTH_LONG).show();
                    // The activity finishes at once; the upload runs later on threads started from
                    // logHandler and reads the two edit fields through this instance.
                    finish();
                }
            }
        });
        contentEdit = (EditText)findViewById(R.id.et_content);
        contentEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The first gain of focus empties the field and switches it to the normal text
                // color; hintCleared keeps later focus changes from wiping what the user typed.
                if (!hintCleared && hasFocus) {
                    hintCleared = true;
                    contentEdit.setText("");
                    contentEdit.setTextColor(getResources().getColor(R.color.about_text_black_color));
                }
            }
        });
        // Contact details are read from the et_qq field.
        contactEdit = (EditText)findViewById(R.id.et_qq);
        View backView = findViewById(R.id.titleBackView);
        backView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        checkBoxLayout = (LinearLayout) findViewById(R.id.ll_checkBox);
        checkBoxLayout.setOnClickListener(this);
        checkBoxImage = (ImageView) findViewById(R.id.iv_check);
        // The checkbox image is drawn from the stored preference before any click.
        updateCheckBox();
        qqGroupText = (TextView) findViewById(R.id.txt_qq_group);
        Configuration res = getResources().getConfiguration();
        Locale locale = res.locale;
        String lang_country = locale.getCountry();
        // qqGroupText shows only when the country of the configuration locale is CN, whatever the
        // language.
        if (lang_country.equals("CN")) {
            qqGroupText.setVisibility(View.VISIBLE);
        } else {
            qqGroupText.setVisibility(View.GONE);
        }
    }

    /**
     * Redraws the checkbox from the stored preference, so it must run after each change to the
     * flag.
     */
    private void updateCheckBox() {
        if (AppPreferences.isFeedbackEnabled()) {
            checkBoxImage.setImageDrawable(getApplicationContext().getResources().getDrawable(R.drawable.check_box_enable));
        } else{
            checkBoxImage.setImageDrawable(getApplicationContext().getResources().getDrawable(R.drawable.check_box_disable));
        }
    }

    /**
     * Shows or hides the soft keyboard for the given view and ignores a null view; this activity
     * only calls it to hide the keyboard.
     */
    private void toggleKeyboard(final boolean show, final View view) {
        if (null != view) {
            IBinder iBinder = view.getWindowToken();
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (show) {
                // A view with no window token is not attached, so the keyboard is forced through
                // the input method directly; an attached view takes focus first and toggles input
                // from its own window.
                if (null == iBinder) {
                    inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_FORCED);
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED,
                            InputMethodManager.HIDE_IMPLICIT_ONLY);
                } else {
                    view.requestFocus();
                    inputMethodManager.toggleSoftInputFromWindow(view.getWindowToken(), InputMethodManager.SHOW_FORCED,
                            InputMethodManager.HIDE_IMPLICIT_ONLY);
                }
            } else {
                // 隐藏
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }
    /**
     * Created while the activity is constructed, so it handles messages on that thread's looper,
     * which is the main thread for an activity; it expects the log path under the LogPath key of
     * the message data.
     */
    private Handler logHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle data = msg.getData();
            String logPath = data.getString("LogPath");
            Logger.debug(TAG, "log path = " + logPath);
            // A missing or empty path skips the upload, so no feedback request is sent at all; the
            // fields were already reported through Statistics on commit.
            if (!TextUtils.isEmpty(logPath)) {
                // The setting cmcm.feedback.url (a system property) names the feedback server;
                // unset, the app's own address stays.
                String url = System.getProperty("cmcm.feedback.url", "https://feedback.example/report");
                uploadFeedback(logPath, url);
            }
        }

    };
    private TextView qqGroupText;
    private LinearLayout checkBoxLayout;
    private ImageView checkBoxImage;

    /**
     * Handles only the checkbox row; other ids fall through.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch(id) {
            case R.id.ll_checkBox:
                boolean enable = AppPreferences.isFeedbackEnabled();
                // enable holds the state before this click: when it is on, logging is switched
                // off; when it is off, logging is switched on and the time is stamped; then the
                // stored flag flips.
                if (enable) {
                    com.cmcm.helper.Logger.disableLog();
                } else {
                    com.cmcm.helper.Logger.enableLog();
                    // HomeActivity turns collection off 7 days after this time
                    AppPreferences.setFeedbackCheckedTime(System.currentTimeMillis());
                }
                AppPreferences.setFeedbackEnabled(!enable);
                updateCheckBox();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        if(jumpFromWindow){
            Handler handler = AppGuideManager.getHandler();
            if(handler != null){
                Message msg = handler.obtainMessage(1);
                msg.obj = windowAppName;
                Logger.debug(TAG,"show window: "+windowAppName);
                handler.sendMessage(msg);
            }
        }
        finish();
    }

    /**
     * Posts on a fresh thread. The log file is deleted only when postFeedback returns without
     * throwing, so a failed request leaves the file on disk; the returned code is not used.
     */
    private void uploadFeedback(final String logPath, final String url) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    postFeedback(logPath, url);
                    deleteLogFile();
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Builds one multipart POST with fixed app, channel and type fields, device details
            // from SPhoneHelper, the contact and content text as UTF-8, and the log file when it
            // has data. Returns the code field of the JSON reply as a string, or 100 when the
            // reply is missing or unreadable.
            public String postFeedback(String localPath,String webPath)
                    throws ClientProtocolException, IOException, JSONException {
                HttpClient client = new DefaultHttpClient();
                HttpVersion httpVersion = HttpVersion.HTTP_1_1;
                // Sets HTTP/1.1 as the protocol version for this client.
                client.getParams().setParameter(
                        CoreProtocolPNames.PROTOCOL_VERSION, httpVersion);
                HttpPost httppost = new HttpPost(webPath);
                MultipartEntity mutiEntity = new MultipartEntity();
                // add log and parameters
                mutiEntity.addPart("app_id", new StringBody("26"));
                mutiEntity.addPart("chanel", new StringBody("0"));
                mutiEntity.addPart("type", new StringBody("feedback"));
                mutiEntity.addPart("model", new StringBody(SPhoneHelper.getPhoneModel()));
                mutiEntity.addPart("sysversion", new StringBody(SPhoneHelper.getPhoneSdkByString()));
                mutiEntity.addPart("uuid", new StringBody(SPhoneHelper.getUUID(CMApplication.getAppContext())));
                mutiEntity.addPart("version", new StringBody(SPhoneHelper.getVersionCode(CMApplication.getAppContext()) + ""));
                mutiEntity.addPart("contact", new StringBody(String.valueOf(contactEdit.getText()), Charset.forName("UTF-8")));
                mutiEntity.addPart("syslang", new StringBody(SPhoneHelper.getSysLanguage(CMApplication.getAppContext())));
                mutiEntity.addPart("content", new StringBody(String.valueOf(contentEdit.getText()), Charset.forName("UTF-8")));
                File file = new File(localPath);
                // File.length() is 0 for an empty or missing file, so both cases send havelog no
                // without a log part.
                if(file.length() > 0){
                    FileBody logFile = new FileBody(file);
                    mutiEntity.addPart("havelog", new StringBody("yes"));
                    mutiEntity.addPart("log", logFile);
                } else {
                    mutiEntity.addPart("havelog", new StringBody("no"));
                }
                httppost.setEntity(mutiEntity);
                Logger.debug(TAG, "start http post");
                HttpResponse response = client.execute(httppost);
                HttpEntity resEntity = response.getEntity();
                // 100 is the result whenever no code can be read from the reply.
                int code = 100;
                if (resEntity != null) {
                    String entityStr = EntityUtils.toString(resEntity, "utf-8");
                    Logger.debug(TAG, "response entity = " + entityStr);
                    try {
                        JSONObject json = new JSONObject(entityStr);
                        // Example: a reply whose code is 0 returns the string "0". A code that is
                        // not an Integer, or a body that is not JSON, throws inside this block and
                        // yields 100.
                        code = (Integer) json.get("code");
                    } catch (Exception e) {
                        e.printStackTrace();
                        code = 100;
                    }
                } else {
                    Logger.debug(TAG, "resEntity = null");
                    code = 100;
                }

                if (resEntity != null) {
                    // Releases the response stream before the connection manager shuts down; the
                    // client serves only this one request.
                    resEntity.consumeContent();
                }
                client.getConnectionManager().shutdown();

                return "" + code;
            }


            // Deletes the same file that was uploaded, through the logPath captured by
            // uploadFeedback.
            private void deleteLogFile() {
                File file = new File(logPath);
                if (file.exists()) {
                    file.delete();
                }
            }
        };
        thread.start();
    }

}
