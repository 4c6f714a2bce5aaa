/*
 * The launcher: the main screen with three tabs, Home (HomeFragment, first), List (ListFragment)
 * and Set (SetFragment). Checking a tab replaces the fragment in fragment_container.
 */
package net.taldano.altitude;

import android.os.Bundle;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        RadioGroup tabGroup = findViewById(R.id.tab_group);
        // Each change of the checked tab builds a new fragment; nothing is cached, so going back
        // to a tab recreates it.
        tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                showTab(checkedId);
            }
        });
        // This runs only on a fresh start. After recreation the fragment manager restores the
        // fragment that was shown, and adding Home here would replace it.
        if (savedInstanceState == null) {
            showTab(R.id.tab_home);
        }
    }

    /**
     * Any id other than tab_list or tab_set, tab_home included, shows HomeFragment.
     */
    private void showTab(int tabId) {
        Fragment fragment;
        if (tabId == R.id.tab_list) {
            fragment = new ListFragment();
        } else if (tabId == R.id.tab_set) {
            fragment = new SetFragment();
        } else {
            fragment = new HomeFragment();
        }
        // replace removes whatever fragment is in the container. No back-stack entry is added, so
        // back leaves the activity instead of returning to the previous tab.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .commit();
    }
}
