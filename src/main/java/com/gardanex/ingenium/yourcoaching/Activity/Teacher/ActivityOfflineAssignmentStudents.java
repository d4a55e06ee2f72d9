/*
 * Shows the students of one offline test with their marks, and lets a teacher switch the list
 * between a read-only view, an edit view and a selection view. Each view is a fresh server load
 * shown through its own adapter, and each load replaces mapArrayListStudents. That list is then
 * read by submitMarks, notifyParents and the PDF export. The mode lives in updateVisible and in
 * which toolbar is visible, and onBackPressed and onClick use both to switch views. onCreate must
 * call init before the first load, because init copies the test fields that every server call and
 * the PDF use.
 */
package com.gardanex.ingenium.yourcoaching.Activity.Teacher;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.gson.Gson;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Chunk;
import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfPageEventHelper;
import com.itextpdf.text.pdf.PdfWriter;
import com.gardanex.ingenium.yourcoaching.Activity.Backend.ApiService;
import com.gardanex.ingenium.yourcoaching.Activity.Backend.RetroClient;
import com.gardanex.ingenium.yourcoaching.Activity.Introduction.BaseActivity;
import com.gardanex.ingenium.yourcoaching.Activity.Model.ClassSubjectResponse;
import com.gardanex.ingenium.yourcoaching.Activity.Model.SignUpAfterOtpResponse;
import com.gardanex.ingenium.yourcoaching.Adapter.AdapterOfflineTestsStudentsEdit;
import com.gardanex.ingenium.yourcoaching.Adapter.AdapterOfflineTestsStudentsSelect;
import com.gardanex.ingenium.yourcoaching.Adapter.AdapterOfflineTestsStudentsShow;
import com.gardanex.ingenium.yourcoaching.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * One onClick, switched on the view id, handles the menu, send, select-all, cancel, SMS entry and
 * edit toggle.
 */
public class ActivityOfflineAssignmentStudents extends BaseActivity implements View.OnClickListener {
    /**
     * Set in the constructor to the most recently created instance, so each new instance replaces
     * the previous reference.
     */
    public static Activity fa;
    RetroClient retroClient = new RetroClient();
    /**
     * Rows from the last completed load, whichever adapter showed them. createPdf and submitMarks
     * read it, and each map carries at least first_name, last_name, marks and, for tests with
     * subjects, subject_marks.
     */
    ArrayList<Map> mapArrayListStudents = new ArrayList<>();
    ImageView iv_edit, iv_menu;
    ProgressBar progress_bar_fields;
    RecyclerView rv_student;
    TextView tv_no_user, tv_name, tv_maximum_marks, tv_date, tv_description;
    LinearLayout ll_sms_result_to_parents, ll_notify_parent, ll_description;
    Button button_send;
    AdapterOfflineTestsStudentsEdit adapterOfflineTestsStudentsEdit;
    AdapterOfflineTestsStudentsSelect adapterOfflineTestsStudentsSelect;
    AdapterOfflineTestsStudentsShow adapterOfflineTestsStudentsShow;
    /**
     * True while edit mode is on. iv_edit toggles it, onBackPressed clears it, and the onFailure
     * of submitMarks sets it back.
     */
    Boolean updateVisible = false;
    Map test_map;
    ArrayList<Map> subject_array;
    String total_marks, client_user_id, client_client_id, has_subject, fromWhere, isAdmin, test_name;
    /**
     * Read as a Double from the intent map, so String.valueOf gives text such as "12.0" for the
     * API calls and for editTest.
     */
    Double offline_test_id;
    /**
     * These views are static so the static helpers below can change the toolbar without an
     * instance. Each init reassigns them, so they point at the views of the latest created screen.
     */
    static LinearLayout ll_normal_toolbar, ll_selection_toolbar;
    static AppBarLayout appBarLayout;
    static TextView tv_total_selected_count, tv_name_collapsed;
    static ImageView iv_selection_cancel, iv_selection_select_all;
    /**
     * Tracks the select-all state. onClick flips it and changeSelectAll clears it, and both keep
     * the icon in step.
     */
    static boolean allSelected;
    String test_date;

    public ActivityOfflineAssignmentStudents() {
        fa = this;
    }

    /**
     * Clears the select-all state and restores its icon. It needs init to have run, since the
     * static image view is only bound there.
     */
    public static void changeSelectAll(Context context) {
        allSelected = false;
        iv_selection_select_all.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_select_all_black_24dp));
    }

    /**
     * context must be a BaseActivity, because the suffix comes from its getActivity text lookup.
     * For example, a count of 3 gives 3 followed by that text.
     */
    public static void setSelectedCount(int count, Context context) {
        tv_total_selected_count.setText(count + ((BaseActivity) context).getActivity("selected"));
    }

    /**
     * true expands the app bar and false collapses it. Edit and selection modes collapse it so the
     * list has more room.
     */
    public static void collapseToolBar(Boolean expand) {
        appBarLayout.setExpanded(expand);
    }

    /**
     * Exactly one of the two toolbars is visible at a time, and onBackPressed reads the selection
     * toolbar's visibility to decide whether back leaves a mode.
     */
    public static void setToolbar(Boolean selectionMode) {
        if (selectionMode) {
            ll_selection_toolbar.setVisibility(View.VISIBLE);
            ll_normal_toolbar.setVisibility(View.GONE);
        } else {
            ll_selection_toolbar.setVisibility(View.GONE);
            ll_normal_toolbar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Must run after setContentView and before any load: it binds the views and copies the test
     * fields that every server call and the PDF read.
     */
    public void init() {
        // A missing key falls back to the key name itself, so client_client_id is never null when
        // handleNotFilledMarks compares it.
        SharedPreferences prefs = getSharedPreferences("Mydata", MODE_PRIVATE);
        client_user_id = prefs.getString("client_user_id", "client_user_id");
        client_client_id = prefs.getString("client_client_id", "client_client_id");
        isAdmin = prefs.getString("isAdmin", "isAdmin");
        TextView tv_sms_results_to_parents=findViewById(R.id.tv_sms_results_to_parents);
        tv_sms_results_to_parents.setText(getActivity("sms_results_to_parents"));
        TextView tv_total_marks=findViewById(R.id.tv_total_marks);
        tv_total_marks.setText(getActivity("total_marks"));
        TextView tv_description_title=findViewById(R.id.tv_description_title);
        tv_description_title.setText(getActivity("description"));
        // test_map must be present in the intent. Its values are cast directly below, so
        // offline_test_id must be a Double, subject_array a list of maps, and the others Strings.
        test_map = (Map) getIntent().getSerializableExtra("test_map");
        fromWhere = getIntent().getStringExtra("fromWhere");
        offline_test_id = (Double) test_map.get("offline_test_id");
        test_name = (String) test_map.get("test_name");
        total_marks = (String) test_map.get("total_marks");
        has_subject = (String) test_map.get("has_subject");
        subject_array = (ArrayList<Map>) test_map.get("subject_array");
        test_date = (String) test_map.get("test_date");
        rv_student = findViewById(R.id.rv_student);
        progress_bar_fields = findViewById(R.id.progress_bar_fields);
        tv_no_user = findViewById(R.id.tv_no_user);
        iv_edit = findViewById(R.id.iv_edit);
        iv_edit.setOnClickListener(this);
        iv_menu = findViewById(R.id.iv_menu);
        iv_menu.setOnClickListener(this);
        appBarLayout = findViewById(R.id.htab_appbar);
        ll_normal_toolbar = findViewById(R.id.ll_normal_toolbar);
        ll_selection_toolbar = findViewById(R.id.ll_selection_toolbar);
        tv_total_selected_count = findViewById(R.id.tv_total_selected_count);
        // Starts at zero, and setSelectedCount updates it during selection.
        tv_total_selected_count.setText("0" + getActivity("selected"));
        tv_name_collapsed = findViewById(R.id.tv_name_collapsed);
        tv_name_collapsed.setText(test_name);
        ll_sms_result_to_parents = findViewById(R.id.ll_sms_result_to_parents);
        ll_sms_result_to_parents.setOnClickListener(this);
        ll_notify_parent = findViewById(R.id.ll_notify_parent);
        button_send = findViewById(R.id.button_send);
        button_send.setOnClickListener(this);
        button_send.setText(getActivity("send"));
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // verticalOffset is 0 when the bar is fully expanded and minus the total scroll
                // range when it is fully collapsed. For example, with a range of 300, an offset of
                // -300 gives 0 here, so the name appears only at full collapse.
                if (Math.abs(verticalOffset) - appBarLayout.getTotalScrollRange() == 0) {
                    //  Collapsed
                    tv_name_collapsed.setVisibility(View.VISIBLE);
                } else {
                    //Expanded
                    tv_name_collapsed.setVisibility(View.INVISIBLE);
                }
            }
        });
        tv_name = findViewById(R.id.tv_name);
        tv_maximum_marks = findViewById(R.id.tv_maximum_marks);
        tv_date = findViewById(R.id.tv_date);
        tv_description = findViewById(R.id.tv_description);
        ll_description = findViewById(R.id.ll_description);
        tv_name.setText(test_name);
        tv_maximum_marks.setText(total_marks);
        tv_date.setText(test_date);
        String description=(String) test_map.get("test_details");
        // HTML in test_details is rendered as styled text. A null or empty value hides the whole
        // description block instead.
        if (!TextUtils.isEmpty(description)){
            tv_description.setText(Html.fromHtml(description));
        }
        else{
            ll_description.setVisibility(View.GONE);
        }
        iv_selection_select_all = findViewById(R.id.iv_selection_select_all);
        iv_selection_cancel = findViewById(R.id.iv_selection_cancel);
        iv_selection_cancel.setOnClickListener(this);
        iv_selection_select_all.setOnClickListener(this);
        ImageView iv_back = findViewById(R.id.iv_back);
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

    }

    /**
     * Asks for confirmation first. Download leads to checkForWritePermission, which builds the PDF
     * either at once or after the permission answer arrives.
     */
    public void downloadTest() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView text = new TextView(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        text.setText(getActivity("wish_to_download_pdf"));
        text.setTextSize(18);
        text.setPadding(70, 50, 70, 0);
        text.setLayoutParams(params);
        layout.addView(text);
        alert.setView(layout);
        alert.setNegativeButton(getActivity("cancel"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alert.setPositiveButton(getActivity("download"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                checkForWritePermission();
                dialog.dismiss();
            }
        });
        alert.show();
    }

    /**
     * Request code 123 links the answer to onRequestPermissionsResult, which builds the PDF only
     * when that code is granted.
     */
    public void checkForWritePermission() {
        if (ContextCompat.checkSelfPermission(ActivityOfflineAssignmentStudents.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Permission is not granted
            ActivityCompat.requestPermissions(ActivityOfflineAssignmentStudents.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 123);
        } else {
            // Permission is granted
            createPdf();

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The download asked for this permission with code 123; once granted, it goes on.
        if (requestCode == 123 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            createPdf();
        }
    }

    /**
     * Asks for read and write storage together under request code 1 unless both are already held.
     * Below Lollipop it asks nothing. createPdf goes on writing without waiting for this answer.
     */
    private void requestAppPermissions() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }

        if (hasReadPermissions() && hasWritePermissions()) {
            return;
        }

        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
    }

    private boolean hasReadPermissions() {
        return (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }

    private boolean hasWritePermissions() {
        return (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Writes the results PDF to the public Downloads folder: a blank line, the file name as a
     * title, then one table with a header row and a row for each student in mapArrayListStudents.
     * Any exception is shown as a toast with its text.
     */
    public void createPdf() {
        requestAppPermissions();
        Document doc = new Document();
        FileOutputStream fOut = null;
        try {
            File path = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "");
            if (!path.exists()) path.mkdirs();
            // The name is the test name and the test date joined by an underscore. An existing
            // file with that name is overwritten, because FileOutputStream truncates it.
            String fileName = test_name + "_" + test_date + ".pdf";
            File file = new File(path, fileName);

            fOut = new FileOutputStream(file);
            PdfWriter writer = PdfWriter.getInstance(doc, fOut);


            // Watermark runs at the end of each page and draws the app name behind that page's
            // content.
            writer.setPageEvent(new Watermark());
            doc.open();
            doc.add(new Paragraph("\n"));

            ArrayList<String> subjectNames = getSubjectNames();
            // There are five fixed columns (name, total, percentage, percentile, rank) plus one
            // for each subject. With 3 subjects the table has 8 columns, and every student row
            // must fill all of them.
            PdfPTable table = createTableWithHeaders(5 + subjectNames.size(), subjectNames);

            Chunk chunk = new Chunk(fileName + "\n\n\n", new Font(Font.FontFamily.HELVETICA, 14, Font.BOLD, BaseColor.BLACK));
            doc.add(chunk);

            // Rows are added before doc.add(table), because the table reaches the page only when
            // it is added.
            calculateAndAssignPercentagesAndRanks(table);

            doc.add(table);

            doc.close();

            // Runs only after doc.close, so the file length given to the download list is final.
            notifyDownload(file, fileName);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
        } finally {
            // doc.close closes the stream on success; this also closes it after a failure.
            try {
                if (fOut != null) fOut.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Builds one header for each subject_array entry, in that order, with the name above "(out of
     * N)". For example, Maths with marks 50 gives Maths and then (out of 50) on a second line.
     * sortSubjectMarksArray puts each student's marks in the same order.
     */
    private ArrayList<String> getSubjectNames() {
        ArrayList<String> subjectNames = new ArrayList<>();
        for (Map subjectMap : subject_array) {
            subjectNames.add(subjectMap.get("subject_name") + "\n" + "(out of " + subjectMap.get("marks") + ")");
        }
        return subjectNames;
    }

    /**
     * Header cells run name, total, subjects, percentage, percentile, rank, and addStudentToTable
     * adds its row cells in this same order.
     */
    private PdfPTable createTableWithHeaders(int columns, ArrayList<String> subjectNames) {
        PdfPTable table = new PdfPTable(columns);
        Font font = new Font(Font.FontFamily.HELVETICA, 14, Font.BOLD, BaseColor.BLACK);

        addCellToTable(table, "Student Name", font);
        addCellToTable(table, "Total Marks" + "\n" + "(out of " + total_marks + ")", font);

        for (String subjectName : subjectNames) {
            addCellToTable(table, subjectName, font);
        }

        addCellToTable(table, "Percentage", font);
        addCellToTable(table, "Percentile", font);
        addCellToTable(table, "Rank", font);

        // Marks the first row as a header, so iText repeats it at the top of each page the table
        // spills onto.
        table.setHeaderRows(1);
        return table;
    }

    private void addCellToTable(PdfPTable table, String content, Font font) {
        PdfPCell cell = new PdfPCell(new Phrase(content, font));
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        table.addCell(cell);
    }

    /**
     * Rows are written in sortListOnMarks order, but rank and percentile come from a second
     * ordering by percentage; the index stored in each pair links the two orders. Missing or
     * not-filled marks count as 0 percent.
     */
    private void calculateAndAssignPercentagesAndRanks(PdfPTable table) {
        ArrayList<Map> sortedList = sortListOnMarks(mapArrayListStudents);
        int numStudents = sortedList.size();
        List<Pair<Float, Integer>> percentagesWithIndex = new ArrayList<>(numStudents);
        int[] ranks = new int[numStudents];
        float[] percentiles = new float[numStudents];

        for (int i = 0; i < numStudents; i++) {
            String marksStr = (String) sortedList.get(i).get("marks");
            if (marksStr == null || marksStr.equalsIgnoreCase("not filled")) {
                marksStr = "0";
            }
            float marks = Float.parseFloat(marksStr);
            float totalMarks = Float.parseFloat(total_marks);
            // For example, marks 45 of a total of 60 give 75.0. A total of 0 gives 0 for every
            // student instead of dividing by zero.
            float percentage = (totalMarks != 0) ? (marks / totalMarks) * 100 : 0;
            percentagesWithIndex.add(new Pair<>(percentage, i));
        }

        // Highest percentage comes first. List.sort is stable, so equal percentages keep their
        // sortListOnMarks order and get consecutive ranks rather than a shared one.
        percentagesWithIndex.sort((p1, p2) -> Float.compare(p2.first, p1.first));

        // Rank and percentile follow the position in descending order of percentage
        for (int i = 0; i < numStudents; i++) {
            // Each position takes the midpoint of its share. With 4 students, positions 0 to 3
            // give 87.5, 62.5, 37.5 and 12.5. With 3 students, position 0 gives 83.333.
            float percentile = (100 - (((float) (i + 0.5) / numStudents) * 100));
            // Rounds to two decimals by scaling by 100: 83.333 becomes 8333, and dividing back
            // gives 83.33.
            long roundedToTwoDecimals = Math.round(percentile * 100.0);
            percentile = roundedToTwoDecimals / 100.0f;
            ranks[percentagesWithIndex.get(i).second] = i + 1;
            percentiles[percentagesWithIndex.get(i).second] = percentile;
        }

        // i is the sortedList position, the same index stored in the pairs, so each row receives
        // its own rank and percentile.
        for (int i = 0; i < numStudents; i++) {
            addStudentToTable(table, sortedList.get(i), percentiles[i], ranks[i]);
        }
    }

    /**
     * Adds one row: the name in bold, the total, each subject mark in subject_array order, the
     * percentage of the total, the percentile to two decimals, and the rank.
     */
    private void addStudentToTable(PdfPTable table, Map student, float percentile, int rank) {
        Font font = new Font(Font.FontFamily.HELVETICA, 12, Font.NORMAL, BaseColor.BLACK);
        Font boldFont = new Font(Font.FontFamily.HELVETICA, 12, Font.BOLD, BaseColor.BLACK);

        addCellToTable(table, student.get("first_name") + " " + student.get("last_name"), boldFont);
        String totalMarks = (String) student.get("marks");
        addCellToTable(table, handleNotFilledMarks(totalMarks), font);

        // subject_marks must be a list here. submitMarks restores the lists after its temporary
        // JSON strings, which keeps this cast valid.
        ArrayList<Map> subjectMarksArray = (ArrayList<Map>) student.get("subject_marks");
        subjectMarksArray = sortSubjectMarksArray(subjectMarksArray);

        for (Map subjectMark : subjectMarksArray) {
            String subMarks = (String) subjectMark.get("marks");
            addCellToTable(table, handleNotFilledMarks(subMarks), font);
        }
        // Uses the raw marks, so a not-filled mark prints as 0.00, without a percent sign, through
        // the fallback in calculatePercentage.
        addCellToTable(table, calculatePercentage(totalMarks), font);

        addCellToTable(table, String.format("%.2f", percentile), font);
        addCellToTable(table, String.valueOf(rank), font);
    }

    /**
     * Replaces the "not filled" marker, in any letter case, with a label chosen by
     * client_client_id. Any other value, null included, is returned unchanged.
     */
    private String handleNotFilledMarks(String marks) {
        if (marks != null && marks.equalsIgnoreCase("not filled")) {
            if (client_client_id.equalsIgnoreCase("3.0")) {
                return "Absent";
            } else {
                return "Not Available";
            }
        }
        return marks;
    }

    /**
     * For example, "45" with a total of "60" gives "75.00%". A total of 0, or text that does not
     * parse such as "not filled", gives "0.00".
     */
    private String calculatePercentage(String marksStr) {
        try {
            float marks = Float.parseFloat(marksStr);
            float totalMarks = Float.parseFloat(total_marks);
            return (totalMarks != 0) ? String.format("%.2f%%", (marks / totalMarks) * 100) : "0.00";
        } catch (Exception e) {
            e.printStackTrace();
            return "0.00";
        }
    }

    /**
     * Registers the already written file with DownloadManager as a finished application/pdf
     * download, visible to the media scanner and with a notification, so it appears in the system
     * downloads list.
     */
    private void notifyDownload(File file, String fileName) {
        DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        manager.addCompletedDownload(file.getName(), file.getName(), true, "application/pdf", file.getAbsolutePath(), file.length(), true);
        Toast.makeText(this, fileName + " is downloaded in your downloads directory.", Toast.LENGTH_SHORT).show();
    }

    /**
     * Splits the students by whether marks parse as a whole number. Those that parse sort by marks
     * from high to low, with ties ordered by full name ignoring case. The rest, such as "not
     * filled", null or "7.5", sort by name and go at the end. The input list keeps its own order.
     */
    private ArrayList<Map> sortListOnMarks(ArrayList<Map> list) {
        ArrayList<Map> filledMarksStudents = new ArrayList<>();
        ArrayList<Map> notFilledMarksStudents = new ArrayList<>();
        for (Map student : list) {
            String marks = (String) student.get("marks");
            try {
                Integer.parseInt(marks);
                filledMarksStudents.add(student);
            } catch (NumberFormatException e) {
                notFilledMarksStudents.add(student);
            }
        }
        Collections.sort(filledMarksStudents, new Comparator<Map>() {
            @Override
            public int compare(Map p1, Map p2) {
                // These parses cannot throw, because only values that passed the parse above
                // reached this list.
                int marks1 = Integer.parseInt((String) p1.get("marks"));
                int marks2 = Integer.parseInt((String) p2.get("marks"));
                if (marks1 == marks2) {
                    String name1 = p1.get("first_name") + " " + p1.get("last_name");
                    String name2 = p2.get("first_name") + " " + p2.get("last_name");
                    return name1.compareToIgnoreCase(name2);
                }
                return Integer.compare(marks2, marks1);
            }
        });
        Collections.sort(notFilledMarksStudents, new Comparator<Map>() {
            @Override
            public int compare(Map p1, Map p2) {
                String name1 = p1.get("first_name") + " " + p1.get("last_name");
                String name2 = p2.get("first_name") + " " + p2.get("last_name");
                return name1.compareToIgnoreCase(name2);
            }
        });
        // Appending places every student with a whole-number mark ahead of all the others.
        filledMarksStudents.addAll(notFilledMarksStudents);
        return filledMarksStudents;
    }

    /**
     * Rebuilds one student's marks in subject_array order by matching subject_name, so each mark
     * sits under its header. A mark whose subject is not in subject_array is left out.
     */
    private ArrayList<Map> sortSubjectMarksArray(ArrayList<Map> subjectMarksArray) {
        ArrayList<Map> sortedSubjectMarksArray = new ArrayList<>();

        // Traverse the subject array and add corresponding subject marks to the sorted array
        for (Map subjectMapItem : subject_array) {
            String subjectName = (String) subjectMapItem.get("subject_name");
            for (Map subjectMarkMapItem : subjectMarksArray) {
                String markedForSubject = (String) subjectMarkMapItem.get("subject_name");
                if (subjectName != null && markedForSubject != null && subjectName.equals(markedForSubject)) {
                    sortedSubjectMarksArray.add(subjectMarkMapItem); // Add the corresponding mark to the sorted array
                    break; // Break the inner loop to avoid adding duplicates
                }
            }
        }

        return sortedSubjectMarksArray;
    }

    /**
     * The layout must be set before init looks up views, and init must fill offline_test_id and
     * subject_array before the first load uses them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline_assignment_students);
        init();
        setStudentsToShow();
    }

    /**
     * Back first leaves edit or selection mode and reloads the read-only view. Only from the
     * read-only view does it close the screen.
     */
    @Override
    public void onBackPressed() {
        if (updateVisible || ll_selection_toolbar.getVisibility() == View.VISIBLE) {
            updateVisible = false;
            setToolbar(false);
            collapseToolBar(true);
            ViewCompat.setNestedScrollingEnabled(rv_student, true);
            ll_notify_parent.setVisibility(View.GONE);
            iv_edit.setImageDrawable(getResources().getDrawable(R.drawable.ic_edit_black_24dp));
            iv_edit.setColorFilter(ContextCompat.getColor(this, R.color.black), android.graphics.PorterDuff.Mode.SRC_IN);
            setStudentsToShow();
        } else {
            finish();
            // When the screen was opened with fromWhere "Addition", the test list screen is
            // started on the way out.
            if (fromWhere.equalsIgnoreCase("Addition")) {
                Intent intent = new Intent(this, ActivityOfflineAssignment.class);
                startActivity(intent);
            }
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Sets the slide-from-bottom animation, refreshes the adapter and schedules the animation, so
     * the rows animate on the next layout. The recycler must already have an adapter.
     */
    private void runLayoutAnimation(final RecyclerView recyclerView) {
        final Context context = recyclerView.getContext();
        final LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(context, R.anim.layout_animation_slide_from_bottom);

        recyclerView.setLayoutAnimation(controller);
        recyclerView.getAdapter().notifyDataSetChanged();
        recyclerView.scheduleLayoutAnimation();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_menu:
                PopupMenu popupMenu = new PopupMenu(ActivityOfflineAssignmentStudents.this, iv_menu);
                popupMenu.getMenuInflater().inflate(R.menu.menu_offline_assignment_student, popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        // The menu offers delete (with confirmation), rename through the edit
                        // screen, and PDF download (with confirmation).
                        switch (menuItem.getItemId()) {
                            case R.id.delete_offline_test:
                                deleteTest();
                                return true;
                            case R.id.rename_offline_test:
                                editTest();
                                return true;
                            case R.id.download_offline_test:
                                downloadTest();
                                return true;
                            default:
                                return false;
                        }
                    }
                });
                popupMenu.show();
                break;
            case R.id.button_send:
                notifyParents();
                break;
            // Flips the select-all state and its icon and tells the select adapter to select or
            // clear every row. That adapter exists only after setStudentsToSelect has loaded.
            case R.id.iv_selection_select_all:
                if (allSelected) {
                    allSelected = false;
                    iv_selection_select_all.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.ic_select_all_black_24dp));
                    adapterOfflineTestsStudentsSelect.cancelSelection();
                } else {
                    allSelected = true;
                    iv_selection_select_all.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.select_off));
                    adapterOfflineTestsStudentsSelect.selectAll();
                }
                break;
            // Leaves selection mode the same way back does, but without touching the edit icon or
            // updateVisible.
            case R.id.iv_selection_cancel:
                setToolbar(false);
                collapseToolBar(true);
                ViewCompat.setNestedScrollingEnabled(rv_student, true);
                ll_notify_parent.setVisibility(View.GONE);
                setStudentsToShow();
                break;
            // Enters selection mode: the notify panel with the send button appears, the bar
            // collapses, nested scrolling stops, and the list reloads through the select adapter.
            case R.id.ll_sms_result_to_parents:
                ll_notify_parent.setVisibility(View.VISIBLE);
                collapseToolBar(false);
                setToolbar(true);
                ViewCompat.setNestedScrollingEnabled(rv_student, false);
                setStudentsToSelect();
                break;
            // Toggles edit mode: on, it collapses the bar and loads the edit adapter; off, it
            // submits the marks. updateVisible flips at the end, before any reply, so the
            // onFailure of submitMarks can later set it back to true.
            case R.id.iv_edit:
                if (updateVisible) {
                    iv_edit.setImageDrawable(getResources().getDrawable(R.drawable.ic_edit_black_24dp));
                    iv_edit.setColorFilter(ContextCompat.getColor(this, R.color.black), android.graphics.PorterDuff.Mode.SRC_IN);
                    // Without the edit adapter (its load failed or is still running) there is
                    // nothing to submit, so the read-only list is loaded again.
                    if (adapterOfflineTestsStudentsEdit == null) setStudentsToShow(); else submitMarks();
                    collapseToolBar(true);
                    ViewCompat.setNestedScrollingEnabled(rv_student, true);
                } else {
                    collapseToolBar(false);
                    ViewCompat.setNestedScrollingEnabled(rv_student, false);
                    iv_edit.setImageDrawable(getResources().getDrawable(R.drawable.ic_done_black_24dp));
                    iv_edit.setColorFilter(getAccentColor());
                    setStudentsToEdit();
                }
                updateVisible = !updateVisible;
                break;
        }
    }

    /**
     * Opens the add screen in edit mode with the test id (for example "12.0" from the Double), the
     * name, and the description as shown on screen. That description is the plain text left after
     * Html.fromHtml, not the HTML source.
     */
    private void editTest() {
        Intent intent = new Intent(this, ActivityAddOfflineAssignment.class);
        intent.putExtra("fromWhere", "edit");
        intent.putExtra("offline_test_id", offline_test_id.toString());
        intent.putExtra("test_name", test_name);
        intent.putExtra("test_description", tv_description.getText().toString());
        startActivity(intent);
    }

    /**
     * The test is deleted only after this dialog is confirmed; cancel just closes it.
     */
    private void deleteTest() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView text = new TextView(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        text.setText("Are you sure you want to delete this test?");
        text.setTextSize(18);
        text.setPadding(70, 50, 70, 0);
        text.setLayoutParams(params);
        layout.addView(text);
        alert.setView(layout);
        alert.setNegativeButton(getActivity("cancel"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alert.setPositiveButton(getActivity("delete"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteTestFromServer();
                dialog.dismiss();
            }
        });
        alert.show();
    }

    /**
     * Only a success value of 1 counts. Then the screen closes, and if it was opened with
     * fromWhere "Normal", the test list is started with CLEAR_TOP, which removes the activities
     * above an existing list screen.
     */
    private void deleteTestFromServer() {
        ApiService service = retroClient.getApiService(this);
        Call<SignUpAfterOtpResponse> call = service.deleteOfflineTest(String.valueOf(offline_test_id));
        call.enqueue(new Callback<SignUpAfterOtpResponse>() {
            @Override
            public void onResponse(Call<SignUpAfterOtpResponse> call, Response<SignUpAfterOtpResponse> response) {
                if (response.body() != null) {
                    if (response.body().getSuccess() == 1) {
                        Toast.makeText(ActivityOfflineAssignmentStudents.this, "Test deleted successfully", Toast.LENGTH_SHORT).show();
                        if (fromWhere.equalsIgnoreCase("Normal")) {
                            Intent intent = new Intent(ActivityOfflineAssignmentStudents.this, ActivityOfflineAssignment.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }
                        finish();
                    } else {
                        Toast.makeText(ActivityOfflineAssignmentStudents.this, "Something went wrong...Please try later!", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(ActivityOfflineAssignmentStudents.this, "Something went wrong...Please try later!", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<SignUpAfterOtpResponse> call, Throwable t) {
                Toast.makeText(ActivityOfflineAssignmentStudents.this, "Something went wrong...Please try later!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Reads the edited rows from the edit adapter and sends them as one JSON array with the test
     * id. The list stays hidden behind the progress bar until a reply arrives.
     */
    public void submitMarks() {
        progress_bar_fields.setVisibility(View.VISIBLE);
        rv_student.setVisibility(View.INVISIBLE);
        JSONArray jsonArray;
        // has_subject is compared as text, so "true" in any letter case selects the subject path.
        if (has_subject.equalsIgnoreCase("true")) {
            mapArrayListStudents = adapterOfflineTestsStudentsEdit.getStudentsWithSubjectArray();
            ArrayList<ArrayList<Map>> subjectMarksOfAllStudents = new ArrayList<>();
            for (int i = 0; i < mapArrayListStudents.size(); i++) {
                ArrayList<Map> subjectMarks = (ArrayList<Map>) mapArrayListStudents.get(i).get("subject_marks");
                subjectMarksOfAllStudents.add(subjectMarks);
                // Each student's subject_marks list is swapped for its JSON text before the outer
                // array is built, so the server receives it as a string field inside each student
                // object.
                mapArrayListStudents.get(i).put("subject_marks", new JSONArray(subjectMarks).toString());
            }
            jsonArray = new JSONArray(mapArrayListStudents);
            // The lists go back into the maps after the array is built, because addStudentToTable
            // casts subject_marks to an ArrayList.
            for (int i = 0; i < mapArrayListStudents.size(); i++) {
                mapArrayListStudents.get(i).put("subject_marks", subjectMarksOfAllStudents.get(i));
            }
        } else {
            mapArrayListStudents = adapterOfflineTestsStudentsEdit.getArray();
            jsonArray = new JSONArray(mapArrayListStudents);
        }
        // The show view is reloaded on any response, successful or not. On failure the edit rows,
        // which still hold the marks, come back in edit mode for another try.
        Call<ClassSubjectResponse> call = retroClient.getApiService(this).addOfflineTestMarks(String.valueOf(offline_test_id), jsonArray.toString());
        call.enqueue(new Callback<ClassSubjectResponse>() {
            @Override
            public void onResponse(Call<ClassSubjectResponse> call, Response<ClassSubjectResponse> response) {
                setStudentsToShow();
            }

            @Override
            public void onFailure(Call<ClassSubjectResponse> call, Throwable t) {
                updateVisible = true;
                iv_edit.setImageDrawable(getResources().getDrawable(R.drawable.ic_done_black_24dp));
                iv_edit.setColorFilter(getAccentColor());
                progress_bar_fields.setVisibility(View.GONE);
                rv_student.setVisibility(View.VISIBLE);
                Toast.makeText(ActivityOfflineAssignmentStudents.this, "Something went wrong...Please try later!", Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * Sends the selected students with the app name, test name, total marks and date. An empty
     * selection shows a toast and sends nothing.
     */
    public void notifyParents() {
        ArrayList<Map> mapArrayListNotify = adapterOfflineTestsStudentsSelect.getArrayListSelected();
        if (mapArrayListNotify.size() == 0) {
            Toast.makeText(this, "Please select at least one student", Toast.LENGTH_SHORT).show();
        } else {
            progress_bar_fields.setVisibility(View.VISIBLE);
            JSONArray array = new JSONArray(mapArrayListNotify);
            retroClient.getApiService(this).sendReportsToParent(getResources().getString(R.string.app_name), test_name, array.toString(), total_marks, test_date).enqueue(new Callback<ClassSubjectResponse>() {
                @Override
                public void onResponse(Call<ClassSubjectResponse> call, Response<ClassSubjectResponse> response) {
                    // Only success 1 counts as sent; any other answer is handled as a failure.
                    if (response.body() != null && response.body().getSuccess() == 1) {
                        progress_bar_fields.setVisibility(View.INVISIBLE);
                        Toast.makeText(getApplicationContext(), "Report sent successfully.", Toast.LENGTH_SHORT).show();
                    } else {
                        onFailure(call, null);
                    }
                }

                @Override
                public void onFailure(Call<ClassSubjectResponse> call, Throwable t) {
                    progress_bar_fields.setVisibility(View.INVISIBLE);
                    Toast.makeText(getApplicationContext(), "There was some error in sending report.", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Fetches the test's students, passing subject_array as JSON, and shows them through the
     * select adapter. setStudentsToEdit and setStudentsToShow follow the same steps with their own
     * adapters.
     */
    public void setStudentsToSelect() {
        progress_bar_fields.setVisibility(View.VISIBLE);
        ApiService apiService = retroClient.getApiService(this);
        String subjectArrayString = new Gson().toJson(subject_array);
        apiService.getStudentsOfOfflineTest(String.valueOf(offline_test_id), subjectArrayString).enqueue(new Callback<ClassSubjectResponse>() {
            @Override
            public void onResponse(Call<ClassSubjectResponse> call, Response<ClassSubjectResponse> response) {
                // A null body, as with a non-success HTTP status, is handled like a network
                // failure.
                if (response.body() == null) {
                    onFailure(call, null);
                    return;
                }
                mapArrayListStudents = response.body().getResult();
                Log.d("mapArrayListStudents", mapArrayListStudents.toString());
                // An empty result still installs an adapter with no rows and shows the "No
                // students" message.
                if (mapArrayListStudents.size() == 0) {
                    tv_no_user.setText("No students");
                    tv_no_user.setVisibility(View.VISIBLE);
                }
                progress_bar_fields.setVisibility(View.GONE);
                // Old row views are removed before the new adapter replaces the previous one.
                rv_student.removeAllViews();
                adapterOfflineTestsStudentsSelect = new AdapterOfflineTestsStudentsSelect(ActivityOfflineAssignmentStudents.this, mapArrayListStudents, total_marks, has_subject, subject_array);
                rv_student.setAdapter(adapterOfflineTestsStudentsSelect);
                rv_student.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));
                runLayoutAnimation(rv_student);
                rv_student.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFailure(Call<ClassSubjectResponse> call, Throwable t) {
                progress_bar_fields.setVisibility(View.GONE);
                Toast.makeText(ActivityOfflineAssignmentStudents.this, "Something went wrong...Please try later!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The old edit adapter is dropped first, so rows from an earlier edit session are never
     * submitted while this load runs.
     */
    public void setStudentsToEdit() {
        adapterOfflineTestsStudentsEdit = null;
        progress_bar_fields.setVisibility(View.VISIBLE);
        ApiService apiService = retroClient.getApiService(this);
        String subjectArrayString = new Gson().toJson(subject_array);
        apiService.getStudentsOfOfflineTest(String.valueOf(offline_test_id), subjectArrayString).enqueue(new Callback<ClassSubjectResponse>() {
            @Override
            public void onResponse(Call<ClassSubjectResponse> call, Response<ClassSubjectResponse> response) {
                if (response.body() == null) {
                    onFailure(call, null);
                    return;
                }
                mapArrayListStudents = response.body().getResult();
                Log.d("mapArrayListStudents", mapArrayListStudents.toString());
                if (mapArrayListStudents.size() == 0) {
                    tv_no_user.setText("No students");
                    tv_no_user.setVisibility(View.VISIBLE);
                }
                progress_bar_fields.setVisibility(View.GONE);
                rv_student.removeAllViews();
                adapterOfflineTestsStudentsEdit = new AdapterOfflineTestsStudentsEdit(ActivityOfflineAssignmentStudents.this, mapArrayListStudents, total_marks, has_subject, subject_array);
                rv_student.setAdapter(adapterOfflineTestsStudentsEdit);
                rv_student.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));
                runLayoutAnimation(rv_student);
                rv_student.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFailure(Call<ClassSubjectResponse> call, Throwable t) {
                progress_bar_fields.setVisibility(View.GONE);
                Toast.makeText(ActivityOfflineAssignmentStudents.this, "Something went wrong...Please try later!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Loads the read-only list. It runs at start, after any reply to submitMarks, and whenever
     * edit or selection mode is left.
     */
    public void setStudentsToShow() {
        progress_bar_fields.setVisibility(View.VISIBLE);
        ApiService apiService = retroClient.getApiService(this);
        String subjectArrayString = new Gson().toJson(subject_array);
        apiService.getStudentsOfOfflineTest(String.valueOf(offline_test_id), subjectArrayString).enqueue(new Callback<ClassSubjectResponse>() {
            @Override
            public void onResponse(Call<ClassSubjectResponse> call, Response<ClassSubjectResponse> response) {
                if (response.body() == null) {
                    onFailure(call, null);
                    return;
                }
                mapArrayListStudents = response.body().getResult();
                Log.d("mapArrayListStudents", mapArrayListStudents.toString());
                if (mapArrayListStudents.size() == 0) {
                    tv_no_user.setText("No students");
                    tv_no_user.setVisibility(View.VISIBLE);
                }
                progress_bar_fields.setVisibility(View.GONE);
                rv_student.removeAllViews();
                adapterOfflineTestsStudentsShow = new AdapterOfflineTestsStudentsShow(ActivityOfflineAssignmentStudents.this, mapArrayListStudents, total_marks, has_subject, subject_array);
                rv_student.setAdapter(adapterOfflineTestsStudentsShow);
                rv_student.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));
                runLayoutAnimation(rv_student);
                rv_student.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFailure(Call<ClassSubjectResponse> call, Throwable t) {
                progress_bar_fields.setVisibility(View.GONE);
                Toast.makeText(ActivityOfflineAssignmentStudents.this, "Something went wrong...Please try later!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Draws the app name in large light-grey text, rotated 45 degrees, at fixed page coordinates
     * at the end of each page.
     */
    public class Watermark extends PdfPageEventHelper {

        BaseColor customLighterGray = new BaseColor(214, 212, 212);
        protected Phrase watermark = new Phrase(getString(R.string.app_name), new Font(Font.FontFamily.HELVETICA, 60, Font.NORMAL, customLighterGray));

        @Override
        public void onEndPage(PdfWriter writer, Document document) {
            super.onEndPage(writer, document);
            // getDirectContentUnder draws beneath the page content, so the watermark does not
            // cover the table.
            PdfContentByte canvas = writer.getDirectContentUnder();
            ColumnText.showTextAligned(canvas, Element.ALIGN_CENTER, watermark, 298f, 421f, 45);
        }
    }
}
