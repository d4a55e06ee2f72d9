/*
 * Gson target for replies holding an integer success flag and a list of raw JSON objects as maps.
 */
package com.gardanex.ingenium.yourcoaching.Activity.Model;

import java.util.ArrayList;
import java.util.Map;

public class ClassSubjectResponse {
    private int success;
    private ArrayList<Map> result;

    public int getSuccess() {
        return success;
    }

    public ArrayList<Map> getResult() {
        return result;
    }
}
