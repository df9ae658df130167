package se.tortenix.smspark.controller

import se.tortenix.smspark.util.toInt

object ConstantProvider {
    /**
     * The value comes entirely from the Boolean extension toInt applied to true.
     */
    fun getOne(): Int = true.toInt()
}
