/*
 * Declares a Koin module that builds the two parking ticket adapters, each from the analytics
 * manager, analytics events and vehicle icons resolved from the same container.
 */
package se.tortenix.smspark.koin

import org.koin.dsl.module

import se.tortenix.analytics.AnalyticsManager
import se.tortenix.smspark.adapters.OldParkingAdapter
import se.tortenix.smspark.adapters.ParkingTicketAdapter
import se.tortenix.smspark.analytics.AnalyticsEvents
import se.tortenix.smspark.util.VehicleIcons

class ParkingAdapterModule {
    companion object {
        @JvmField
        val koinModule = module {

            // A factory creates a new adapter on every injection instead of sharing one instance.
            factory {
                ParkingTicketAdapter(
                    get<AnalyticsManager>(),
                    get<AnalyticsEvents>(),
                    get<VehicleIcons>()
                )
            }

            factory {
                OldParkingAdapter(
                    get<AnalyticsManager>(),
                    get<AnalyticsEvents>(),
                    get<VehicleIcons>()
                )
            }

        }
    }
}
