/*
 * Robolectric base for the screen tests. It starts a MockWebServer before each test and shuts it
 * down afterwards. Helpers queue canned replies in the order the screen will ask for them, open
 * the students screen with a Gson-built test map, and poll the main looper until asynchronous
 * results land. The class is abstract, so only its subclasses run.
 */
package com.gardanex.ingenium.yourcoaching;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.gardanex.ingenium.yourcoaching.Activity.Teacher.ActivityOfflineAssignmentStudents;
import com.google.gson.Gson;

import java.io.Serializable;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** The backend answered by MockWebServer on the base_url port; the test screen opened and worked. */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTest {
    /**
     * JUnit makes a fresh test object per method, so each test gets its own server and request
     * history.
     */
    protected final MockWebServer server = new MockWebServer();

    @Before
    public void startServer() throws Exception {
        server.start(8080);
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    /**
     * The id is a JSON number, so Gson's untyped parse makes it the Double 1.0, which is why tests
     * expect "1.0" in sent forms. The details hold HTML markup that the screen shows as plain
     * text.
     */
    static final String PLAIN_TEST = "{\"offline_test_id\":1,\"test_name\":\"Unit Test\",\"total_marks\":\"60\",\"has_subject\":\"false\","
            + "\"subject_array\":[],\"test_date\":\"2026-12-01\",\"test_details\":\"<b>Chapters</b> 1-3\"}";
    /**
     * A subject test: has_subject is the string "true", and its empty test_details hides the
     * description.
     */
    static final String SUBJECT_TEST = "{\"offline_test_id\":2,\"test_name\":\"Mock Exam\",\"total_marks\":\"60\",\"has_subject\":\"true\","
            + "\"subject_array\":[{\"subject_name\":\"Physics\",\"marks\":\"30\"},{\"subject_name\":\"Chemistry\",\"marks\":\"30\"}],"
            + "\"test_date\":\"2026-12-05\",\"test_details\":\"\"}";
    static final String PLAIN_STUDENTS = "[" + student("1", "Asha", "Rao", "45", null) + "," + student("2", "Ben", "Das", "not filled", null)
            + "," + student("3", "Cara", "Sen", "30", null) + "]";

    /**
     * Plain concatenation with no escaping, so arguments must not contain quotes; a null
     * subjectMarks omits the subject_marks key entirely.
     */
    static String student(String id, String first, String last, String marks, String subjectMarks) {
        return "{\"student_id\":\"" + id + "\",\"first_name\":\"" + first + "\",\"last_name\":\"" + last + "\",\"marks\":\"" + marks + "\""
                + (subjectMarks == null ? "" : ",\"subject_marks\":" + subjectMarks) + "}";
    }

    static String subjects(String physics, String chemistry) {
        return "[{\"subject_name\":\"Physics\",\"marks\":\"" + physics + "\"},{\"subject_name\":\"Chemistry\",\"marks\":\"" + chemistry + "\"}]";
    }

    /**
     * The students reply is queued first because creating the screen fires the first request, and
     * MockWebServer answers in queue order.
     */
    ActivityOfflineAssignmentStudents open(String test, String students, String fromWhere) throws Exception {
        replyResult(students);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityOfflineAssignmentStudents.class)
                .putExtra("test_map", (Serializable) new Gson().fromJson(test, Map.class))
                .putExtra("fromWhere", fromWhere);
        ActivityOfflineAssignmentStudents screen = Robolectric.buildActivity(ActivityOfflineAssignmentStudents.class, intent).setup().get();
        settle(screen);
        return screen;
    }

    static void settle(Activity screen) throws InterruptedException {
        // A hidden progress bar is taken as the end of the current load, however it ended.
        waitFor(() -> screen.findViewById(R.id.progress_bar_fields).getVisibility() != View.VISIBLE);
    }

    static View row(Activity screen, int position) {
        // getChildAt indexes attached child views, so it matches list positions only while nothing
        // has scrolled.
        return ((RecyclerView) screen.findViewById(R.id.rv_student)).getChildAt(position);
    }

    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Taps the view and waits for the students that it loads. */
    void tapAndLoad(Activity screen, int id, String students) throws InterruptedException {
        replyResult(students);
        screen.findViewById(id).performClick();
        settle(screen);
    }

    static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static void menu(Activity screen, int item) {
        screen.findViewById(R.id.iv_menu).performClick();
        ShadowPopupMenu popup = shadowOf(ShadowPopupMenu.getLatestPopupMenu());
        // The item's listener is called directly, with the item found by id, in place of a touch
        // on the popup.
        popup.getOnMenuItemClickListener().onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(item));
    }

    protected void reply(String body) {
        server.enqueue(new MockResponse().setBody(body));
    }

    /** A reply that the connection drops halfway through its body, as a network failure. */
    protected void replyCutOff() {
        // The body starts as a valid success, but the dropped connection makes OkHttp fail while
        // reading it, so Retrofit calls onFailure instead of onResponse.
        server.enqueue(new MockResponse().setBody("{\"success\":1,\"result\":[]}").setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
    }

    protected void replyResult(String result) {
        reply("{\"success\":1,\"result\":" + result + "}");
    }

    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 300 rounds. Each round advances the main looper 100 ms so posted callbacks run,
        // and sleeps 10 ms of real time so OkHttp's threads can deliver.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        // One more idle after the condition holds lets work queued by the final callback finish
        // before the assertion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(done.getAsBoolean());
    }

    /** The next request's path and its form fields, decoded. */
    protected Map<String, String> nextForm(String path) throws Exception {
        // Blocks until the next request arrives and returns requests in arrival order, so callers
        // must first drain any earlier ones.
        RecordedRequest request = server.takeRequest();
        org.junit.Assert.assertEquals(path, request.getPath());
        Map<String, String> form = new HashMap<>();
        for (String pair : request.getBody().readUtf8().split("&")) {
            String[] kv = pair.split("=", 2);
            // Pairs without "=" are dropped, and only values are URL-decoded, so keys must be
            // plain.
            if (kv.length == 2) form.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return form;
    }
}
