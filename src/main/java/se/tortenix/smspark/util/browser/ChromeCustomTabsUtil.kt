/*
 * Picks which browser package should host a Custom Tab. It lists the activities that handle a web
 * VIEW intent, keeps those whose package also offers a Custom Tabs service, and returns the first
 * match from a fixed preference list, or null if none matches.
 */
package se.tortenix.smspark.util.browser

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Build

import androidx.browser.customtabs.CustomTabsService

class ChromeCustomTabsUtil
{
	companion object
	{
		private val chromePackages = listOf(
				"com.android.chrome",
				"com.chrome.beta",
				"com.chrome.dev",
				"com.google.android.apps.chrome"
		)

		val chromeIntent = Intent(Intent.ACTION_VIEW,
				Uri.parse("http://www.example.com"))

		private fun hasCustomTabsService(context: Context, resolveInfo: ResolveInfo): Boolean
		{
			val packageManager = context.packageManager
			val customTabsIntent = Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION)
			customTabsIntent.setPackage(resolveInfo.activityInfo.packageName)

			return packageManager.resolveService(customTabsIntent, 0) != null
		}

		private fun queryBrowserActivities(context: Context): List<ResolveInfo>
		{
			val packageManager = context.packageManager

			// From API 23, MATCH_ALL lists every handler rather than only the default-capable
			// ones.
			val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			{
				PackageManager.MATCH_ALL
			}
			else
			{
				0
			}

			return packageManager.queryIntentActivities(chromeIntent, flags)
		}

		private fun getPackagesSupportingChromeTabs(context: Context): List<String>
		{
			return queryBrowserActivities(context).filter{
				hasCustomTabsService(context, it)

			}.map{
				it.activityInfo.packageName
			}
		}

		fun getPreferredChromePackage(context: Context): String?
		{
			val packages = getPackagesSupportingChromeTabs(context)

			// When several packages are installed, the order of chromePackages decides the winner,
			// not the order of the query result.
			return chromePackages.firstOrNull{ it in packages }
		}
	}
}
