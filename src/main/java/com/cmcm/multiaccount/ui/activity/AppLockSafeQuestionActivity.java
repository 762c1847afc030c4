/*
 * Lets the user set a security question and answer for the app lock, or, in reset mode, answer the
 * stored question to go on to choosing a new password. onCreate reads the intent extras into
 * fields, then initViews picks the flow from resetMode. The enable flow offers a question popup
 * whose listener switches between a month/day wheel answer and a typed answer, while the reset
 * flow shows the saved question read-only. The finish click builds the answer, taking it from the
 * wheels when useDatePicker is set, and hashes it with MD5. It then either stores the question,
 * key and hash in AppPreferences or compares the hash with the stored one. The picker listener
 * writes questionKey, useDatePicker and editableQuestion, and the finish click reads them.
 */
package com.cmcm.multiaccount.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cmcm.multiaccount.AppGuideManager;
import com.cmcm.multiaccount.ui.widget.QuestionPopup;
import com.cmcm.multiaccount.ui.widget.WheelView;
import com.cmcm.multiaccount.utils.AppPreferences;
import com.cmcm.multiaccount.utils.DisplayUtils;
import com.cmcm.multiaccount.utils.HashUtils;
import com.cmcm.multiaccount.utils.ResourceHelper;

import java.util.ArrayList;

import mobi.g86bfd.r04b033e.R;

public class AppLockSafeQuestionActivity extends Activity implements View.OnClickListener {
    /**
     * Resource name of the chosen preset question, saved as the question id; the custom question
     * gets an empty key, which makes the reset flow fall back to the saved question text.
     */
    private String questionKey = "app_lock_safe_question_zero";
    /**
     * Set from the password_reset extra; chooses between checking an existing answer and storing a
     * new one.
     */
    private boolean resetMode = false;
    /**
     * Starts true because the first preset question is answered with a date; the reset flow
     * replaces it with the stored birthday flag.
     */
    private boolean useDatePicker = true;
    private boolean editableQuestion = false;

    private View questionLayout;
    private TextView finishButton;
    private EditText questionEdit;
    private EditText answerEdit;
    private LinearLayout showQuestionButton;
    private WheelView monthWheel;
    private WheelView dayWheel;
    private View datePicker;
    private String[] monthNames;
    /**
     * Only used for day counts; isLeapYear returns true for this value, so February lists 29 days.
     */
    private int year = 2016;
    /**
     * Wheel positions are zero-based, so these defaults are month index 5 (the sixth entry) and
     * day index 13 (the entry "14").
     */
    private int defaultMonth = 6 - 1;
    private int defaultDay = 14 - 1;
    /**
     * Hold wheel indexes until finish, which overwrites them with one-based values read from the
     * wheels.
     */
    private int selectedMonth = defaultMonth;
    private int selectedDay = defaultDay;

    private String title = null;
    private TextView titleView;
    /**
     * Set by the key_jump_from_window extra; together with packageName it decides whether back
     * notifies the guide handler and whether extras are passed on to the password screen.
     */
    private boolean jumpFromWindow = false;
    private String packageName = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_safe_question);
        Intent intent = getIntent();
        // Each extra is read only when present, so a missing extra leaves the field default in
        // place.
        if (intent != null) {
            if (intent.hasExtra("title")) {
                title = intent.getStringExtra("title");
            }
            if (intent.hasExtra("password_reset")) {
                resetMode = intent.getBooleanExtra("password_reset", false);
            }
            if (intent.hasExtra("key_jump_from_window")) {
                jumpFromWindow = getIntent().getBooleanExtra("key_jump_from_window", false);
            }
            if (intent.hasExtra("key_appclone_package_name")) {
                packageName = getIntent().getStringExtra("key_appclone_package_name");
            }
        }

        View navigator = (RelativeLayout) findViewById(R.id.navi_bar);
        View navigator_back = navigator.findViewById(R.id.titleBackView);
        navigator_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                finish();
            }

        });

        titleView = (TextView) findViewById(R.id.titleTextView);
        // Falls back to the verifier title when the intent gave none; updateTitle later overrides
        // the mode title set in initViews whenever title is non-empty.
        if (title == null) {
            title = ResourceHelper.getString(R.string.app_lock_verifier_tile);
        }
        updateTitle();

        // Loaded before initViews because initDatePicker fills the month wheel from this array.
        monthNames = getResources().getStringArray(R.array.month);

        initViews();
    }

    private void updateTitle() {
        // A null or empty title leaves the text already on the view.
        if (titleView != null && !TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }
    }

    private void initViews() {
        finishButton = (TextView) findViewById(R.id.btn_finish);
        showQuestionButton = (LinearLayout) findViewById(R.id.btn_show_question);
        finishButton.setOnClickListener(this);
        questionLayout = findViewById(R.id.question_layout);
        questionEdit = (EditText) findViewById(R.id.et_question);
        answerEdit = (EditText) findViewById(R.id.et_answer);
        // The question field is not focusable by default; only the custom question choice in the
        // picker makes it focusable again.
        questionEdit.setFocusable(false);
        if (!resetMode) { // enable
            // Starts on the first preset question, matching the initial questionKey and the
            // date-picker default.
            questionEdit.setText(ResourceHelper.getString(R.string.app_lock_safe_question_zero));
            answerEdit.requestFocus();
            showQuestionButton.setOnClickListener(this);
            titleView.setText(ResourceHelper.getString(R.string.app_lock_verifier_tile));
            updateTitle();
        }

        // The stored question is shown read-only and the picker button is hidden, so the question
        // cannot be changed in this flow.
        if (resetMode) { // reset
            questionEdit.setFocusable(false);
            questionEdit.setFocusableInTouchMode(false);

            String safe_question_id = AppPreferences.getSafeQuestionId();
            // A stored resource name is resolved to its localized text; an empty id means a custom
            // question, so the saved text is shown.
            if (!TextUtils.isEmpty(safe_question_id)) {
                questionEdit.setText(ResourceHelper.getStringByName(safe_question_id));
            } else {
                questionEdit.setText(AppPreferences.getSafeQuestion());
            }

            answerEdit.setHint(ResourceHelper.getString(R.string.app_lock_safe_answer_reset_hint));
            useDatePicker = AppPreferences.isUsingBirthdayQuestion();
            showQuestionButton.setVisibility(View.GONE);
            titleView.setText(ResourceHelper.getString(R.string.app_lock_reset_password));
            updateTitle();
        }

        // The stub is inflated only here; when the reset flow uses a typed answer, datePicker
        // stays null, which the picker listener checks for.
        if (useDatePicker) {
            // init date picker
            ViewStub datePickerStub = (ViewStub) findViewById(R.id.month_day_picker_stub);
            datePickerStub.setLayoutResource(R.layout.widget_datetpicker);
            datePicker = datePickerStub.inflate();
            // INVISIBLE keeps the field's space in the layout, and the field still receives the
            // answer text on finish.
            answerEdit.setVisibility(View.INVISIBLE);

            int defaultMonth = -1;
            int defaultDay = -1;
            String answer = (answerEdit.getText()).toString();
            // An answer of the form month/day, e.g. "6/14", is split into 6 and 14; any other
            // shape or a non-number leaves -1, which initDatePicker treats as no preset.
            if (!TextUtils.isEmpty(answer)) {
                String[] arr = answer.split("/");
                if (arr.length == 2) {
                    try {
                        defaultMonth = Integer.valueOf(arr[0]);
                        defaultDay = Integer.valueOf(arr[1]);
                    } catch (NumberFormatException e) {
                    }
                }
            }

            initDatePicker(defaultMonth, defaultDay);
        }
    }

    /**
     * Builds seven menu entries, ids 0 to 6, that share one listener, and shows them in a popup
     * anchored to the show-question button.
     */
    private void showQuestionPicker() {
        ArrayList<QuestionPopup.MenuItem> items = new ArrayList<QuestionPopup.MenuItem>();

        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The view id is the menu item id given below, 0 to 6.
                int id = v.getId();
                editableQuestion = false;
                useDatePicker = false;
                answerEdit.setText("");
                String value = getQuestionText(id);
                // Id 6 is the custom question: its text is cleared and the question field becomes
                // editable so the user can type one.
                if (id == 6) {
                    editableQuestion = true;
                    value = "";
                    questionEdit.setFocusableInTouchMode(true);
                    questionEdit.requestFocus();
                }
                // Only id 0 is answered with the wheels; every other choice switches back to the
                // typed answer.
                if (id == 0) {
                    useDatePicker = true;
                }
                // For id 6 this yields an empty key, so only the typed question text identifies
                // the question later.
                questionKey = getQuestionKey(id);
                questionEdit.setFocusable(editableQuestion);
                answerEdit.setVisibility(useDatePicker ? View.INVISIBLE : View.VISIBLE);
                if (datePicker != null) {
                    datePicker.setVisibility(useDatePicker ? View.VISIBLE : View.INVISIBLE);
                }
                questionEdit.setText(value);
                answerEdit.requestFocus();
                // An empty question, as with the custom choice, moves focus to the question field,
                // overriding the focus just given to the answer field.
                if (TextUtils.isEmpty(value)) {
                    answerEdit.setText("");
                    questionEdit.requestFocus();
                }
                QuestionPopup.dismiss();
            }
        };

        for (int i = 0; i < 7; i++) {
            items.add(new QuestionPopup.MenuItem(i, getQuestionText(i), listener));
        }

        // The popup is shown only while the activity is not finishing; the offset is -145dp in
        // pixels, e.g. -290 px at a density of 2.
        if (!isFinishing()) {
            int offset = -DisplayUtils.dpToPx(this, 145.0F);
            QuestionPopup.show(showQuestionButton, offset, items);
        }
    }

    /**
     * Maps ids 0 to 5 to the resource names stored as the question id; any other id, including 6,
     * returns an empty string.
     */
    private String getQuestionKey(int id) {
        String questionKey = "";
        switch (id) {
        case 0:
            questionKey = "app_lock_safe_question_zero";
            break;
        case 1:
            questionKey = "app_lock_safe_question_one";
            break;
        case 2:
            questionKey = "app_lock_safe_question_two";
            break;
        case 3:
            questionKey = "app_lock_safe_question_three";
            break;
        case 4:
            questionKey = "app_lock_safe_question_four";
            break;
        case 5:
            questionKey = "app_lock_safe_question_five";
            break;
        }
        return questionKey;
    }

    private String getQuestionText(int id) {
        // Any id outside 0 to 5, including 6, keeps this custom-question string.
        int resId = R.string.app_lock_safe_question_six;
        switch (id) {
        case 0:
            resId = R.string.app_lock_safe_question_zero;
            break;
        case 1:
            resId = R.string.app_lock_safe_question_one;
            break;
        case 2:
            resId = R.string.app_lock_safe_question_two;
            break;
        case 3:
            resId = R.string.app_lock_safe_question_three;
            break;
        case 4:
            resId = R.string.app_lock_safe_question_four;
            break;
        case 5:
            resId = R.string.app_lock_safe_question_five;
            break;
        }
        return ResourceHelper.getString(resId);
    }

    /**
     * Arguments of -1 keep the current field defaults; other values replace them before both
     * wheels are filled and positioned.
     */
    private void initDatePicker(int month, int day) {
        if (month != -1) {
            defaultMonth = month;
        }
        if (day != -1) {
            defaultDay = day;
        }
        selectedMonth = defaultMonth;
        selectedDay = defaultDay;

        monthWheel = (WheelView) findViewById(R.id.month);
        dayWheel = (WheelView) findViewById(R.id.day);

        monthWheel.setData(getMonthNames());
        // Wheel indexes are zero-based while getDaysInMonth expects one-based months, hence the
        // +1.
        dayWheel.setData(getDaysInMonth(year, defaultMonth + 1));
        monthWheel.setOnSelectListener(new WheelView.OnSelectListener() {

            @Override
            public void onSelect(int id, String text) {
                // Refills the days for the chosen month, e.g. index 3 becomes month 4 with 30
                // days, then reselects the default day index.
                dayWheel.setData(getDaysInMonth(year, id + 1));
                dayWheel.setDefault(defaultDay);
            }

            @Override
            public void onScroll(int id, String text) {

            }

        });

        // The default selection is applied after the data and listener are set.
        monthWheel.setDefault(defaultMonth);
        dayWheel.setDefault(defaultDay);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closes the question popup whenever the activity leaves the foreground.
        QuestionPopup.dismiss();
    }

    /**
     * Copies the month array into a list; if the array was not loaded, the list is empty.
     */
    private ArrayList<String> getMonthNames() {
        ArrayList<String> arr = new ArrayList<String>();
        if (monthNames != null) {
            for (String name : monthNames) {
                arr.add(name);
            }
        }
        return arr;
    }

    /**
     * month is one-based: months in isLongMonth get 31 days, month 2 gets 28 or 29 from
     * isLeapYear, and the rest get 30, e.g. month 4 yields 30 entries.
     */
    public ArrayList<String> getDaysInMonth(int year, int month) {
        ArrayList<String> arr = new ArrayList<String>();
        int days = 30;
        if (isLongMonth(month)) {
            days = 31;
        } else if (month == 2) {
            days = isLeapYear(year) ? 29 : 28;
        }

        for (int i = 1; i <= days; i++) {
            // %2d pads to width two, so day 5 appears as " 5" and day 14 as "14".
            arr.add(String.format("%2d", i));
        }

        return arr;
    }

    private static boolean isLongMonth(int month) {
        return ((month == 1) || (month == 3) || (month == 5) || (month == 7) || (month == 8) || (month == 10) || (month == 12));
    }

    private static boolean isLeapYear(int year) {
        // Divisible by 4 but not by 100, or divisible by 400; e.g. 100 is not a leap year and 400
        // is.
        return ((year % 4 == 0 && year % 100 != 0) || (year % 400 == 0));
    }

    @Override
    public void onBackPressed() {
        // When the screen was opened from the window for a known package, message 4 carrying the
        // package name goes to the guide handler before the activity closes.
        if (jumpFromWindow) {
            Handler mAppGuideHandler = AppGuideManager.getHandler();
            if (mAppGuideHandler != null && !TextUtils.isEmpty(packageName)) {
                Message msg = mAppGuideHandler.obtainMessage(4);
                msg.obj = packageName;
                mAppGuideHandler.sendMessage(msg);
            }
        }
        setResult(RESULT_CANCELED);
        finish();
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_show_question:
            showQuestionPicker();
            break;

        case R.id.btn_finish:
            // Wheel indexes become a one-based month and day, e.g. indexes 5 and 13 give the
            // answer "6/14", the same form initViews parses.
            if (useDatePicker) {
                selectedMonth = monthWheel.getSelected() + 1;
                selectedDay = dayWheel.getSelected() + 1;
                answerEdit.setText(selectedMonth + "/" + selectedDay);
            }
            // Both values are trimmed, so whitespace-only input counts as empty and leading or
            // trailing spaces never reach the hash.
            String question = questionEdit.getText().toString().trim();
            String answer = answerEdit.getText().toString().trim();
            if (TextUtils.isEmpty(question)) {
                questionEdit.requestFocus();
                Toast.makeText(AppLockSafeQuestionActivity.this, ResourceHelper.getString(R.string.app_lock_safe_question_toast_ask_Question), Toast.LENGTH_SHORT).show();
                return;
            }
            if (TextUtils.isEmpty(answer)) {
                answerEdit.requestFocus();
                Toast.makeText(AppLockSafeQuestionActivity.this, ResourceHelper.getString(R.string.app_lock_safe_question_toast_ask_Answer), Toast.LENGTH_SHORT).show();
                return;
            }

            // Only the MD5 hash of the answer is stored or compared, so a later answer must match
            // exactly after trimming, including letter case.
            String answerMd5 = HashUtils.md5(answer);

            if (!resetMode) { // enable
                // The birthday flag comes from the question text being equal to the first preset
                // question's text; the reset flow reads it to decide whether to show the wheels.
                AppPreferences.setUsingBirthdayQuestion(ResourceHelper.getString(R.string.app_lock_safe_question_zero).equals(question));
                AppPreferences.setSafeQuestionId(questionKey);
                AppPreferences.setSafeQuestion(question);
                AppPreferences.setSafeQuestionAnswer(answerMd5);
                // The key, the text and the hash are saved first, then the question is marked as
                // set.
                AppPreferences.setSafeQuestionSet(true);
                AppPreferences.setSafeQuestionTemp(true);

                setResult(RESULT_OK);
                finish();
            }

            if (resetMode) { // reset
                // A matching hash opens the password screen in launch mode, passing on the window
                // extras when this screen came from the window.
                if (AppPreferences.getSafeQuestionAnswer().equals(answerMd5)) {
                    Intent intent = new Intent(AppLockSafeQuestionActivity.this, AppLockPasswordActivity.class);
                    if (jumpFromWindow) {
                        intent.putExtra("key_jump_from_window", jumpFromWindow);
                        intent.putExtra("key_appclone_package_name", packageName);
                    }
                    intent.putExtra("launch_mode", true);
                    intent.putExtra("extra_title", getString(R.string.al_changepassword));
                    startActivity(intent);

                    setResult(RESULT_OK);
                    finish();
                } else {
                    // A wrong answer shows an error and clears the field for another try, and the
                    // activity stays open.
                    Toast.makeText(AppLockSafeQuestionActivity.this, ResourceHelper.getString(R.string.app_lock_safe_question_toast_error), Toast.LENGTH_SHORT).show();
                    answerEdit.getText().clear();
                }
            }
            break;
        default:
            break;
        }
    }
}
