package se.tortenix.smspark.koin

import g.a.e.c_2

class KoinHolder {

    companion object {

        // Looked up on every access, nothing is stored here
        @JvmStatic
        val koin
            get() = c_2.b.a().g()

    }

}
