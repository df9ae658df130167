/*
 * Shows a static explanation of how the app works, with a tappable text that opens the
 * AboutLibraries licence list styled with a light theme and dark toolbar.
 */
package se.tortenix.smspark;

import android.os.Bundle;
import android.view.View;

import com.mikepenz.aboutlibraries.Libs;
import com.mikepenz.aboutlibraries.LibsBuilder;

public class InfoHowAppWorkActivity extends AppRegRedirectActivity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_info_how_app_work);

        findViewById(R.id.licensesTextView).setOnClickListener(this);
    }

    private void showLicenses() {
        LibsBuilder libsBuilder = new LibsBuilder();
        libsBuilder.withActivityStyle(Libs.ActivityStyle.LIGHT_DARK_TOOLBAR);
        libsBuilder.withActivityTitle(getString(R.string.licenses));
        libsBuilder.withActivityTheme(R.style.AppTheme_NoActionBar_License);
        // The public fields of R.string, taken by reflection, are passed on.
        libsBuilder.withFields(R.string.class.getFields());
        libsBuilder.start(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.licensesTextView) {
            showLicenses();
        }
    }
}
