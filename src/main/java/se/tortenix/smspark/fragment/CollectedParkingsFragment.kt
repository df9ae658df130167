package se.tortenix.smspark.fragment

/**
 * The tickets tab of the main pager (page 1 of MainPagerAdapter).
 */
class CollectedParkingsFragment : BaseFragment()
