/*
 * Reuses the read-only binding, then swaps the marks text for number fields inside ll_marks. Each
 * field's watcher writes straight into the map it came from: the student's own map on a plain
 * test, or one subject_marks entry on a subject test. The list this adapter holds is therefore
 * itself the edited data. Before a subject test is sent, getStudentsWithSubjectArray turns those
 * entries into each student's total.
 */
package com.gardanex.ingenium.yourcoaching.Adapter;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Map;

/**
 * A number field per student, or per subject on a subject test, writing into the student maps; an
 * empty field stands as "not filled".
 */
public class AdapterOfflineTestsStudentsEdit extends AdapterOfflineTestsStudentsShow {

    public AdapterOfflineTestsStudentsEdit(Context context, ArrayList<Map> students, String total_marks, String has_subject, ArrayList<Map> subject_array) {
        super(context, students, total_marks, has_subject, subject_array);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        Map student = students.get(position);
        // The typed number takes the place of Show's "marks/total" text, leaving only "/60" for a
        // total of 60.
        holder.tv_marks.setText("/" + total_marks);
        holder.tv_subject_marks.setVisibility(View.GONE);
        holder.ll_marks.setVisibility(View.VISIBLE);
        // Recycled holders still hold the fields of the student last bound; without clearing, a
        // row would show both students' fields.
        holder.ll_marks.removeAllViews();
        if (has_subject.equalsIgnoreCase("true")) {
            for (Map subjectMark : (ArrayList<Map>) student.get("subject_marks")) {
                addMarksField(holder.ll_marks, subjectMark, (String) subjectMark.get("subject_name"));
            }
        } else {
            addMarksField(holder.ll_marks, student, null);
        }
    }

    private void addMarksField(LinearLayout layout, Map marksMap, String hint) {
        EditText editText = new EditText(context);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        editText.setEms(4);
        editText.setHint(hint);
        // The literal comes first, so a null mark falls through to setText(null), an empty field,
        // rather than throwing.
        if (!"not filled".equalsIgnoreCase((String) marksMap.get("marks"))) {
            editText.setText((String) marksMap.get("marks"));
        }
        // Added after the prefill, so setting the stored text does not fire a write-back.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Typing "18" stores "18"; deleting every digit stores the sentinel back, so an
                // emptied field reads as never filled.
                marksMap.put("marks", s.length() == 0 ? "not filled" : s.toString());
            }
        });
        layout.addView(editText);
    }

    public ArrayList<Map> getArray() {
        return students;
    }

    /**
     * Each student's marks become the sum of the filled subject marks, or "not filled" when none is.
     */
    public ArrayList<Map> getStudentsWithSubjectArray() {
        // Overwrites marks in place: subjects "18" and "12" give "30", "10" and "not filled" give
        // "10", and two unfilled subjects give "not filled".
        for (Map student : students) {
            int sum = 0;
            boolean filled = false;
            for (Map subjectMark : (ArrayList<Map>) student.get("subject_marks")) {
                String marks = (String) subjectMark.get("marks");
                if (!"not filled".equalsIgnoreCase(marks)) {
                    sum += Integer.parseInt(marks);
                    filled = true;
                }
            }
            student.put("marks", filled ? String.valueOf(sum) : "not filled");
        }
        return students;
    }
}
