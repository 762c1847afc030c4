/*
 * Tests the feedback screen against a stub server started for each test on its own port. A
 * committed feedback is posted with its content and contact, and with the collected log only while
 * log collection is ticked. An empty text ends the screen without any post. post() waits for the
 * single posted form and returns its fields.
 */
package com.cmcm.multiaccount.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import com.cmcm.multiaccount.HomeActivity;
import com.cmcm.multiaccount.utils.AppPreferences;
import com.cmcm.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Map;

import mobi.g86bfd.r04b033e.R;

@RunWith(RobolectricTestRunner.class)
public class SuggestionFeedbackActivityTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // a fresh app: its preferences are read anew
        ReflectionHelpers.setStaticField(AppPreferences.class, "prefs", null);
        // Port 0 lets the server take any free port; the feedback URL property is then built from
        // the port it actually got.
        server = new StubServer(0, new File("stubs/data")).start();
        System.setProperty("cmcm.feedback.url", "http://127.0.0.1:" + server.getPort() + "/feedback");
    }

    @After
    public void tearDown() {
        server.stop();
        // Clearing the property keeps this stopped server's address from reaching later tests.
        System.clearProperty("cmcm.feedback.url");
    }

    /**
     * Builds a fresh screen, fills the text and contact fields and taps commit. It returns the
     * screen so callers can check whether it finished and which toast it left.
     */
    private SuggestionFeedbackActivity send(String content, String contact) {
        SuggestionFeedbackActivity activity = Robolectric.buildActivity(SuggestionFeedbackActivity.class)
                .setup().get();
        ((EditText) activity.findViewById(R.id.et_content)).setText(content);
        ((EditText) activity.findViewById(R.id.et_qq)).setText(contact);
        activity.findViewById(R.id.btn_commit).performClick();
        return activity;
    }

    @Test
    public void feedbackWithTextContactAndLogsReachesTheServer() throws Exception {
        SuggestionFeedbackActivity activity = Robolectric.buildActivity(SuggestionFeedbackActivity.class)
                .setup().get();
        activity.findViewById(R.id.ll_checkBox).performClick();
        activity.finish();
        // Back on the home screen, log collection stays on.
        Robolectric.buildActivity(HomeActivity.class).setup();
        assertTrue(AppPreferences.isFeedbackEnabled());
        // A line logged while collection is on should appear in the posted log as level letter,
        // tag and message, in the form the later contains check expects.
        com.cmcm.helper.Logger.log("PluginManager", "clone com.whatsapp did not start");

        activity = send("克隆的应用无法启动", "安 ann@example.com");
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.feedback_commit_success), ShadowToast.getTextOfLatestToast());
        Map<String, String> post = post();
        assertEquals("克隆的应用无法启动", post.get("content"));
        assertEquals("安 ann@example.com", post.get("contact"));
        assertEquals("yes", post.get("havelog"));
        assertTrue(post.get("log"), post.get("log").contains("D/PluginManager: clone com.whatsapp did not start"));
    }

    @Test
    public void afterLogCollectionIsUntickedTheFeedbackCarriesNoLog() throws Exception {
        SuggestionFeedbackActivity activity = Robolectric.buildActivity(SuggestionFeedbackActivity.class)
                .setup().get();
        activity.findViewById(R.id.ll_checkBox).performClick();
        com.cmcm.helper.Logger.log("PluginManager", "clone com.whatsapp did not start");
        // A second tap switches collection off again, so the line logged between the two taps must
        // not be sent.
        activity.findViewById(R.id.ll_checkBox).performClick();
        activity.finish();

        send("The clone does not start", "ann@example.com");
        Map<String, String> post = post();
        assertEquals("no", post.get("havelog"));
        assertNull(post.get("log"));
    }

    /**
     * The one feedback post that reached the server.
     */
    private Map<String, String> post() throws Exception {
        // Polls up to 200 times, 50 ms apart (about 10 seconds), and stops as soon as the server
        // holds a feedback. Each round idles the main looper, so the upload's main-thread
        // callbacks can run.
        for (int i = 0; i < 200 && server.feedback.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Exactly one post is expected, so a duplicate send also fails here.
        assertEquals(1, server.feedback.size());
        return server.feedback.get(0);
    }

    @Test
    public void emptyTextIsRefused() throws Exception {
        SuggestionFeedbackActivity activity = send("", "ann@example.com");
        assertTrue(activity.isFinishing());
        assertNull(ShadowToast.getLatestToast());
        assertEquals(0, AppPreferences.getFeedbackCheckedTime());
        // Idles, waits 300 ms and idles again, so a post started on another thread would have time
        // to reach the server before the empty check.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(server.feedback.isEmpty());
        assertFalse(AppPreferences.isFeedbackEnabled());
    }
}
