/*
 * Fills the two fields from the intent's test_name and test_description extras. On each save tap
 * it posts updateOfflineTest with the test id from the same intent and the fields' current text. A
 * reply whose success is 1 returns to the test list. Anything else, including a missing body, ends
 * in the same error toast as a network failure and leaves the form open for another try.
 */
package com.gardanex.ingenium.yourcoaching.Activity.Teacher;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import com.gardanex.ingenium.yourcoaching.Activity.Backend.RetroClient;
import com.gardanex.ingenium.yourcoaching.Activity.Introduction.BaseActivity;
import com.gardanex.ingenium.yourcoaching.Activity.Model.SignUpAfterOtpResponse;
import com.gardanex.ingenium.yourcoaching.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The edit form that ActivityOfflineAssignmentStudents.editTest() opens: a test's name and
 * description, saved to the backend.
 */
public class ActivityAddOfflineAssignment extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_offline_assignment);
        // Read once here and captured by the click handler, so every save targets the test this
        // form was opened for.
        String offline_test_id = getIntent().getStringExtra("offline_test_id");
        EditText et_test_name = findViewById(R.id.et_test_name);
        EditText et_test_description = findViewById(R.id.et_test_description);
        et_test_name.setText(getIntent().getStringExtra("test_name"));
        et_test_description.setText(getIntent().getStringExtra("test_description"));
        findViewById(R.id.button_save).setOnClickListener(v -> RetroClient.getApiService(this)
                .updateOfflineTest(offline_test_id, et_test_name.getText().toString(), et_test_description.getText().toString())
                .enqueue(new Callback<SignUpAfterOtpResponse>() {
                    @Override
                    public void onResponse(Call<SignUpAfterOtpResponse> call, Response<SignUpAfterOtpResponse> response) {
                        // Retrofit leaves the body null on non-2xx replies, so an HTTP error and a
                        // success of 0 both take the else branch.
                        if (response.body() != null && response.body().getSuccess() == 1) {
                            Toast.makeText(ActivityAddOfflineAssignment.this, "Test updated successfully", Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent(ActivityAddOfflineAssignment.this, ActivityOfflineAssignment.class);
                            // With CLEAR_TOP, if a list instance already exists in the task, the
                            // activities above it, this form included, are closed instead of a
                            // second list stacking up.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            finish();
                        } else {
                            // onFailure never reads the throwable, so null just routes this case
                            // to the toast.
                            onFailure(call, null);
                        }
                    }

                    @Override
                    public void onFailure(Call<SignUpAfterOtpResponse> call, Throwable t) {
                        Toast.makeText(ActivityAddOfflineAssignment.this, "Something went wrong...Please try later!", Toast.LENGTH_SHORT).show();
                    }
                }));
    }
}
