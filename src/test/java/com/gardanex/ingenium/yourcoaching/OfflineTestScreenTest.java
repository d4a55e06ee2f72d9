package com.gardanex.ingenium.yourcoaching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.gardanex.ingenium.yourcoaching.Activity.Teacher.ActivityAddOfflineAssignment;
import com.gardanex.ingenium.yourcoaching.Activity.Teacher.ActivityOfflineAssignment;
import com.gardanex.ingenium.yourcoaching.Activity.Teacher.ActivityOfflineAssignmentStudents;
import com.gardanex.ingenium.yourcoaching.Adapter.AdapterOfflineTestsStudentsShow;
import com.google.gson.Gson;

import java.io.Serializable;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

public class OfflineTestScreenTest extends BackendTest {
    @Test
    public void opensTestWithHeaderAndStudents() throws Exception {
        ActivityOfflineAssignmentStudents screen = open(PLAIN_TEST, PLAIN_STUDENTS, "Normal");
        assertEquals("1.0", nextForm("/getStudentsOfOfflineTest").get("offline_test_id"));
        assertEquals("Unit Test", text(screen, R.id.tv_name));
        assertEquals("Maximum marks: ", text(screen, R.id.tv_total_marks));
        assertEquals("60", text(screen, R.id.tv_maximum_marks));
        assertEquals("2026-12-01", text(screen, R.id.tv_date));
        assertEquals("Chapters 1-3", text(screen, R.id.tv_description));
        assertEquals("SMS results to parents", text(screen, R.id.tv_sms_results_to_parents));
        assertEquals("Asha Rao", text(row(screen, 0), R.id.tv_name));
        assertEquals("45/60", text(row(screen, 0), R.id.tv_marks));
        assertEquals(View.GONE, row(screen, 0).findViewById(R.id.tv_subject_marks).getVisibility());
        // The name shows in the bar only once the header is fully collapsed.
        View collapsedName = screen.findViewById(R.id.tv_name_collapsed);
        assertEquals(View.INVISIBLE, collapsedName.getVisibility());
        ActivityOfflineAssignmentStudents.collapseToolBar(false);
        waitFor(() -> collapsedName.getVisibility() == View.VISIBLE);

        screen = open(SUBJECT_TEST, "[" + student("1", "Asha", "Rao", "27", subjects("15", "12")) + "]", "Normal");
        assertEquals(View.GONE, screen.findViewById(R.id.ll_description).getVisibility());
        assertEquals("Physics: 15\nChemistry: 12", text(row(screen, 0), R.id.tv_subject_marks));

        screen = open(PLAIN_TEST, "[]", "Normal");
        assertEquals("No students", text(screen, R.id.tv_no_user));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tv_no_user).getVisibility());
    }
}
