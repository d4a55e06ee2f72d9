/*
 * Gson target for replies read only for their integer success flag.
 */
package com.gardanex.ingenium.yourcoaching.Activity.Model;

public class SignUpAfterOtpResponse {
    private int success;

    public int getSuccess() {
        return success;
    }
}
