/*
 * Binds one student map per row: the name, the marks over the test total and, when has_subject is
 * "true", one "subject: marks" line per subject_marks entry. The edit and select adapters extend
 * it. They call this binding first and then adjust the same row layout, which also holds the
 * checkbox and marks container they use. Its fields are package-visible for them.
 */
package com.gardanex.ingenium.yourcoaching.Adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.gardanex.ingenium.yourcoaching.R;

import java.util.ArrayList;
import java.util.Map;

/**
 * Read-only rows: each student's name and marks, and on a subject test each subject's marks.
 */
public class AdapterOfflineTestsStudentsShow extends RecyclerView.Adapter<AdapterOfflineTestsStudentsShow.ViewHolder> {
    Context context;
    ArrayList<Map> students;
    /**
     * Both kept as text. has_subject must be non-null because binding calls equalsIgnoreCase on
     * it; any value other than "true" means a plain test.
     */
    String total_marks, has_subject;

    public AdapterOfflineTestsStudentsShow(Context context, ArrayList<Map> students, String total_marks, String has_subject, ArrayList<Map> subject_array) {
        this.context = context;
        this.students = students;
        this.total_marks = total_marks;
        this.has_subject = has_subject;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.row_offline_test_student, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Map student = students.get(position);
        // String concatenation shows a missing name part as "null" rather than failing.
        holder.tv_name.setText(student.get("first_name") + " " + student.get("last_name"));
        // A mark of "45" with a total of "60" reads "45/60"; an unfilled one reads "not
        // filled/60".
        holder.tv_marks.setText(student.get("marks") + "/" + total_marks);
        if (has_subject.equalsIgnoreCase("true")) {
            ArrayList<String> subjectMarks = new ArrayList<>();
            // On a subject test every student needs a subject_marks list, or the loop throws on
            // null; the lines keep that list's order.
            for (Map subjectMark : (ArrayList<Map>) student.get("subject_marks")) {
                subjectMarks.add(subjectMark.get("subject_name") + ": " + subjectMark.get("marks"));
            }
            holder.tv_subject_marks.setText(TextUtils.join("\n", subjectMarks));
            holder.tv_subject_marks.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return students.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        CheckBox cb_select;
        TextView tv_name, tv_marks, tv_subject_marks;
        LinearLayout ll_marks;

        ViewHolder(View itemView) {
            super(itemView);
            cb_select = itemView.findViewById(R.id.cb_select);
            tv_name = itemView.findViewById(R.id.tv_name);
            tv_marks = itemView.findViewById(R.id.tv_marks);
            tv_subject_marks = itemView.findViewById(R.id.tv_subject_marks);
            ll_marks = itemView.findViewById(R.id.ll_marks);
        }
    }
}
