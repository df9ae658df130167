/*
 * Supplies the three main tabs: starting a parking, collected parkings and the account page, each
 * titled from the titles array by position.
 */
package se.tortenix.smspark.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import se.tortenix.smspark.fragment.CollectedParkingsFragment
import se.tortenix.smspark.fragment.MyAccountFragment
import se.tortenix.smspark.fragment.StartParkingFragment

class MainPagerAdapter(fragmentManager: FragmentManager, private val titles: Array<String>) : FragmentPagerAdapter(fragmentManager) {
    /**
     * titles needs at least three entries, since positions 0 to 2 index it directly.
     */
    override fun getPageTitle(position: Int): CharSequence {
        return titles[position]
    }

    override fun getItem(position: Int): Fragment {
        when (position) {
            0 -> return StartParkingFragment.create()
            1 -> return CollectedParkingsFragment()
            2 -> return MyAccountFragment()
        }

        // Positions outside 0..2 fall back to the start page.
        return StartParkingFragment.create()
    }

    override fun getCount(): Int {
        return 3
    }
}
