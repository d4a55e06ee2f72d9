/*
 * Exercises the students screen against queued replies: its header and rows, marks entry with
 * subject totals, selecting students for parent reports, failed calls, deletion, renaming and back
 * navigation. Most actions reload the student list first. Each test therefore queues replies in
 * request order and, when reading forms, drains the getStudentsOfOfflineTest requests that came
 * before.
 */
package com.gardanex.ingenium.yourcoaching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.gardanex.ingenium.yourcoaching.Activity.Teacher.ActivityAddOfflineAssignment;
import com.gardanex.ingenium.yourcoaching.Activity.Teacher.ActivityOfflineAssignment;
import com.gardanex.ingenium.yourcoaching.Activity.Teacher.ActivityOfflineAssignmentStudents;
import com.gardanex.ingenium.yourcoaching.Adapter.AdapterOfflineTestsStudentsShow;

import java.util.Map;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import okhttp3.mockwebserver.MockResponse;

public class OfflineTestScreenTest extends BackendTest {
    @Test
    public void opensTestWithHeaderAndStudents() throws Exception {
        ActivityOfflineAssignmentStudents screen = open(PLAIN_TEST, PLAIN_STUDENTS, "Normal");
        // The id is sent as "1.0", the text of the Double Gson parsed.
        assertEquals("1.0", nextForm("/getStudentsOfOfflineTest").get("offline_test_id"));
        assertEquals("Unit Test", text(screen, R.id.tv_name));
        assertEquals("Maximum marks: ", text(screen, R.id.tv_total_marks));
        assertEquals("60", text(screen, R.id.tv_maximum_marks));
        assertEquals("2026-12-01", text(screen, R.id.tv_date));
        // The bold tags of test_details are gone; only their text shows.
        assertEquals("Chapters 1-3", text(screen, R.id.tv_description));
        assertEquals("SMS results to parents", text(screen, R.id.tv_sms_results_to_parents));
        assertEquals("Asha Rao", text(row(screen, 0), R.id.tv_name));
        assertEquals("45/60", text(row(screen, 0), R.id.tv_marks));
        // A plain test leaves the per-subject lines hidden.
        assertEquals(View.GONE, row(screen, 0).findViewById(R.id.tv_subject_marks).getVisibility());
        // The name shows in the bar only once the header is fully collapsed.
        View collapsedName = screen.findViewById(R.id.tv_name_collapsed);
        assertEquals(View.INVISIBLE, collapsedName.getVisibility());
        // Called directly on the class rather than by scrolling the header.
        ActivityOfflineAssignmentStudents.collapseToolBar(false);
        waitFor(() -> collapsedName.getVisibility() == View.VISIBLE);

        screen = open(SUBJECT_TEST, "[" + student("1", "Asha", "Rao", "27", subjects("15", "12")) + "]", "Normal");
        // An empty test_details hides the whole description block.
        assertEquals(View.GONE, screen.findViewById(R.id.ll_description).getVisibility());
        // Subject lines follow the student's subject_marks order, one per line.
        assertEquals("Physics: 15\nChemistry: 12", text(row(screen, 0), R.id.tv_subject_marks));

        screen = open(PLAIN_TEST, "[]", "Normal");
        // An empty student array shows the empty-state text instead of rows.
        assertEquals("No students", text(screen, R.id.tv_no_user));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tv_no_user).getVisibility());
    }

    @Test
    public void entersMarksPerSubjectAndSendsTheirSum() throws Exception {
        // Both students have Chemistry unfilled, so their stored totals equal their Physics marks.
        String stored = "[" + student("1", "Asha", "Rao", "15", subjects("15", "not filled")) + ","
                + student("2", "Ben", "Das", "10", subjects("10", "not filled")) + "]";
        ActivityOfflineAssignmentStudents screen = open(SUBJECT_TEST, stored, "Normal");
        // The edit tap reloads the students before showing the fields, hence the same stored list
        // queued again.
        tapAndLoad(screen, R.id.iv_edit, stored);
        LinearLayout asha = row(screen, 0).findViewById(R.id.ll_marks);
        LinearLayout ben = row(screen, 1).findViewById(R.id.ll_marks);
        assertEquals("15", ((EditText) asha.getChildAt(0)).getText().toString());
        // The "not filled" sentinel shows as an empty field.
        assertEquals("", ((EditText) asha.getChildAt(1)).getText().toString());
        ((EditText) asha.getChildAt(0)).setText("18");
        ((EditText) asha.getChildAt(1)).setText("12");
        ((EditText) ben.getChildAt(0)).setText("");

        // The second tap saves. The first queued reply answers addOfflineTestMarks, and the one
        // tapAndLoad queues answers the reload that follows it.
        replyResult("[]");
        tapAndLoad(screen, R.id.iv_edit, "[" + student("1", "Asha", "Rao", "30", subjects("18", "12")) + "]");
        // The two earlier loads, at opening and on the first tap, are drained before the save's
        // form.
        nextForm("/getStudentsOfOfflineTest");
        nextForm("/getStudentsOfOfflineTest");
        Map<String, String> form = nextForm("/addOfflineTestMarks");
        assertEquals("2.0", form.get("offline_test_id"));
        JSONArray students = new JSONArray(form.get("students"));
        // 18 + 12 = 30, totalled from the typed subject marks.
        assertEquals("30", students.getJSONObject(0).getString("marks"));
        JSONArray ashaSubjects = new JSONArray(students.getJSONObject(0).getString("subject_marks"));
        assertEquals("18", ashaSubjects.getJSONObject(0).getString("marks"));
        assertEquals("12", ashaSubjects.getJSONObject(1).getString("marks"));
        // The other student's Physics was cleared and Chemistry never filled, so no subject counts
        // and the total is the sentinel.
        assertEquals("not filled", students.getJSONObject(1).getString("marks"));
        // After saving, the screen is back on the read-only adapter.
        assertTrue(((RecyclerView) screen.findViewById(R.id.rv_student)).getAdapter() instanceof AdapterOfflineTestsStudentsShow);
        // The row shows the reloaded list, which holds only the one student.
        assertEquals("30/60", text(row(screen, 0), R.id.tv_marks));
        assertEquals("Physics: 18\nChemistry: 12", text(row(screen, 0), R.id.tv_subject_marks));
    }

    @Test
    public void sendsResultsOfSelectedStudents() throws Exception {
        ActivityOfflineAssignmentStudents screen = open(PLAIN_TEST, PLAIN_STUDENTS, "Normal");
        // Tapping the parent-report entry reloads the students and switches to selection mode.
        tapAndLoad(screen, R.id.ll_sms_result_to_parents, PLAIN_STUDENTS);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_selection_toolbar).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_notify_parent).getVisibility());
        ImageView selectAll = screen.findViewById(R.id.iv_selection_select_all);
        // Select-all picks all three and swaps the icon to its "off" drawable; a second tap clears
        // the selection.
        selectAll.performClick();
        assertEquals("3 selected", text(screen, R.id.tv_total_selected_count));
        assertEquals(R.drawable.select_off, shadowOf(selectAll.getDrawable()).getCreatedFromResId());
        selectAll.performClick();
        assertEquals("0 selected", text(screen, R.id.tv_total_selected_count));
        selectAll.performClick();
        // After everyone is selected again, tapping the second row deselects it, leaving two and
        // restoring the select-all icon.
        row(screen, 1).performClick();
        assertEquals("2 selected", text(screen, R.id.tv_total_selected_count));
        assertEquals(R.drawable.ic_select_all_black_24dp, shadowOf(selectAll.getDrawable()).getCreatedFromResId());

        reply("{\"success\":1}");
        // Send posts only the selected students.
        screen.findViewById(R.id.button_send).performClick();
        settle(screen);
        nextForm("/getStudentsOfOfflineTest");
        nextForm("/getStudentsOfOfflineTest");
        Map<String, String> form = nextForm("/sendReportsToParent");
        assertEquals("Your Coaching", form.get("app_name"));
        assertEquals("Unit Test", form.get("test_name"));
        JSONArray selected = new JSONArray(form.get("students"));
        // The selected students keep list order: the first and third.
        assertEquals(2, selected.length());
        assertEquals("Asha", selected.getJSONObject(0).getString("first_name"));
        assertEquals("Cara", selected.getJSONObject(1).getString("first_name"));
        assertEquals("Report sent successfully.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sendsNothingWithoutSelectionOrOnErrorAndCancelReturnsToList() throws Exception {
        ActivityOfflineAssignmentStudents screen = open(PLAIN_TEST, PLAIN_STUDENTS, "Normal");
        tapAndLoad(screen, R.id.ll_sms_result_to_parents, PLAIN_STUDENTS);
        // With nothing selected, send only warns; the request count stays at the two loads.
        screen.findViewById(R.id.button_send).performClick();
        assertEquals("Please select at least one student", ShadowToast.getTextOfLatestToast());
        assertEquals(2, server.getRequestCount());
        screen.findViewById(R.id.iv_selection_select_all).performClick();
        // A 500 on the report request shows its own error text.
        server.enqueue(new MockResponse().setResponseCode(500));
        screen.findViewById(R.id.button_send).performClick();
        settle(screen);
        assertEquals("There was some error in sending report.", ShadowToast.getTextOfLatestToast());

        // Cancel reloads the students and leaves selection mode.
        tapAndLoad(screen, R.id.iv_selection_cancel, PLAIN_STUDENTS);
        assertEquals(View.GONE, screen.findViewById(R.id.ll_selection_toolbar).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.ll_notify_parent).getVisibility());
        assertTrue(((RecyclerView) screen.findViewById(R.id.rv_student)).getAdapter() instanceof AdapterOfflineTestsStudentsShow);
    }

    @Test
    public void failedCallsShowAnErrorAndKeepEditedMarks() throws Exception {
        ActivityOfflineAssignmentStudents screen = open(PLAIN_TEST, PLAIN_STUDENTS, "Normal");
        server.enqueue(new MockResponse().setResponseCode(500));
        // The first edit tap fails with a 500, so only the toast shows.
        screen.findViewById(R.id.iv_edit).performClick();
        settle(screen);
        assertEquals("Something went wrong...Please try later!", ShadowToast.getTextOfLatestToast());
        // The edit rows never came, so the second tap loads the list again instead of submitting.
        replyCutOff();
        screen.findViewById(R.id.iv_edit).performClick();
        settle(screen);

        tapAndLoad(screen, R.id.iv_edit, PLAIN_STUDENTS);
        EditText asha = (EditText) ((LinearLayout) row(screen, 0).findViewById(R.id.ll_marks)).getChildAt(0);
        asha.setText("50");
        // Saving through a dropped connection fails, yet the list stays visible and the typed 50
        // stays in its field.
        replyCutOff();
        screen.findViewById(R.id.iv_edit).performClick();
        settle(screen);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rv_student).getVisibility());
        assertEquals("50", asha.getText().toString());
        replyResult("[]");
        tapAndLoad(screen, R.id.iv_edit, PLAIN_STUDENTS);
        // Skips the open, the failed load, the cut-off load, the successful load and the first
        // save attempt, reaching the retried save.
        for (int i = 0; i < 5; i++) server.takeRequest();
        // The retried save still carries 50, kept in the student's map through the failure.
        assertEquals("50", new JSONArray(nextForm("/addOfflineTestMarks").get("students")).getJSONObject(0).getString("marks"));
    }

    @Test
    public void deletesTestAndReturnsToList() throws Exception {
        ActivityOfflineAssignmentStudents screen = open(PLAIN_TEST, PLAIN_STUDENTS, "Normal");
        nextForm("/getStudentsOfOfflineTest");
        // A success of 0 counts as failure: error toast, and the screen stays open.
        reply("{\"success\":0}");
        menu(screen, R.id.delete_offline_test);
        confirm();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Something went wrong...Please try later!", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        reply("{\"success\":1}");
        menu(screen, R.id.delete_offline_test);
        confirm();
        waitFor(screen::isFinishing);
        // The first call drains the failed delete; the second is the one that succeeded.
        nextForm("/deleteOfflineTest");
        assertEquals("1.0", nextForm("/deleteOfflineTest").get("offline_test_id"));
        assertEquals("Test deleted successfully", ShadowToast.getTextOfLatestToast());
        Intent list = shadowOf(screen).getNextStartedActivity();
        assertEquals(ActivityOfflineAssignment.class.getName(), list.getComponent().getClassName());
        // Exactly CLEAR_TOP, with no other flags.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, list.getFlags());
    }

    @Test
    public void renamesTestInEditForm() throws Exception {
        ActivityOfflineAssignmentStudents screen = open(PLAIN_TEST, PLAIN_STUDENTS, "Normal");
        nextForm("/getStudentsOfOfflineTest");
        menu(screen, R.id.rename_offline_test);
        Intent edit = shadowOf(screen).getNextStartedActivity();
        // The rename entry opens the edit form marked "edit".
        assertEquals("edit", edit.getStringExtra("fromWhere"));
        // The form is built from the very intent the screen started, so its extras are what the
        // form reads.
        ActivityAddOfflineAssignment form = Robolectric.buildActivity(ActivityAddOfflineAssignment.class, edit).setup().get();
        assertEquals("Unit Test", ((EditText) form.findViewById(R.id.et_test_name)).getText().toString());
        // The description arrives as plain text, without its HTML tags.
        assertEquals("Chapters 1-3", ((EditText) form.findViewById(R.id.et_test_description)).getText().toString());

        ((EditText) form.findViewById(R.id.et_test_name)).setText("Unit Test 2");
        reply("{\"success\":1}");
        form.findViewById(R.id.button_save).performClick();
        waitFor(form::isFinishing);
        Map<String, String> sent = nextForm("/updateOfflineTest");
        assertEquals("1.0", sent.get("offline_test_id"));
        assertEquals("Unit Test 2", sent.get("test_name"));
        // The unchanged details are resent as they were.
        assertEquals("Chapters 1-3", sent.get("test_details"));
        assertEquals(ActivityOfflineAssignment.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backLeavesEditModeThenClosesToList() throws Exception {
        // Opened with fromWhere "Addition"; back still leaves edit mode before closing.
        ActivityOfflineAssignmentStudents screen = open(PLAIN_TEST, PLAIN_STUDENTS, "Addition");
        tapAndLoad(screen, R.id.iv_edit, PLAIN_STUDENTS);
        ((EditText) ((LinearLayout) row(screen, 0).findViewById(R.id.ll_marks)).getChildAt(0)).setText("50");
        replyResult(PLAIN_STUDENTS);
        // Back in edit mode reloads the students, answered by the queued copy, without saving.
        screen.onBackPressed();
        settle(screen);
        assertFalse(screen.isFinishing());
        assertEquals("45/60", text(row(screen, 0), R.id.tv_marks));
        // Three requests (open, edit load and reload) and no addOfflineTestMarks, so the typed 50
        // never reaches the row.
        assertEquals(3, server.getRequestCount());

        screen.onBackPressed();
        // A second back finishes the screen and starts the list.
        assertTrue(screen.isFinishing());
        assertEquals(ActivityOfflineAssignment.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
