package com.cydezo;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.obbetia.connect.healthcoach.R;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.Utilities;
import com.obbetia.connect.healthmanager.data.datahelper.CommonDataHelper;
import com.cydezo.healthcoach.login.LogInScreenNew;
import com.cydezo.healthcoach.registration.EmailInfoScreenNew;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;

/**
 * Starts the sign-up (EmailInfoScreenNew) and login (LogInScreenNew) screens, and the two
 * buttons act as tabs that switch between them.
 */
public class WelcomeScreenNew extends FragmentActivity implements View.OnClickListener {

	private FragmentManager fragmentManager = null;
	
	private Button btn_signup = null;
	private Button btn_login = null;
	
	private Intent mIntent = null;
	private CommonDataHelper commonDataHelper = null;
	
	private static final String TAG = "WelcomeScreen";
	/**
	 * Intent Extra parameter value if this is called form Splash Screen.
	 */
	public static final int FROM_SPLASH_SCREEN = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome_screen);
		
		// Assumes the activity theme provides an action bar, because getActionBar() returns null
		// otherwise.
		ActionBar actionBar = getActionBar ();
		actionBar.setBackgroundDrawable (getResources().getDrawable (R.drawable.navigationbar));
		actionBar.setTitle ("");
		actionBar.setDisplayShowHomeEnabled(false);
		
		commonDataHelper = new CommonDataHelper(this);
		
		fragmentManager = getSupportFragmentManager();
		btn_signup = (Button)findViewById(R.id.btn_fragment_signup);
		btn_login = (Button)findViewById(R.id.btn_fragment_login);
		
		btn_signup.setOnClickListener(this);
		btn_login.setOnClickListener(this);
		
		// Sign-up starts selected to match the default fragment that checkForDetails places.
		btn_signup.setSelected(true);
		
		mIntent = getIntent();
		
		// Check for Device Locale
		getDefaultLocale();
		
		checkForDetails();
	}
	
	/**
	 * Chooses the first screen from the intent extras. A "Class" extra wins: EmailInfoScreenNew
	 * gets all intent extras, LogInScreenNew gets none, and any other value falls back
	 * to sign-up. A "SIGNUP_CLOUD" value other than "SIGNUP_CLOUD", or no such extra at all, also
	 * shows sign-up. When it matches, a fragment is placed only if From is FROM_SPLASH_SCREEN and
	 * User is 1 or 2. Otherwise no screen is started.
	 */
	private void checkForDetails()
	{
		if (mIntent != null) {
			if (mIntent.getStringExtra("Class") != null) {
				if (mIntent.getStringExtra("Class").equals(EMAIL_INFO_SCREEN)) {
					Bundle saveInstance = mIntent.getExtras();
					startEmailInfoScreen(saveInstance);
				}else if(mIntent.getStringExtra("Class").equals(LOGIN_SCREEN)) {
					startLogInScreen();
				}else {
					startEmailInfoScreen(null);
				}
			}else
			{
				if (mIntent.getStringExtra("SIGNUP_CLOUD") != null) {
					if (mIntent.getStringExtra("SIGNUP_CLOUD").equals("SIGNUP_CLOUD")) {
						if (mIntent.getIntExtra("From", 0) == FROM_SPLASH_SCREEN) {
							
							// User 1 locks the screen to sign-up and User 2 locks it to login, by
							// making the other button unclickable.
							if (mIntent.getIntExtra("User", 0) != 0) {
								if (mIntent.getIntExtra("User", 0) == 1) {
									
									btn_signup.setSelected(true);
									btn_signup.setTextColor(getResources().getColor(R.color.ilink_white));
									btn_login.setClickable(false);
									
									// A fresh bundle carries only User=1, so other intent extras
									// never reach the sign-up screen on this path.
									Bundle mSaveInstance = new Bundle();
									mSaveInstance.putInt("User", 1);
									
									btn_login.setSelected(false);
									btn_login.setTextColor(getResources().getColor(R.color.overview_module_name));
									startEmailInfoScreen(mSaveInstance);
								}else if (mIntent.getIntExtra("User", 0) == 2) {
									
									btn_login.setSelected(true);
									btn_login.setTextColor(getResources().getColor(R.color.ilink_white));
									btn_signup.setClickable(false);
									
									btn_signup.setSelected(false);
									btn_signup.setTextColor(getResources().getColor(R.color.overview_module_name));
									startLogInScreen();
								}
							}						
						}
					}else
					{
						startEmailInfoScreen(null);
					}
				}else
				{
					startEmailInfoScreen(null);
				}
			}
		}else
		{
			startEmailInfoScreen(null);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_fragment_login:
			// Ignores a tap on the tab already selected, and a tap while the other button is still
			// held down.
			if ((!btn_login.isSelected()) && (!btn_signup.isPressed())) {
				btn_login.setSelected(true);
				btn_login.setTextColor(getResources().getColor(R.color.ilink_white));
				
				btn_signup.setSelected(false);
				btn_signup.setTextColor(getResources().getColor(R.color.overview_module_name));
				
				// Replaces only when no fragment carries this tag yet. Otherwise it pops the back
				// stack by that tag name.
				if (fragmentManager.findFragmentByTag(LOGIN_SCREEN) == null) {
					startLogInScreen();
				}else
				{
					fragmentManager.popBackStack(LOGIN_SCREEN, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				}
			}
			break;
			
		case R.id.btn_fragment_signup:
			if ((!btn_signup.isSelected()) && (!btn_login.isPressed())) {
				btn_signup.setSelected(true);
				btn_signup.setTextColor(getResources().getColor(R.color.ilink_white));
				
				btn_login.setSelected(false);
				btn_login.setTextColor(getResources().getColor(R.color.overview_module_name));
				if (fragmentManager.findFragmentByTag(EMAIL_INFO_SCREEN) == null) {
					startEmailInfoScreen(null);
				}else
				{
					fragmentManager.popBackStack(EMAIL_INFO_SCREEN, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				}
			}
			break;
			
		default:
			break;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The cloud build applies Constants.LANGUAGE only when started from the splash screen.
		// Other builds compare against the device locale.
		if (Constants.IS_CLOUD) {
			if (mIntent.getIntExtra("From", 0) == FROM_SPLASH_SCREEN) {
				// Set GUI Language if Cloud version
				Utilities.setLocale(Constants.LANGUAGE, this);
			}
		}else
		{
			// Locale.toString() uses underscores, so "en_GB" becomes "en-GB" to match the
			// "language-country" form of getDefaultLocale().
			changeDeviceLocale(Locale.getDefault().toString().replace("_", "-"), getDefaultLocale());
		}
	}
	
	/**
	 * Retrieve the Android Device Locale. We are using this locale as the
	 * Default Locale if supported otherwise EN-GB is used as the Default Locale.
	 * @return the device locale as "language-country", or an empty string on failure
	 */
	private String getDefaultLocale()
	{
		// Stays "" if either getprop call throws IOException.
		String locale="";
		   
	    try{
	        Process process = Runtime.getRuntime().exec(new String[]{"getprop","persist.sys.language"});
	        BufferedReader bufferedReader = new BufferedReader(
	            new InputStreamReader(process.getInputStream()));
	 
	        String lang = bufferedReader.readLine();
	        bufferedReader.close();
	        process.destroy();
	 
	        process = Runtime.getRuntime().exec(new String[]{"getprop","persist.sys.country"});
	        bufferedReader = new BufferedReader(
	            new InputStreamReader(process.getInputStream()));
	           
	        String country = bufferedReader.readLine();
	        bufferedReader.close();
	           
	        // Gives, for example, "de-DE". When the legacy language property is unset, the system
	        // configuration locale is used instead.
	        locale=lang+"-"+country;
	        if (lang == null || lang.isEmpty()) {
	            locale = Utilities.getDefaultLocale();
	        }
	        Log.d(TAG, "Device Locale : " + locale);
	        
	        // The second process is destroyed here; the first is destroyed after its read.
	        process.destroy();
	    }
	    catch(IOException e){
	        e.printStackTrace();
	    }
	    return locale;
	}
	
	/**
	 * This method identifies if the device Locale is not default Locale changes it to
	 * device locale if supported else it sets to en-GB default Locale.
	 * @param currentDeviceLocale - devices current Locale
	 * @param deviceDefaultLocale - devices default Locale
	 */
	private void changeDeviceLocale(String currentDeviceLocale, String deviceDefaultLocale) {
		String changeLocale;
		// If device Locale is not default Locale, we need to change the Locale to device Locale
		if (!deviceDefaultLocale.equalsIgnoreCase(currentDeviceLocale)) {
			
			if (commonDataHelper == null) {
				commonDataHelper = new CommonDataHelper(this);
			}
			
			// if device Locale is supported set as device Locale for application default Locale
			if (commonDataHelper.checkDeviceLocaleSupported(deviceDefaultLocale)) {
				changeLocale = deviceDefaultLocale;
			}else{
				// Unsupported device locales fall back to en-GB.
				changeLocale = "en-GB";
			}
			
			Log.d(TAG, "Device Locale: " + changeLocale);
			
			// save as constants
			Constants.SystemLanguage = changeLocale;
			
			// change locale 
			Utilities.setLocale(changeLocale, this);
			
			// Button labels are reloaded after setLocale so they show the new language. The null
			// checks cover a call made before the views are bound.
			if(btn_signup != null) {
				// need to change the text whenever the locale changes.
				btn_signup.setText(getString(R.string.Welcome_Btn_Registration));
			}
			
			if(btn_login != null)
				btn_login.setText(getString(R.string.Welcome_Btn_Login));
		}
	}
	
	/**
	 * Starts the sign-up screen with the given extras (none when null).
	 */
	private void startEmailInfoScreen(Bundle extras) {
		Intent intent = new Intent(this, EmailInfoScreenNew.class);
		if (extras != null) {
			intent.putExtras(extras);
		}
		startActivity(intent);
	}

	private void startLogInScreen() {
		startActivity(new Intent(this, LogInScreenNew.class));
	}

	/**
	 * The same tags name the fragment transactions, the findFragmentByTag lookups and the values
	 * accepted in the "Class" extra.
	 */
	private static final String EMAIL_INFO_SCREEN = "EmailInfoScreen";
	private static final String LOGIN_SCREEN = "LogInScreen";
	
}
