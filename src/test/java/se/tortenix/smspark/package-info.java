/**
 * Every Robolectric test here creates the Application through AppHost.start, so that it can store
 * settings before the app starts and stop the previous test's Koin.
 */
@LazyApplication(LazyLoad.ON)
package se.tortenix.smspark;

import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
