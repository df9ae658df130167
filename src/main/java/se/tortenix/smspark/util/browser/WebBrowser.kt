/*
 * Opens web links in a styled Custom Tab and other URIs through a plain VIEW intent, showing a
 * toast when nothing can handle them. One Custom Tabs builder is configured in init and reused,
 * and each openLink call builds a fresh intent from it. The context passed to each method launches
 * the activity, while the constructor's context resolves intents and shows toasts.
 */
package se.tortenix.smspark.util.browser

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.Toast

import androidx.annotation.UiThread
import androidx.browser.customtabs.CustomTabsIntent

import androidx.core.content.ContextCompat

import com.google.firebase.crashlytics.FirebaseCrashlytics

import se.tortenix.smspark.R

class WebBrowser(applicationContext: Context)
{
	private val context: Context = applicationContext
	private val backIcon: Bitmap = BitmapFactory.decodeResource(applicationContext.resources, R.drawable.ic_arrow_back_white_24dp)
	private val intentBuilder : CustomTabsIntent.Builder

	init
	{
		val builder = CustomTabsIntent.Builder()
		builder.setShowTitle(true)
		builder.setToolbarColor(ContextCompat.getColor(context, R.color.primary))
		builder.setCloseButtonIcon(backIcon)
		builder.enableUrlBarHiding()

		intentBuilder = builder
	}

	private fun canResolveIntent(intent: Intent): Boolean
	{
		val packageManager = context.packageManager
		val handlers = packageManager
				.queryIntentActivities(intent, 0)

		return handlers.size > 0
	}

	private fun showOpenLinkError()
	{
		Toast.makeText(context, R.string.could_not_open_link, Toast.LENGTH_SHORT).show()
	}

	private fun showNoBrowserError()
	{
		Toast.makeText(context, R.string.no_web_browser_found, Toast.LENGTH_SHORT).show()
	}

	@UiThread
	fun openLink(context: Context, url: Uri)
	{
		val packageName = ChromeCustomTabsUtil.getPreferredChromePackage(context)

		val customTabIntent = intentBuilder.build()

		// With no supported package, the intent is left unpinned, so the system picks the handler.
		if (packageName != null && packageName.isNotEmpty())
		{
			customTabIntent.intent.setPackage(packageName)
		}

		try
		{
			customTabIntent.launchUrl(context, url)
		}
		catch (e: ActivityNotFoundException)
		{
			// A missing handler is recorded in Crashlytics and reported to the user instead of
			// crashing.
			FirebaseCrashlytics.getInstance().recordException(e)
			showNoBrowserError()
		}
	}

	@UiThread
	fun openUri(context: Context, uri: Uri)
	{
		val intent = Intent()
		intent.action = Intent.ACTION_VIEW
		intent.data = uri

		// Checking first avoids the ActivityNotFoundException that startActivity would throw when
		// no handler exists.
		if (canResolveIntent(intent))
		{
			context.startActivity(intent)
		}
		else
		{
			showOpenLinkError()
			FirebaseCrashlytics.getInstance().recordException(Throwable("Could not open uri. Activity could not be resolved."))
		}
	}
}
