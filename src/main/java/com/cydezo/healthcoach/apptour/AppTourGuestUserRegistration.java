/*
 * Shows a two-page swipeable pager of title and description texts with a circle indicator, then
 * sends the user on to registration. The "later" button first advances from page 0 to page 1, and
 * on page 1 opens PersonalInfoScreen. The "now" button clears the guest flag and opens
 * EmailInfoScreenNew. Both routes finish this screen through the overridden finish(), which sets
 * the new-task flag. The back key is ignored.
 */
package com.cydezo.healthcoach.apptour;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.obbetia.connect.healthcoach.R;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.cydezo.healthcoach.registration.EmailInfoScreenNew;
import com.cydezo.healthcoach.registration.PersonalInfoScreen;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

public class AppTourGuestUserRegistration extends FragmentActivity implements View.OnClickListener {

	private Button btnRegisterLater = null;
	private Button btnRegisterNow = null;
    private ViewPager pagerAppTourRegistration = null;

	private PagerAdapter adapter = null;

    private CirclePageIndicator myPagerIndicator = null;

	/**
	 * Index-aligned with descriptions: page n shows titles[n] above descriptions[n].
	 */
	private ArrayList<String> titles = null;
	private ArrayList<String> descriptions = null;

	/**
	 * Updated by the page-change listener, but onClick reads the pager's own position instead of
	 * trusting this value.
	 */
	private int currentPage = 0;

	private LinearLayout mainContent = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before any findViewById call below, or those lookups return null.
		setContentView(R.layout.activity_apptour_guestuser_registration);

        displayToolbar();

		pagerAppTourRegistration = (ViewPager) findViewById(R.id.viewPagerRegisterText);
		// The page count comes from titles, so descriptions needs at least as many entries, here
		// two each.
		titles = new ArrayList<String>();
		titles.add(getString(R.string.app_tour_explore));
		titles.add(getString(R.string.app_tour_one_account));
		
		descriptions = new ArrayList<String>();
		descriptions.add(getString(R.string.app_tour_free_registraion));
		descriptions.add(getString(R.string.app_tour_get_started));
		
			
		btnRegisterLater = (Button)findViewById(R.id.btnRegisterLater);
		btnRegisterNow = (Button)findViewById(R.id.btnRegisterNow);

		btnRegisterLater.setOnClickListener(AppTourGuestUserRegistration.this);
		btnRegisterNow.setOnClickListener(AppTourGuestUserRegistration.this);
		
		// The field starts null on every new instance, so the adapter is created on each onCreate.
		if(adapter == null)
		{
			adapter = new MyPagerAdapter(getApplicationContext(), titles, descriptions);
			pagerAppTourRegistration.setAdapter(adapter);
			// With one offscreen page and only two pages, both page views stay alive while either
			// is shown.
			pagerAppTourRegistration.setOffscreenPageLimit(1);
		}

        if(myPagerIndicator == null) {
            myPagerIndicator = (CirclePageIndicator) findViewById(R.id.pageIndicator);
        }
        // Bound after the adapter is set, so the indicator has the pager's page count to draw.
        myPagerIndicator.setViewPager(pagerAppTourRegistration);
        mainContent = (LinearLayout) findViewById(R.id.layoutOverviewContainer);
        // Runs once after the first layout pass. It removes itself first so it is not re-run on
        // later layouts, then registers the page listener on the indicator, which relays the
        // pager's page changes.
        mainContent.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        mainContent.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        myPagerIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
                        {
                            @Override
                            public void onPageScrollStateChanged(int state) {
                            }
                            @Override
                            public void onPageScrolled(int position, float positionOffset,
                                                       int positionOffsetPixels) {
                            }

                            @Override
                            public void onPageSelected(int position) {
                                // Keeps currentPage in step with swipes as well as button-driven
                                // page changes.
                                currentPage = position;
                            }
                        });
                    }
                });
	}

    private void displayToolbar() {
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setVisibility(View.VISIBLE);
        mToolbar.setTitle("");
        ImageView toolbarInfo = (ImageView) mToolbar.findViewById(R.id.ivInfo);
        TextView saveSettings = (TextView) mToolbar.findViewById(R.id.tvSave);
        toolbarInfo.setVisibility(View.GONE);
        saveSettings.setVisibility(View.GONE);
    }

	/**
	 * Builds one page view per position from the shared title and description lists.
	 */
	public class MyPagerAdapter extends PagerAdapter {

		Context context;
		LayoutInflater inflater;

		ArrayList<String> titles;
		ArrayList<String> descriptions;

		public MyPagerAdapter(Context context, ArrayList<String> titles, ArrayList<String> descriptions) {
			this.context = context;
			this.titles = titles;
			this.descriptions = descriptions;
		}

		@Override
		public boolean isViewFromObject(View v, Object o) {
			// Each page is keyed by its inflated root view, which this cast expects to be a
			// LinearLayout.
			return v == ((LinearLayout) o);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			// Inflated with attachToRoot false, then added to the container explicitly below,
			// which ViewPager requires.
			View pageView = inflater.inflate(R.layout.activity_message_register_or_later_fragment, container, false);
			
			TextView inputTitle = (TextView) pageView
					.findViewById(R.id.tvExplore);
			
			TextView inputDescriptions = (TextView) pageView
					.findViewById(R.id.tvFreeRegistration);
			
			// Position indexes both lists. Positions 0 and 1 are the only ones, given a count of
			// two.
			inputTitle.setText(titles.get(position));
			inputDescriptions.setText(descriptions.get(position));
			
			((ViewPager) container).addView(pageView);
			return pageView;
		}

		/**
		 * Removes exactly the view instantiateItem added for this position.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position,
				Object object) {
			((ViewPager) container).removeView((LinearLayout) object);
		}

		@Override
		public int getCount() {
			return titles.size();
		}
	}

	@Override
	public void onClick(View v) {
		
		// Dispatches on the clicked view's id. Only the two registered buttons reach this method.
		switch (v.getId()) {
		case R.id.btnRegisterLater:
		{
			// Reads the live pager position. Example: on page 0 the first branch scrolls,
			// animated, to page 1; a second tap on page 1 leaves for PersonalInfoScreen.
			currentPage = pagerAppTourRegistration.getCurrentItem();
			if(currentPage == 0)
			{
				pagerAppTourRegistration.setCurrentItem(1, true);
			}
			else if(currentPage == 1)
			{
				Intent IntentApptourIntroductionScreen = new Intent(getApplicationContext(),PersonalInfoScreen.class);
				// Tells PersonalInfoScreen it was reached with the source tag "WelcomeScreenNew".
				IntentApptourIntroductionScreen.putExtra("From","WelcomeScreenNew");
				startActivity(IntentApptourIntroductionScreen);
				finish();
			}
		}
		break;
		
		case R.id.btnRegisterNow:
		{
			// The guest flag is cleared before the email screen starts, so that screen sees a
			// non-guest state. Its "From" extra carries this class's full name.
			Constants.IS_GUEST = false;
			Intent intentGuestCreation = new Intent(getApplicationContext(),EmailInfoScreenNew.class);
			intentGuestCreation.putExtra("From", AppTourGuestUserRegistration.class.getName());
			startActivity(intentGuestCreation);
			finish();
		}
		break;
		default:
			break;
		}
	}

	/**
	 * Every exit through the buttons calls this, so IS_NEW_TASK is always true after this screen
	 * is finished.
	 */
	@Override
	public void finish() {
		super.finish();
		Constants.IS_NEW_TASK = true;

	}

	
	/**
	 * Empty on purpose to block back navigation; the buttons are the only way out.
	 */
	@Override
	public void onBackPressed() {
	}
}
