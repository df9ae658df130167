package se.tortenix.smspark.controller

import se.tortenix.smspark.util.toInt

object ConstantProvider {
    /**
     * The include_disabled_when_migrated query value: true, sent as an int by the Boolean extension toInt.
     */
    fun includeDisabledWhenMigrated(): Int = true.toInt()
}
