/*
 * MainActivity is the app's single root screen. It joins a view model, a MainController that owns
 * the fragments and dialogs, and a ConfigureIPDevice helper that sends wifi settings to a device.
 * View model events drive dialog display and fragment switching through observeViewModel. Device
 * setup stores a success action in dlgCallback, and the helper then reports progress through
 * DialogCallback, which applies dialog changes on the main-thread scope. Site list events refresh
 * the adapters, and row buttons go to the service worker. onCreate must build the controller
 * before dlgCallback and dialogHelper, and onDestroy cancels the scope and unregisters the
 * receiver only when onCreate ran fully.
 */
package com.qualelor.ipenergizercontroller

import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.net.ConnectivityManager
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.Observer
import com.qualelor.ipenergizercontroller.dialog.AddSiteDialogFragment
import com.qualelor.ipenergizercontroller.dialog.DeleteSiteDialogFragment
import com.qualelor.ipenergizercontroller.dialog.EditSiteFragment
import com.qualelor.ipenergizercontroller.dialog.ProgressDialogFragment
import com.qualelor.ipenergizercontroller.fragments.ConfigureIpEnergizerFragment
import com.qualelor.ipenergizercontroller.fragments.DeviceDetailsFragment
import com.qualelor.ipenergizercontroller.fragments.FragmentTag
import com.qualelor.ipenergizercontroller.fragments.MainController
import com.qualelor.ipenergizercontroller.fragments.ServiceWorkerFragment
import com.qualelor.ipenergizercontroller.fragments.SiteHost
import com.qualelor.ipenergizercontroller.kencove.R
import com.qualelor.ipenergizercontroller.mqtt.ConnectivityReceiver
import com.qualelor.ipenergizercontroller.mqtt.MQTTService
import com.qualelor.ipenergizercontroller.mqtt.MQTTServiceStarter
import com.qualelor.ipenergizercontroller.util.NameValuePair
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Fragments and dialogs reach this activity through the interfaces it implements, so each override
 * below is a callback from one of them.
 */
class MainActivity :AppCompatActivity(),
    ActivityCompat.OnRequestPermissionsResultCallback,
    ServiceBinder,
    DeviceCallbacks,
    AddSiteDialogFragment.AddSiteCallbacks,
    EnergiserManager.EnergiserListener,
    DeviceDetailsFragment.DeviceRefreshListener,
    EditSiteFragment.EditSiteCallbacks ,
    ConfigureIpEnergizerFragment.ConfigureCallbacks,
    SiteHost,
    ServiceWorkerFragment.SelectionListener{


    /**
     * Stays null when onCreate finishes early because the activity is not the task root, so every
     * viewModel?. call then does nothing.
     */
    private var viewModel: MainActivityViewModel? = null
    /**
     * Null under the same early exit; onDestroy checks it to know whether the receiver was
     * registered.
     */
    private var controller: MainController? = null

    /**
     * Shared by submit and showConfigureIpDialog, which each replace its callback, so the flow
     * started last decides what success does. Reading it before onCreate assigns it throws.
     */
    lateinit var dlgCallback: DialogCallback

    private var dialogHelper: ConfigureIPDevice? = null

    private val connectivityReceiver = ConnectivityReceiver()

    /**
     * Cancelled in onDestroy, which also cancels every coroutine started in scope.
     */
    private var job: Job = Job()
    /**
     * Main.immediate runs a launched block at once when already on the main thread and posts it
     * otherwise.
     */
    private val scope = CoroutineScope(Dispatchers.Main.immediate + job)


    /**
     * messageId is a string resource id for the toast text.
     */
    override fun onSelected(messageId: Int) {
        val toast = Toast.makeText(this, messageId, Toast.LENGTH_LONG)
        toast.show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Log.d("TAG_MainActivity", "onCreate")

        // A second copy of the activity that is not the task root closes at once and leaves the
        // existing one in charge.
        if (!isTaskRoot) {
            finish()
            return
        }

        viewModel =
            ViewModelProvider(this)[MainActivityViewModel::class.java]
        controller = MainController(this)
        controller?.onCreate(savedInstanceState)
        observeViewModel()
        // This must follow onCreate(), because the progress dialog is taken from the controller and
        // the !! throws if it is still null.
        dlgCallback = DialogCallback(
            supportFragmentManager,
            controller?.progressDialogConfig!!
        )

        // The messages are set by controller.onCreate above, so getConfigMessages() is not null here.
        dialogHelper = ConfigureIPDevice(
            this,
            viewModel!!.getWifiScanner(),
            viewModel!!.getConfigMessages()!!
        )
        MQTTServiceStarter.start(this)
        // CONNECTIVITY_ACTION reaches only receivers registered at run time.
        registerReceiver(connectivityReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }


    /**
     * Each observer acts only on the value getContentIfNotHandled returns and skips null, so it
     * handles just the content that call hands out.
     */
    private fun observeViewModel() {
        viewModel?.getScanProgressLive()?.observe(this, Observer {
            it?.getContentIfNotHandled()?.let { scanInProgress ->
                controller?.wifiScannerDialog?.showOrDismiss(
                    supportFragmentManager, scanInProgress, "wifiScanner"
                )
            }
        })

        viewModel?.getWifiEnabled()?.observe(this, Observer {
            it?.getContentIfNotHandled()?.let { wifiEnabled ->
                controller?.configureWifiDialog?.showOrDismiss(
                    supportFragmentManager, wifiEnabled, "configureWifi"
                )
            }
        })

        // Uses the same "configureWifi" tag as the wifiEnabled observer, so status text goes to
        // that dialog.
        viewModel?.getStatusMessage()?.observe(this, Observer {
            it?.getContentIfNotHandled()?.let { msg ->
                controller?.configureWifiDialog?.setProgressMessage(
                    supportFragmentManager, msg, "configureWifi"
                )
            }
        })

        // All setFragment calls in this class reach showFragment through this observer.
        viewModel?.fragmentSwitcher?.observe(
            this, Observer {
                it?.getContentIfNotHandled()?.let { fragmentToShow->
                    controller?.showFragment(fragmentToShow)
                }
            }
        )
    }

    /**
     * The device key comes from serial number and device password; when createKey returns null
     * nothing is sent and only a log line is written.
     */
    override fun submit(ssid: String, password: String, serialNo: String, devicePassword: String) {
        val devPwd = DeviceKeyGenerator.createKey(serialNo, devicePassword)

        if(devPwd != null){
            // Four pairs go to the device; engName is always the fixed value "testName".
            val wifiData = listOf(
                NameValuePair(
                    "ssid",
                    ssid
                ),
                NameValuePair(
                    "passwd",
                    password
                ),
                NameValuePair(
                    "engName",
                    "testName"
                ),
                NameValuePair(
                    "devpwd",
                    devPwd
                )
            )

            // Set before submitConfiguration so setSuccess finds it. On success the site list is
            // shown, and if no stored site matches the serial and password an add-site dialog
            // opens with them filled in. Example: serial "A1" unknown, so findEnergiserBySerial
            // returns null and the dialog opens; if it is already stored only the fragment
            // changes.
            dlgCallback.callback = {
                if(it){
                    viewModel?.setFragment(FragmentTag.FRAGMENT_SITE)
                    if(controller?.serviceWorkerFragment?.valuesManager?.findEnergiserBySerial(serialNo, devicePassword)== null){
                        controller?.createAddSiteDialogWithCredentials(serialNo, devicePassword)
                    }
                }
            }

            // Network name and connection URL come from string resources; the user's ssid travels
            // inside wifiData.
            dialogHelper?.submitConfiguration(
                getString(R.string.ssid),
                getString(R.string.connectionURL),
                wifiData, dlgCallback
            )
        } else {
            Log.d("TAG_FragmentData", "wifiDetailsSubmitted: sha1hash is null")
        }
    }

    /**
     * Cancelling the add-site dialog asks the service to delete the values it was given; this does
     * nothing while serviceController is null.
     */
    override fun onAddSiteCancelled(ev: EnergiserValues) {
        serviceController?.sendDeleteValues(ev)
    }

    // Null until the service worker fragment exists.
    override val serviceController: EnergiserServiceController?
        get() = controller?.serviceWorkerFragment?.serviceWorker

    override fun refresh() {
        viewModel?.setFragment(FragmentTag.FRAGMENT_SITE)
    }

    /**
     * Progress sink for ConfigureIPDevice. Every setter returns this so calls chain, and most
     * defer the dialog change to scope so it runs on the main thread and is dropped after
     * onDestroy.
     */
    inner class DialogCallback(
        val fragmentManager: FragmentManager,
        val dialog: ProgressDialogFragment,
        var callback: ((Boolean) -> Unit)? = null
    ) : ConfigureIPDevice.Callback {

        /**
         * Distinct from "configureWifi", the tag of the ProgressDialogFragment2 configureWifiDialog.
         */
        val tag = "configureIpDevice"

        override fun setMessage(message: String): ConfigureIPDevice.Callback {
            scope.launch {
                dialog.updateProgress(
                    fragmentManager,
                    message,
                    tag
                )
            }
            return this
        }

        override fun setBusy(inProgress: Boolean): ConfigureIPDevice.Callback {
            scope.launch {
                dialog.showOrDismiss(
                    fragmentManager,
                    inProgress,
                    tag
                )
            }
            return this
        }

        override fun setNegativeButton(text: String, action: (() -> Unit)?): ConfigureIPDevice.Callback {
            scope.launch {
                dialog.setNegativeOption(
                    fragmentManager,
                    tag,
                    text,
                    action
                )
            }
            return this
        }

        override fun setPositiveButton(text: String, action: (() -> Unit)?): ConfigureIPDevice.Callback {
            scope.launch {
                dialog.setPositiveOption(
                    fragmentManager,
                    tag,
                    text,
                    action
                )
            }
            return this
        }

        override fun setCancelable(cancelable: Boolean): ConfigureIPDevice.Callback {
            // Unlike the other setters, this writes the dialog field at once on the calling
            // thread.
            dialog.isCancelable = cancelable
            return this
        }

        /**
         * callback stays set after it runs, so a second setSuccess would run it again; with
         * callback null nothing happens.
         */
        override fun setSuccess(result: Boolean) {
            scope.launch {
                callback?.invoke(result)
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        // Results go to the wifi scanner, which handles the permission request.
        viewModel?.getWifiScanner()?.onRequestPermissionsResult(
            requestCode,
            permissions,
            grantResults
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            // Only request code 1 is handled: OK starts a wifi scan, cancel shows a toast, and
            // other result codes are ignored.
            1 -> when (resultCode) {
                RESULT_OK -> {
                    viewModel?.scanWifiAccessPoints()
                }
                RESULT_CANCELED -> {
                    Toast.makeText(this, R.string.location_services_access_required, Toast.LENGTH_LONG)
                        .show()
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Returning true lets the options menu show; this method adds no items to it.
        return true
    }

    /**
     * Replaces the success action so that a successful scan flow switches to the configure
     * fragment instead of the submit flow's site handling.
     */
    fun showConfigureIpDialog() {
        dlgCallback.callback = {
            if(it) {
                viewModel?.setFragment(FragmentTag.FRAGMENT_CONFIGURE_IP_ENERGIZER)
            }
        }

        dialogHelper?.scanWifi(
            this,
            dlgCallback
        )
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The controller acts on the item first; the return value is still whatever super gives.
        controller?.onMenuItemSelected(item.itemId)
        return super.onOptionsItemSelected(item)
    }


    override fun onDestroy() {
        // Steps run in order: service callbacks detached, pending dialog work cancelled, receiver
        // unregistered.
        super.onDestroy()
        controller?.detachServiceCallbacks()
        // Dialog updates still queued by a wifi send no longer reach this activity.
        job.cancel()
        // Not registered when onCreate finished early.
        if (controller != null) {
            unregisterReceiver(connectivityReceiver)
        }
        Log.d("TAG_MainActivity", "Destroyed")
    }

    override fun onBackPressed() {
        // super.onBackPressed is never called, so the activity closes on back only if the
        // controller makes it do so.
        controller?.onBackPressed()
    }

    override fun connect() {
        // Starting the service keeps it running apart from any binding. By contrast, bindConnection
        // creates it on demand with BIND_AUTO_CREATE.
        startService(Intent(this, MQTTService::class.java))
    }

    override fun disconnect() {
    }

    override fun unbindConnection(mConnection: ServiceConnection) {
        unbindService(mConnection)
    }

    override fun bindConnection(mConnection: ServiceConnection) {
        // BIND_AUTO_CREATE creates the service when needed; unbindConnection must get the same
        // connection object to release it.
        bindService(Intent(this, MQTTService::class.java), mConnection, BIND_AUTO_CREATE)
    }

    override fun onPause() {
        super.onPause()
        // Paired with resumeServiceWork in onResume, so the controller's service work runs only
        // while the activity is in the foreground.
        controller?.pauseServiceWork()
        Log.d("TAG_MainActivity", "onPause")
    }

    override fun onResume() {
        super.onResume()
        Log.d("TAG_MainActivity", "onResume")
        controller?.resumeServiceWork()

    }

    override fun onAdded(energiserValues: EnergiserValues) {

        // Posted to the main dispatcher so adapter updates run on the main thread whatever thread
        // reports the change.
        GlobalScope.launch(Dispatchers.Main) {
            val adapterSites = controller?.siteFragment?.siteAdapter
            if (adapterSites != null) {
                adapterSites.notifyDataSetChanged()
                // After the adapter refresh setValues reloads the list; the log runs if
                // siteFragment is null by then.
                controller?.siteFragment?.setValues() ?: Log.v(
                    "TAG_MainActivity",
                    "adapterSites (FragmentSite) = null"
                )
            } else {
                Log.v(
                    "TAG_MainActivity",
                    "adapterSites (FragmentSite) = null"
                )
            }

            // The edit-sites list is refreshed too, on its own, whether or not the site list
            // exists.
            controller?.editSitesFragment?.adapter?.notifyDataSetChanged() ?: Log.d(
                "TAG_MainActivity",
                "adapterSites (FragmentEditSites) = null"
            )
        }

    }

    override fun onRemoved(energiserValues: EnergiserValues) {

        // Same refresh as onAdded: site adapter, setValues, then the edit-sites adapter.
        GlobalScope.launch(Dispatchers.Main) {
            val adapterSites = controller?.siteFragment?.siteAdapter
            if (adapterSites != null) {
                adapterSites.notifyDataSetChanged()
                controller?.siteFragment?.setValues() ?: Log.v("TAG_MainActivity", "adapterSites (FragmentSite) = null")
            } else {
                Log.v("TAG_MainActivity", "adapterSites (FragmentSite) = null")
            }
            controller?.editSitesFragment?.adapter?.notifyDataSetChanged() ?: Log.d("TAG_MainActivity", "adapaterSites (FragmentEditSites) = null")

        }
    }

    override fun onChanged(energiserValues: EnergiserValues) {
        // A change only notifies both adapters; unlike add and remove, setValues is not called.
        GlobalScope.launch(Dispatchers.Main) {
            controller?.siteFragment?.siteAdapter?.notifyDataSetChanged() ?: Log.v("TAG_MainActivity", "adapterSites (FragmentSite) = null")
            controller?.editSitesFragment?.adapter?.notifyDataSetChanged() ?: Log.v("TAG_MainActivity", "adapaterSites (FragmentEditSites) = null")
        }
    }


    override fun onOpenDetails(energiserValues: EnergiserValues) {

        // The new details fragment is stored before the switch, so the fragment switch shows this
        // instance.
        controller?.setDeviceDetailsFragment(
            DeviceDetailsFragment.newInstance(energiserValues.getPassword(), energiserValues.getSerialno())
        )
        viewModel?.setFragment(FragmentTag.FRAGMENT_DEVICE_DETAILS)

    }

    /**
     * GPIO devices act on output index 0; all other device types are armed.
     */
    override fun onTurnOn(ev: EnergiserValues) {

        // The row's on button: GPIO devices switch (or pulse) output 0, every other type is armed.
        when (ev.getDeviceType()) {
            EnergiserValues.DeviceType.GPIO -> {

                controller?.serviceWorkerFragment?.serviceWorker?.sendOnOrPulse(
                    ev, 0
                )
            }
            else -> {
                controller?.serviceWorkerFragment?.serviceWorker?.sendArm(ev)
            }
        }
    }

    override fun onTurnOff(ev: EnergiserValues) {

        // The row's off button, with the same split: GPIO devices switch output 0 off, and all
        // others are disarmed.
        when (ev.getDeviceType()) {
            EnergiserValues.DeviceType.GPIO -> {
                // Same index 0 as onTurnOn, so on and off act on one output.
                controller?.serviceWorkerFragment?.serviceWorker?.sendOff(
                    ev, 0
                )
            }
            else -> {
                controller?.serviceWorkerFragment?.serviceWorker?.sendDisarm(ev)
            }
        }

    }

    override fun onDeleteSite(values: EnergiserValues) {
        supportFragmentManager.let {
            // Shown under tag "TAG_DiaFraRemSite".
            DeleteSiteDialogFragment.newInstance(
                values
            ).show(
                it,
                "TAG_DiaFraRemSite"
            )
        }
    }

    override val activityViewModel: MainActivityViewModel?
        get() = viewModel

    override fun onEditSite(energiserValues: EnergiserValues) {
        // Opens only when the manager finds a stored entry, and the dialog edits that entry rather
        // than the argument.
        siteModel?.findEnergiser(energiserValues)?.let {
            supportFragmentManager.let { it1 ->
                EditSiteFragment.create(
                    it
                ).show(
                    it1,
                    "TAG_DiaFraAddSite"
                )
            }
        }
    }

    override fun onSiteAdded(energiserValues: EnergiserValues) {

        // A newly added site goes straight to the edit dialog.
        onEditSite(energiserValues)

    }

    override fun onSiteSaved(ev: EnergiserValues) {
        // Edits are copied onto the stored entry, not saved as the passed object.
        val site = controller?.serviceWorkerFragment?.valuesManager?.findEnergiser(ev)
        if (site != null) {
            site.setSiteName(ev?.getSiteName())
            site.setAlarmOverCurrentThreshold(ev?.getAlarmOverCurrentThreshold())
            site.setAlarmThreshold(ev?.getAlarmThreshold())
            site.setDfdState(ev?.isDfdState())
            // The alarm listener sends the GPIO settings to the service (MSG_UPDATE_IO).
            site.setGpioAlarms(ev.getGpio())
            // A null password keeps the stored one.
            if (ev?.getPassword() != null) {
                site.setPassword(ev.getPassword())
            }
        } else {
            Log.e("TAG_MainActivity", "editing a site that doesn't exit, what happened here")
        }

        // Returns to the site list whether or not the site was found.
        viewModel?.setFragment(FragmentTag.FRAGMENT_SITE)

    }


    /**
     * Null until the controller and its service worker fragment exist.
     */
    override val serviceWorkerFragment: ServiceWorkerFragment?
        get() = controller?.serviceWorkerFragment


    /**
     * Also null until then; onEditSite goes through this getter.
     */
    override val siteModel: EnergiserManager?
        get() = controller?.serviceWorkerFragment?.valuesManager


}
