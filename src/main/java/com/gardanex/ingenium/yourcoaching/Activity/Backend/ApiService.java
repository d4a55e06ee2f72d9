/*
 * Retrofit declarations of the offline-test endpoints, each a POST relative to the base URL that
 * RetroClient sets. All but getOfflineTests send form-encoded fields. The students and
 * subject_array fields carry text that callers must already have serialized, which the tests read
 * back as JSON arrays. Replies that carry a list map to ClassSubjectResponse, while the delete and
 * update calls read only a success flag.
 */
package com.gardanex.ingenium.yourcoaching.Activity.Backend;

import com.gardanex.ingenium.yourcoaching.Activity.Model.ClassSubjectResponse;
import com.gardanex.ingenium.yourcoaching.Activity.Model.SignUpAfterOtpResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface ApiService {

    /**
     * No fields, so no form encoding: the request goes out with an empty body.
     */
    @POST("getOfflineTests")
    Call<ClassSubjectResponse> getOfflineTests();

    @FormUrlEncoded
    @POST("getStudentsOfOfflineTest")
    Call<ClassSubjectResponse> getStudentsOfOfflineTest(@Field("offline_test_id") String offline_test_id, @Field("subject_array") String subject_array);

    @FormUrlEncoded
    @POST("addOfflineTestMarks")
    Call<ClassSubjectResponse> addOfflineTestMarks(@Field("offline_test_id") String offline_test_id, @Field("students") String students);

    @FormUrlEncoded
    @POST("sendReportsToParent")
    Call<ClassSubjectResponse> sendReportsToParent(@Field("app_name") String app_name, @Field("test_name") String test_name, @Field("students") String students, @Field("total_marks") String total_marks, @Field("test_date") String test_date);

    @FormUrlEncoded
    @POST("deleteOfflineTest")
    Call<SignUpAfterOtpResponse> deleteOfflineTest(@Field("offline_test_id") String offline_test_id);

    @FormUrlEncoded
    @POST("updateOfflineTest")
    Call<SignUpAfterOtpResponse> updateOfflineTest(@Field("offline_test_id") String offline_test_id, @Field("test_name") String test_name, @Field("test_details") String test_details);
}
