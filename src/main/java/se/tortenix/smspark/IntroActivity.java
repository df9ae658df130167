package se.tortenix.smspark;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.viewpagerindicator.a_2;

import se.tortenix.smspark.fragment.IntroPageFragment;
import se.tortenix.smspark.util.Preferences;

/**
 * Intro pager. openAppRegistration marks the intro as seen, so MainActivity routes later starts to
 * AppRegActivity.
 */
public class IntroActivity extends AppRegRedirectActivity {

    private ViewPager pager;
    private IntroPagerAdapter pagerAdapter;

    private class IntroPagerAdapter extends androidx.fragment.app.n {

        public IntroPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment n(int i) {
            // The page index is passed to IntroPageFragment unchanged.
            return IntroPageFragment.Companion.newInstance(i);
        }

        @Override
        public int c() {
            return 4;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        pager = (ViewPager) findViewById(R.id.pager);
        pagerAdapter = new IntroPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);

        a_2 indicator;
        indicator = (a_2) findViewById(R.id.viewPagerIndicator);
        indicator.setViewPager(pager);

        final View nextButton = findViewById(R.id.next_btn);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Advances one page with animation from the current position.
                pager.O(pager.getCurrentItem() + 1, true);
            }
        });

        pager.b(new ViewPager.j() {

            @Override
            public void b(int state) {

            }

            @Override
            public void a(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void c(int position) {
                // The next button hides only at position 3 and reappears when swiping back.
                if (position == 3) {
                    nextButton.setVisibility(View.GONE);
                } else {
                    nextButton.setVisibility(View.VISIBLE);
                }
            }
        });


    }

    public void openAppRegistration() {
        // Stored before leaving so a later start skips the intro.
        Preferences.SharedAppPreferences.Companion.getInstance().setIntroFlowFinished(true);
        Intent intent = new Intent(this, AppRegActivity.class);
        startActivity(intent);
        // Finished so Back from registration does not return to the intro.
        finish();
    }
}
