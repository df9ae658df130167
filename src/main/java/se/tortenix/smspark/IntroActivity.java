/*
 * Runs a four-page intro pager with a dot indicator and a next button that steps forward one page
 * and hides on the last page. openAppRegistration ends the intro: it records the intro as
 * finished, so MainActivity sends later starts straight to AppRegActivity, and replaces this
 * screen with registration.
 */
package se.tortenix.smspark;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.viewpagerindicator.CirclePageIndicator;

import se.tortenix.smspark.fragment.IntroPageFragment;
import se.tortenix.smspark.util.preferences.SharedAppPreferences;

public class IntroActivity extends AppRegRedirectActivity {

    private ViewPager pager;
    private IntroPagerAdapter pagerAdapter;

    /**
     * Every page is an IntroPageFragment built from its index, so page i shows intro content
     * number i.
     */
    private class IntroPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {

        public IntroPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            return IntroPageFragment.Companion.newInstance(i);
        }

        @Override
        public int getCount() {
            // Pages run from index 0 to 3, which is why the page listener treats position 3 as the
            // last page.
            return 4;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        pager = findViewById(R.id.pager);
        pagerAdapter = new IntroPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);

        CirclePageIndicator indicator;
        indicator = findViewById(R.id.viewPagerIndicator);
        indicator.setViewPager(pager);

        final View nextButton = findViewById(R.id.next_btn);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Advances by one with a smooth scroll; on the last page the button is hidden, so
                // it is never tapped there.
                pager.setCurrentItem(pager.getCurrentItem() + 1, true);
            }
        });

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Index 3 is the last of the four pages; the button reappears when swiping back
                // from it.
                if (position == 3) {
                    nextButton.setVisibility(View.GONE);
                } else {
                    nextButton.setVisibility(View.VISIBLE);
                }
            }
        });


    }

    /**
     * finish removes the intro, so back from registration does not return here.
     */
    public void openAppRegistration() {
        SharedAppPreferences.Companion.requireInstance().setIntroFlowFinished(true);
        Intent intent = new Intent(this, AppRegActivity.class);
        startActivity(intent);
        finish();
    }
}
