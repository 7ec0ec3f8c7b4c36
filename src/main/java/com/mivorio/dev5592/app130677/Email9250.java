/*
 * Reads a mail address, subject and body from string resources, hands them to Mailer.send, then
 * logs an analytics event carrying only the address and subject.
 */
package com.mivorio.dev5592.app130677;

import android.content.Context;
import android.content.res.Resources;

public class Email9250 {

	public void runIntent(Context context) {
		// The resources come from the application context, but Mailer.send gets the caller's own
		// context.
		Context applicationContext = context.getApplicationContext();
		Resources appResources = applicationContext.getResources();
		final String mailtoAddress = appResources.getString(R.string.Email9250_address);
		final String emailSubject = appResources.getString(R.string.Email9250_subject);
		final String emailText = appResources.getString(R.string.Email9250_text);

		Mailer.send(context, mailtoAddress, emailSubject, emailText);

		Analytics.trackEvent("Email", mailtoAddress, emailSubject);
	}

}
