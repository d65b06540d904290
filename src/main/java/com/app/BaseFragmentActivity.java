package com.app;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

/**
 * An activity that shows a single fragment filling its content area. Subclasses name the fragment
 * through getFragment.
 */
public abstract class BaseFragmentActivity<T extends Fragment> extends AppCompatActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // This must run first, because on a recreation it restores the saved fragment and the
        // state this check reads.
        super.onCreate(savedInstanceState);
        // After a recreation the fragment manager restores the fragment itself, so a new one is added
        // only on the first create.
        if (savedInstanceState == null) {
            // The fragment goes into android.R.id.content, so subclasses need no layout or
            // setContentView of their own.
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, getFragment())
                    .commit();
        }
    }

    /**
     * Returns a new instance of the fragment to show. It is called once, on the first create.
     */
    public abstract T getFragment();
}
