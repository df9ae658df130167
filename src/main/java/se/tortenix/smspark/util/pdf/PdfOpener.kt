package se.tortenix.smspark.util.pdf

import android.content.Context
import android.net.Uri

/**
 * Lets callers open PDFs without depending on which viewer or fallback is used.
 */
interface PdfOpener
{
	/** Opens a PDF in the default viewer or in a web browser, leaves it up to the application or user to decide.
	 *
	 * @param context Source activity for the PDF view to be started
	 * @param uri The URI to open
	 */
	fun openPdf(context: Context, uri: Uri)
}
