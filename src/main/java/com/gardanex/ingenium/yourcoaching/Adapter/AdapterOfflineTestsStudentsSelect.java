/*
 * Keeps the picked student maps in its own list, apart from the bound one. A row tap flips
 * membership and the checkbox, and each change pushes the count to the screen through the static
 * ActivityOfflineAssignmentStudents calls. A deselection also calls changeSelectAll, which the
 * tests show resetting the select-all icon.
 */
package com.gardanex.ingenium.yourcoaching.Adapter;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;

import com.gardanex.ingenium.yourcoaching.Activity.Teacher.ActivityOfflineAssignmentStudents;

import java.util.ArrayList;
import java.util.Map;

/**
 * Rows that a tap selects or deselects; the screen's bar shows the count and the select-all state.
 */
public class AdapterOfflineTestsStudentsSelect extends AdapterOfflineTestsStudentsShow {
    ArrayList<Map> arrayListSelected = new ArrayList<>();

    public AdapterOfflineTestsStudentsSelect(Context context, ArrayList<Map> students, String total_marks, String has_subject, ArrayList<Map> subject_array) {
        super(context, students, total_marks, has_subject, subject_array);
        // A new selection starts empty.
        ActivityOfflineAssignmentStudents.changeSelectAll(context);
        ActivityOfflineAssignmentStudents.setSelectedCount(0, context);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        Map student = students.get(position);
        holder.cb_select.setVisibility(View.VISIBLE);
        // Set on every bind, so a recycled checkbox shows this student's state rather than the
        // last one's.
        holder.cb_select.setChecked(arrayListSelected.contains(student));
        holder.itemView.setOnClickListener(v -> {
            // remove returns whether the map was present, so one call both tests membership and
            // drops it when found.
            boolean selected = !arrayListSelected.remove(student);
            if (selected) {
                arrayListSelected.add(student);
            } else {
                ActivityOfflineAssignmentStudents.changeSelectAll(context);
            }
            holder.cb_select.setChecked(selected);
            ActivityOfflineAssignmentStudents.setSelectedCount(arrayListSelected.size(), context);
        });
    }

    public ArrayList<Map> getArrayListSelected() {
        return arrayListSelected;
    }

    public void selectAll() {
        // A copy, so later deselections shrink only the selection, never the list of rows.
        arrayListSelected = new ArrayList<>(students);
        notifyDataSetChanged();
        ActivityOfflineAssignmentStudents.setSelectedCount(arrayListSelected.size(), context);
    }

    public void cancelSelection() {
        arrayListSelected.clear();
        notifyDataSetChanged();
        ActivityOfflineAssignmentStudents.setSelectedCount(0, context);
    }
}
