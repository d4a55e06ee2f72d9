package com.gardanex.ingenium.yourcoaching.Activity.Introduction;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.gardanex.ingenium.yourcoaching.R;

public class BaseActivity extends AppCompatActivity {

    /**
     * The app's text for a key: the string resource of that name.
     */
    public String getActivity(String key) {
        return getString(getResources().getIdentifier(key, "string", getPackageName()));
    }

    public int getAccentColor() {
        return ContextCompat.getColor(this, R.color.colorAccent);
    }
}
