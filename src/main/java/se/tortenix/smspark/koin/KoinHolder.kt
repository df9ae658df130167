package se.tortenix.smspark.koin

import org.koin.core.context.GlobalContext

class KoinHolder {

    companion object {

        // Looked up on every access, nothing is stored here
        @JvmStatic
        val koin
            get() = GlobalContext.get()

    }

}
