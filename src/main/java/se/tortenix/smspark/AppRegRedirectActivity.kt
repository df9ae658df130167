/*
 * Base activity that stops the shared usage timer when the screen pauses and restarts it on
 * resume, and can log out and send the user to app registration.
 */
package se.tortenix.smspark

import android.annotation.SuppressLint
import android.content.Intent
import com.trello.rxlifecycle3.components.support.RxAppCompatActivity
import se.tortenix.smspark.util.UsageTimer

@SuppressLint("Registered")
open class AppRegRedirectActivity : RxAppCompatActivity() {

    fun redirectToAppRegistration() {
        (application as SmsParkApplication).logout()
        startActivity(Intent(this, AppRegActivity::class.java))
        // Finishing removes this screen from the back stack, so Back cannot return to it after
        // logout.
        finish()
    }

    override fun onPause() {
        super.onPause()
        UsageTimer.getInstance().stop()
    }

    override fun onResume() {
        super.onResume()
        UsageTimer.getInstance().start()
    }
}
