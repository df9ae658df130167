/*
 * Opens a PDF URI in an app registered for the PDF MIME type, and falls back to the generic VIEW
 * handling in WebBrowser when no such app exists.
 */
package se.tortenix.smspark.util.pdf

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri

import se.tortenix.smspark.util.browser.WebBrowser

class DefaultPdfOpener(private val webBrowser: WebBrowser) : PdfOpener
{
	private fun createPdfIntent(uri: Uri): Intent
	{
		val intent = Intent(Intent.ACTION_VIEW)
		intent.setDataAndType(uri, "application/pdf")

		return intent
	}

	private fun canHandleIntent(context: Context, intent: Intent): Boolean
	{
		val packageManager = context.packageManager
		val handlers = packageManager
				.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)

		return handlers.size > 0
	}

	override fun openPdf(context: Context, uri: Uri)
	{
		val intent = createPdfIntent(uri)

		// MATCH_DEFAULT_ONLY counts only activities that can receive this implicit intent; if the
		// fallback also finds no handler, it shows a toast.
		if (canHandleIntent(context, intent))
		{
			context.startActivity(intent)
		}
		else
		{
			webBrowser.openUri(context, uri)
		}
	}
}
