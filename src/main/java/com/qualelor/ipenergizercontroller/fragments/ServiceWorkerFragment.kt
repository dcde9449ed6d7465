package com.qualelor.ipenergizercontroller.fragments

import android.content.ServiceConnection
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.qualelor.ipenergizercontroller.EnergiserManager
import com.qualelor.ipenergizercontroller.EnergiserServiceController
import com.qualelor.ipenergizercontroller.EnergiserValues
import com.qualelor.ipenergizercontroller.ServiceBinder

/**
 * Holds the values manager and the service controller. The activity supplies callback and
 * serviceConnector after creation and clears them again through MainController.
 */
class ServiceWorkerFragment : Fragment(), EnergiserServiceController.ActiveListener {
    interface SelectionListener {
        fun onSelected(messageId : Int)
    }

    var callback : SelectionListener? = null
    private var pendingValues : EnergiserValues? = null
    var serviceConnector : ServiceBinder? = null
    val valuesManager : EnergiserManager = EnergiserManager()
    // Built on first use, after MainController has set serviceConnector, so its init can start the service.
    val serviceWorker : EnergiserServiceController by lazy { EnergiserServiceController(this) }

    private fun disconnectService() {
        serviceConnector?.let{it.disconnect()}
    }

    /**
     * A single active status from the controller, the broker connection, marks every energiser in
     * valuesManager as seen or unseen; it does not change any armed state.
     */
    override fun onActiveChanged(activeStatus: Boolean) {
        valuesManager.setAllSeen(activeStatus)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        retainInstance = true
    }

    /**
     * The controller is always detached. The connector is disconnected only if one is still set.
     * This runs when the retained fragment really goes, since nothing re-attaches the controller.
     */
    override fun onDestroy() {
        super.onDestroy()
        serviceWorker.detach()
        disconnectService()
    }

    fun unbindService() {
        serviceWorker.unbind()
    }

    fun bindService() {
        serviceWorker.bind()
        pendingValues?.let {
            valuesManager.upsertEnergiser(it)
            pendingValues = null
        }
    }

    fun bindConnection(mConnection: ServiceConnection) {
        serviceConnector?.let {
            it.bindConnection(mConnection)
        }
    }

    fun connectService() {
        serviceConnector?.let {
            it.connect()
        }
    }

    fun unbindConnection(mConnection: ServiceConnection) {
        serviceConnector?.let {
            it.unbindConnection(mConnection)
        }
    }
}
