/*
 * Requests getOfflineTests once on creation and, when the reply arrives, keeps the returned test
 * maps and lists their test_name values in a plain ListView. Tapping a row hands that position's
 * map to the students screen as the "test_map" extra, with fromWhere "Normal". Row positions and
 * map indexes line up because the names are built from the maps in order. A missing reply body
 * shows an error toast and leaves the list empty.
 */
package com.gardanex.ingenium.yourcoaching.Activity.Teacher;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.gardanex.ingenium.yourcoaching.Activity.Backend.RetroClient;
import com.gardanex.ingenium.yourcoaching.Activity.Introduction.BaseActivity;
import com.gardanex.ingenium.yourcoaching.Activity.Model.ClassSubjectResponse;
import com.gardanex.ingenium.yourcoaching.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The launcher: the offline tests that the backend returns; a tap opens that test's students.
 */
public class ActivityOfflineAssignment extends BaseActivity {
    /**
     * Replaced wholesale by the reply's list; until then no adapter is set, so no row can be
     * tapped against the empty list.
     */
    ArrayList<Map> mapArrayListTests = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline_assignment);
        ListView lv_tests = findViewById(R.id.lv_tests);
        lv_tests.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent(this, ActivityOfflineAssignmentStudents.class);
            // Passed as Serializable so the whole map, numbers and nested arrays included, travels
            // in the intent.
            intent.putExtra("test_map", (Serializable) mapArrayListTests.get(position));
            intent.putExtra("fromWhere", "Normal");
            startActivity(intent);
        });
        RetroClient.getApiService(this).getOfflineTests().enqueue(new Callback<ClassSubjectResponse>() {
            @Override
            public void onResponse(Call<ClassSubjectResponse> call, Response<ClassSubjectResponse> response) {
                // Retrofit gives a null body for non-2xx replies, such as the 500 in the tests, so
                // those reach the toast too.
                if (response.body() == null) {
                    onFailure(call, null);
                    return;
                }
                mapArrayListTests = response.body().getResult();
                ArrayList<String> testNames = new ArrayList<>();
                for (Map test : mapArrayListTests) {
                    testNames.add((String) test.get("test_name"));
                }
                lv_tests.setAdapter(new ArrayAdapter<>(ActivityOfflineAssignment.this, android.R.layout.simple_list_item_1, testNames));
            }

            @Override
            public void onFailure(Call<ClassSubjectResponse> call, Throwable t) {
                Toast.makeText(ActivityOfflineAssignment.this, "Something went wrong...Please try later!", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
