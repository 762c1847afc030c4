/*
 * Shows a three-page introduction in a swipeable pager above a row of dot indicators. It leaves
 * for HomeActivity through the skip text or when the pager reports a swipe-out, and finishes
 * itself in both cases, so back does not return here. The pages are inflated once into a list that
 * the adapter hands to the pager, and a page-change listener repaints the dots so that the
 * selected position gets the selected drawable.
 */
package com.cmcm.multiaccount.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cmcm.multiaccount.HomeActivity;
import com.cmcm.multiaccount.ui.widget.CustomViewPager;
import com.cmcm.multiaccount.utils.DisplayUtils;
import com.cmcm.multiaccount.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import mobi.g86bfd.r04b033e.R;

public class WelcomeActivity extends Activity {
    public static final String TAG = Logger.classTag(WelcomeActivity.class);
    private CustomViewPager pager;
    /**
     * Page views in display order; the adapter serves these same instances, so no page is inflated
     * twice.
     */
    private List<View> pages;
    private LinearLayout pageIndicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);


        findViewById(R.id.txt_skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(WelcomeActivity.this, HomeActivity.class));
                finish();
            }
        });
        pageIndicator = (LinearLayout) findViewById(R.id.page_indicator);

        pages = new ArrayList<>();
        // Each title is pushed down by 17% of screen height, truncated to whole pixels; a screen
        // 1920 px tall gives 326 px.
        int marginTopheight =(int)(DisplayUtils.getScreenHeight(this)*0.17);
        // Inflated with no parent; the pager supplies layout params when instantiateItem adds the
        // view.
        View page = LayoutInflater.from(this).inflate(R.layout.page_welcome_1, null);
        ImageView phoneImage = (ImageView) page.findViewById(R.id.img_phone);

        Configuration res = getResources().getConfiguration();
        Locale locale = res.locale;

        String lang_country = locale.getCountry();

        if (lang_country.equals("CN")) {
        }
        TextView txt = (TextView)page.findViewById(R.id.txt_title);
        txt.setPadding(0, marginTopheight, 0, 0);
        pages.add(page);

        page = LayoutInflater.from(this).inflate(R.layout.page_welcome_2, null);
        TextView txtTitle = (TextView)page.findViewById(R.id.txt_title);
        txtTitle.setPadding(0, marginTopheight, 0, 0);
        pages.add(page);

        page = LayoutInflater.from(this).inflate(R.layout.page_welcome_3, null);
        TextView txtTitle3 = (TextView)page.findViewById(R.id.txt_title);
        txtTitle3.setPadding(0, marginTopheight, 0, 0);
        pages.add(page);


        for (int i = 1; i < pages.size(); i++) {
            View indicator = new View(this);
            indicator.setBackgroundResource(R.drawable.page_unselect_circle);
            // Each dot is 8 dp square with a 12 dp left gap, converted to pixels for this screen's
            // density.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(DisplayUtils.dpToPx(this, 8.0F), DisplayUtils.dpToPx(this, 8.0F));
            lp.setMargins(DisplayUtils.dpToPx(this, 12.0F), 0, 0, 0);
            pageIndicator.addView(indicator, lp);
        }
        pager = (CustomViewPager) findViewById(R.id.page_welcome);
        pager.setAdapter(new WelcomePageAdapter());
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                for (int i = 0; i < pages.size(); i++) {
                    if (i == position) {
                        pageIndicator.getChildAt(i).setBackgroundResource(R.drawable.page_select_circle);
                    } else {
                        pageIndicator.getChildAt(i).setBackgroundResource(R.drawable.page_unselect_circle);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // CustomViewPager calls this on a swipe-out; the activity then leaves the same way the
        // skip text does.
        pager.setOnSwipeOutListener(new CustomViewPager.OnSwipeOutListener() {
            @Override
            public void onSwipeOut() {
                Logger.debug(TAG, "onSwipeOutAtEnd");
                startActivity(new Intent(WelcomeActivity.this, HomeActivity.class));
                finish();
            }
        });
    }

    /**
     * Serves the prebuilt views. The view itself is the page key, so isViewFromObject compares
     * identity, and destroyItem only detaches the view, which stays in the list for reuse when the
     * pager returns to that page.
     */
    public class WelcomePageAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // A null list yields no pages; pages is filled in onCreate before the adapter is
            // attached.
            return pages == null ? 0 : pages.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = pages.get(position);
            container.addView(view);
            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
