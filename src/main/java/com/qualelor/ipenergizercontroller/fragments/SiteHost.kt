/*
 * Contract an activity must meet to host site fragments, exposing the energiser model, worker
 * fragment, view model and service controller, any of which may be null.
 */
package com.qualelor.ipenergizercontroller.fragments

import com.qualelor.ipenergizercontroller.EnergiserManager
import com.qualelor.ipenergizercontroller.EnergiserServiceController
import com.qualelor.ipenergizercontroller.MainActivityViewModel

interface SiteHost {
    val siteModel: EnergiserManager?
    val serviceWorkerFragment: ServiceWorkerFragment?
    val activityViewModel: MainActivityViewModel?
    val serviceController: EnergiserServiceController?
}
