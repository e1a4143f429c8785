package com.mivorio.dev710560.app822050;

import android.content.Context;
import android.widget.Toast;

public class Market260093 {

public void runIntent (Context _context) {
	String mySubLink = _context.getApplicationContext().getResources().getString(R.string.Market260093_sublink);
	
	if (IntentHelper.isAmazonDevice()) {
		// This is an Amazon device, translate the link for the Amazon store and open it

        String amzurl = IntentHelper.extractAmazonId(mySubLink);
        // An empty extracted id means the link has no Amazon form, so a toast is shown instead of
        // opening anything.
        if (amzurl.length() > 0) {
            IntentHelper.openLink(_context, "amzn://apps/" + amzurl, "http://www.amazon.com/gp/mas/dl/" + amzurl);
        } else {
        	Toast.makeText(_context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        }
  	
    } else {
    	if (IntentHelper.isGooglePlayAvailable()) {
    		// Resolve the store link and open it
    		String packageName;
    		packageName = IntentHelper.resolvePackage(_context,mySubLink);
    		// A null or empty result opens nothing and shows no message.
    		if (packageName != null && !packageName.equals("")) {
    			IntentHelper.openLink(_context, packageName, packageName);
        	}
    	
        } else {
			// Web fallback for the market link
			String url;
			if (mySubLink.startsWith("details?") || mySubLink.startsWith("developer?")) {
				url = "http://play.google.com/store/apps/".concat(mySubLink);
		  }
		    else if (mySubLink.startsWith("dev?")) {
		    	url = "https://play.google.com/store/apps/".concat(mySubLink);
	      }
		else {
			url = "http://play.google.com/store/".concat(mySubLink);
		}
	IntentHelper.openLink(_context, "market://" + mySubLink, url);
   }
 }
}
}
