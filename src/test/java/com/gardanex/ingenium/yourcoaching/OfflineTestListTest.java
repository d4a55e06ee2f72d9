/*
 * Drives the list screen against the mock backend. Two queued tests must appear by name in reply
 * order. Tapping the second must start the students screen with its map and fromWhere "Normal",
 * and a 500 reply must end in the error toast.
 */
package com.gardanex.ingenium.yourcoaching;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.gardanex.ingenium.yourcoaching.Activity.Teacher.ActivityOfflineAssignment;
import com.gardanex.ingenium.yourcoaching.Activity.Teacher.ActivityOfflineAssignmentStudents;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import okhttp3.mockwebserver.MockResponse;

public class OfflineTestListTest extends BackendTest {

    @Test
    public void listsTestsAndOpensTheTappedOne() throws Exception {
        replyResult("[" + PLAIN_TEST + "," + SUBJECT_TEST + "]");
        ActivityOfflineAssignment list = Robolectric.buildActivity(ActivityOfflineAssignment.class).setup().get();
        ListView lv_tests = list.findViewById(R.id.lv_tests);
        // The adapter is set only once the reply is handled, so its presence marks the load as
        // done.
        waitFor(() -> lv_tests.getAdapter() != null);
        assertEquals("/getOfflineTests", server.takeRequest().getPath());
        assertEquals(2, lv_tests.getAdapter().getCount());
        assertEquals("Unit Test", lv_tests.getAdapter().getItem(0));
        assertEquals("Mock Exam", lv_tests.getAdapter().getItem(1));

        // Position 1 is the second test; the view can be null because the listener reads only the
        // position.
        lv_tests.performItemClick(null, 1, 1);
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(ActivityOfflineAssignmentStudents.class.getName(), intent.getComponent().getClassName());
        assertEquals("Normal", intent.getStringExtra("fromWhere"));
        Map test = (Map) intent.getSerializableExtra("test_map");
        // The JSON number arrives as the Double Gson made of it, kept through the Serializable
        // extra.
        assertEquals(2.0, test.get("offline_test_id"));
        assertEquals("true", test.get("has_subject"));

        server.enqueue(new MockResponse().setResponseCode(500));
        Robolectric.buildActivity(ActivityOfflineAssignment.class).setup();
        waitFor(() -> "Something went wrong...Please try later!".equals(ShadowToast.getTextOfLatestToast()));
    }
}
