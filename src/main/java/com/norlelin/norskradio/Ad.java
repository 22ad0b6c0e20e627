/*
 * Sets global AdWhirl targeting and config-cache options, then creates one AdWhirlLayout and adds
 * it to the activity's ad_layout view, capped at 320 by 52 density-independent pixels. The class
 * serves as the layout's AdWhirlInterface, and its one callback does nothing.
 */
package com.norlelin.norskradio;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.adwhirl.AdWhirlLayout;
import com.adwhirl.AdWhirlManager;
import com.adwhirl.AdWhirlTargeting;

public class Ad implements AdWhirlLayout.AdWhirlInterface{

	public void AdLoad(Activity act) {
				// The timeout of 1000*60*5 ms is five minutes.
				AdWhirlManager.setConfigExpireTimeout(1000*60*5);
				AdWhirlTargeting.setAge(23);
				AdWhirlTargeting.setGender(AdWhirlTargeting.Gender.UNKNOWN);
				
				AdWhirlTargeting.setKeywords("norge,norway,nrk,kanal,radio,tv,series,food,serier,mat,sport,underholdning,entertainment");

				AdWhirlTargeting.setTestMode(false);
				
				// ad_layout must be a LinearLayout in the activity's current content view, or the
				// cast or the later addView throws.
				LinearLayout layout = (LinearLayout) act.findViewById(R.id.ad_layout);
				
				
				
				AdWhirlLayout adWhirlLayout = new AdWhirlLayout(act, "YOUR_ADWHIRL_KEY");
				adWhirlLayout.setAdWhirlInterface(this);
				
				RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

				// The caps are scaled by screen density and truncated: at density 1.5 the cap is
				// 480 by 78 pixels.
				int diWidth = 320;
				int diHeight = 52;
				float density = act.getResources().getDisplayMetrics().density;
				adWhirlLayout.setMaxWidth((int) (diWidth * density));
				adWhirlLayout.setMaxHeight((int) (diHeight * density));
				 
				layout.addView(adWhirlLayout, adWhirlLayoutParams);
	}
	
	@Override
	public void adWhirlGeneric() {
		
	}

}
