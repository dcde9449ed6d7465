/*
 * Wires an AppCompatActivity's toolbar, navigation drawer and fragment screens to its view model
 * and to a retained ServiceWorkerFragment. init checks that the activity implements the four
 * required interfaces. onCreate must run before anything else: initFragments stores the config
 * messages in the view model and then restores each fragment and dialog by tag or creates it
 * fresh, and setUpToolbar sets the content view and routes drawer selections to
 * onMenuItemSelected. showFragment turns a FragmentTag into one remove-and-add transaction on the
 * main frame. resumeServiceWork, pauseServiceWork and detachServiceCallbacks let the activity
 * drive the worker's service binding from its own lifecycle.
 */
package com.qualelor.ipenergizercontroller.fragments

import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.google.android.material.navigation.NavigationView
import com.qualelor.ipenergizercontroller.ConfigMessages
import com.qualelor.ipenergizercontroller.EnergiserManager
import com.qualelor.ipenergizercontroller.MainActivity
import com.qualelor.ipenergizercontroller.ServiceBinder
import com.qualelor.ipenergizercontroller.dialog.AddSiteDialogFragment
import com.qualelor.ipenergizercontroller.dialog.ProgressDialogFragment
import com.qualelor.ipenergizercontroller.dialog.ProgressDialogFragment2
import com.qualelor.ipenergizercontroller.kencove.R

class MainController(private val activity: AppCompatActivity) {
    private val fragmentManager: FragmentManager = activity.supportFragmentManager
    private var drawerLayout: DrawerLayout? = null
    private var settingsFragment: SettingsFragment? = null
     var siteFragment: FragmentSite? = null
        private set
     var editSitesFragment: EditSitesFragment? = null
        private set
    private var configureIpEnergizerFragment: ConfigureIpEnergizerFragment? = null
    private var deviceDetailsFragment: DeviceDetailsFragment? = null
     /**
      * This is a retained fragment that is added with no container under the tag
      * FragSerWrkRetained, so initFragments finds it again after the activity is recreated.
      */
     var serviceWorkerFragment: ServiceWorkerFragment? = null
        private set

     var wifiScannerDialog: ProgressDialogFragment2? = null
        private set

     var configureWifiDialog: ProgressDialogFragment2? = null
        private set

    /**
     * Both branches of initFragments assign this field. Reading it before onCreate throws
     * UninitializedPropertyAccessException.
     */
    lateinit var progressDialogConfig: ProgressDialogFragment

    private val serviceBinder: ServiceBinder
    private val valuesCallbacks: EnergiserManager.EnergiserListener
    private val serviceCallbacks: ServiceWorkerFragment.SelectionListener
    private val host : SiteHost

    /**
     * Each assignment below relies on the smart cast that follows this check. A failing check
     * throws a RuntimeException before any field is set.
     */
    init {
        if (activity !is ServiceWorkerFragment.SelectionListener || activity !is ServiceBinder
            || activity !is EnergiserManager.EnergiserListener || activity !is SiteHost) {
            throw RuntimeException("$activity must implement ServiceWorkerFragment.SelectionListener, ServiceBinder, EnergiserManager.EnergiserListener and SiteHost")
        }
        serviceBinder = activity
        valuesCallbacks = activity
        serviceCallbacks = activity
        host = activity
    }

    /**
     * Unknown ids are ignored. Edit sites, home and settings only change the fragment through
     * the view model, so nothing happens when it is null.
     */
    fun onMenuItemSelected(itemId: Int) {
        when (itemId) {
            R.id.action_add_site -> createAddSiteDialog()
            // This branch requires the activity to be a MainActivity, because the cast throws
            // otherwise.
            R.id.action_configure_device -> {
                (activity as MainActivity).showConfigureIpDialog()
            }
            R.id.action_edit_sites -> host.activityViewModel?.setFragment(FragmentTag.FRAGMENT_EDIT_SITES)
            R.id.action_home -> host.activityViewModel?.setFragment(FragmentTag.FRAGMENT_SITE)
            R.id.action_settings -> host.activityViewModel?.setFragment(FragmentTag.FRAGMENT_SETTINGS)
        }
    }

    /**
     * The dialog is built but not shown here. Touching outside it does not cancel it.
     */
    private fun createScanningDialog(): ProgressDialogFragment2 {
        val scanDialogBuilder = ProgressDialogFragment2.Builder()
        scanDialogBuilder.setTitle(activity.getString(R.string.searching_for_ipenergizer))
        scanDialogBuilder.setMessage(activity.getString(R.string.scanning_wifi))
        scanDialogBuilder.setCancelableOnTouchOutside(false)
        return scanDialogBuilder.build()
    }

    private fun createConfigureWifiDialog(): ProgressDialogFragment2 {
        val scanDialogBuilder = ProgressDialogFragment2.Builder()
        // Uses empty strings when there is no view model or no messages.
        scanDialogBuilder.setTitle(host.activityViewModel?.getConfigMessages()?.dialogTitle ?: "")
        scanDialogBuilder.setMessage(host.activityViewModel?.getConfigMessages()?.connectingToWifi ?: "")
        scanDialogBuilder.setCancelableOnTouchOutside(false)
        return scanDialogBuilder.build()
    }

    /**
     * The dialog is shown at once under TAG_DiaFraAddSite and returned so that the caller can keep
     * a reference to it.
     */
    fun createAddSiteDialog(): AddSiteDialogFragment {
        val dialog = AddSiteDialogFragment()
        dialog.show(fragmentManager, "TAG_DiaFraAddSite")
        return dialog
    }

    /**
     * This is the same dialog and tag as createAddSiteDialog, with the serial and password filled
     * in through the builder.
     */
    fun createAddSiteDialogWithCredentials(serial: String, password: String): AddSiteDialogFragment {
        val dialogBuilder = AddSiteDialogFragment.Builder()
        dialogBuilder.setSerial(serial)
        dialogBuilder.setPassword(password)
        val dialog = dialogBuilder.build()
        dialog.show(fragmentManager, "TAG_DiaFraAddSite")
        return dialog
    }

    /**
     * The strings are resolved from the activity's resources. ConfigMessages takes them by
     * position, so the argument order in the return must match its constructor.
     */
    private fun createConfigMessages(): ConfigMessages {
        val dialogTitle = activity.getString(R.string.ipenergizerconfigurer_configuring_ipenergizer)
        val ok = activity.getString(R.string.ok)
        val cancel = activity.getString(R.string.cancel)
        val tryAgain = activity.getString(R.string.tryAgain)
        val scanning = activity.getString(R.string.scanning)
        val scanComplete = activity.getString(R.string.scanComplete)
        val turnOffAP = activity.getString(R.string.turnOffAP)
        val unableToTurnOnWifi = activity.getString(R.string.unabledToTurnOnWifi)
        val unableToGetPermissions = activity.getString(R.string.unableToGetPermissions)
        val noWiFiFound = activity.getString(R.string.noWiFiFound)
        val error = activity.getString(R.string.error)
        val api29 = activity.getString(R.string.api29)
        val api29Followup = activity.getString(R.string.api29_2)
        val checkingIPDSeen = activity.getString(R.string.checkingIPDSeen)
        val ipdFound = activity.getString(R.string.ipdFound)
        val noIPDFound = activity.getString(R.string.noIPDFound)
        val connectingToIPD = activity.getString(R.string.connectingToIPD)
        val connectingToWifi = activity.getString(R.string.ipenergizerconfigurer_connecting_to_ipenergizer)
        val failedToEstablishWifiConnection = activity.getString(R.string.failed_connect_ipenergizer)
        val configurationSucceeded = activity.getString(R.string.ipenergizerconfigurer_successfully_configured)
        val configurationFailed = activity.getString(R.string.ipenergizerconfigurer_failed_to_configure)
        return ConfigMessages(dialogTitle, ok, cancel, tryAgain, scanning, scanComplete, turnOffAP, unableToTurnOnWifi, unableToGetPermissions, noWiFiFound, error, api29, api29Followup, checkingIPDSeen, ipdFound, noIPDFound, connectingToIPD, connectingToWifi, failedToEstablishWifiConnection, configurationSucceeded, configurationFailed)
    }

    /**
     * Each fragment is added under its own companion tag. initFragments looks up those same
     * tags on restore.
     */
    fun showFragment(fragment: FragmentTag) {
        // A tag with no branch changes nothing. Device details is shown only if
        // setDeviceDetailsFragment has supplied a fragment.
        when (fragment) {
            FragmentTag.FRAGMENT_SITE -> replaceFragment(siteFragment, FragmentSite.fragmentTag.toString())
            FragmentTag.FRAGMENT_CONFIGURE_IP_ENERGIZER -> replaceFragment(configureIpEnergizerFragment, ConfigureIpEnergizerFragment.screen.toString())
            FragmentTag.FRAGMENT_SETTINGS -> replaceFragment(settingsFragment, SettingsFragment.screen.toString())
            FragmentTag.FRAGMENT_DEVICE_DETAILS -> replaceFragment(deviceDetailsFragment, DeviceDetailsFragment.screen.toString())
            FragmentTag.FRAGMENT_EDIT_SITES -> replaceFragment(editSitesFragment, EditSitesFragment.fragmentType.toString())
            else -> {}
        }
    }

    /**
     * Example: the frame shows the site list and edit sites is requested. The transaction removes
     * the site list, adds a back stack entry named after its tag, adds the edit sites fragment
     * under EditSitesFragment.fragmentType and commits, all as one transaction.
     */
    private fun replaceFragment(fragment: Fragment?, tag: String) {
        val currentFragment = fragmentManager.findFragmentById(R.id.frame_layout_activity_main)
        // One transaction removes the current fragment and adds the new one
        var transaction: FragmentTransaction? = null
        if (currentFragment != null) {
            // A fragment that was never added has a null tag, so only an instance already placed
            // under the same tag makes this return with no change.
            if (fragment?.tag == currentFragment.tag) {
                return
            }
            Log.d("changeFragment", "removing ${currentFragment.tag}")
            transaction = fragmentManager.beginTransaction()
            transaction?.remove(fragmentManager.findFragmentById(R.id.frame_layout_activity_main)!!)
            // A back press that pops this entry undoes the whole transaction, which restores the
            // removed fragment.
            transaction?.addToBackStack(currentFragment.tag)
        }
        if (fragment != null) {
            if (transaction == null) {
                transaction = fragmentManager.beginTransaction()
            }
            Log.d("changeFragment", "adding $tag")
            transaction?.add(R.id.frame_layout_activity_main, fragment, tag)
            // commit is asynchronous, so the new fragment is not in the frame yet when this method
            // returns.
            transaction?.commit()
        }
    }

    fun closeDrawer() {
        drawerLayout?.closeDrawers()
    }

    /**
     * An open drawer closes; any screen but the site list returns to it through the view model;
     * on the site list the activity finishes.
     */
    fun onBackPressed() {
        if (drawerLayout?.isDrawerOpen(GravityCompat.START) == true) {
            closeDrawer()
        } else if (host.activityViewModel?.fragmentSwitcher?.value?.content != FragmentTag.FRAGMENT_SITE) {
            host.activityViewModel?.setFragment(FragmentTag.FRAGMENT_SITE)
        } else {
            activity.finish()
        }
    }

    private fun initFragments(bundle: Bundle?) {
        // The messages must be set first, because createConfigureWifiDialog reads their dialogTitle
        // and connectingToWifi. Without them both fall back to empty strings.
        host.activityViewModel?.setConfigMessages(createConfigMessages())
        when {
            // On restore, each lookup falls back to a fresh instance when its tag is not found.
            // deviceDetailsFragment is not restored here.
            bundle != null -> {
                serviceWorkerFragment = fragmentManager.findFragmentByTag("FragSerWrkRetained") as ServiceWorkerFragment? ?: ServiceWorkerFragment()
                attachServiceCallbacks()
                settingsFragment = (fragmentManager.findFragmentByTag(SettingsFragment.screen.toString()) as SettingsFragment?) ?: SettingsFragment.newInstance()
                siteFragment = (fragmentManager.findFragmentByTag(FragmentSite.fragmentTag.toString()) as FragmentSite?) ?: FragmentSite.createInstance()
                editSitesFragment = (fragmentManager.findFragmentByTag(EditSitesFragment.fragmentType.toString()) as EditSitesFragment?) ?: EditSitesFragment.newInstance()
                configureIpEnergizerFragment = (fragmentManager.findFragmentByTag(ConfigureIpEnergizerFragment.screen.toString()) as ConfigureIpEnergizerFragment?) ?: ConfigureIpEnergizerFragment.newInstance()
                // A new configure wifi dialog built in this branch takes its texts from the
                // messages set above.
                wifiScannerDialog = fragmentManager.findFragmentByTag("wifiScanner") as ProgressDialogFragment2? ?: createScanningDialog()
                configureWifiDialog = fragmentManager.findFragmentByTag("configureWifi") as ProgressDialogFragment2? ?: createConfigureWifiDialog()
                progressDialogConfig = fragmentManager.findFragmentByTag("configureIpDevice") as ProgressDialogFragment? ?: ProgressDialogFragment()
            }
            else -> {
                // On a fresh start nothing is looked up. Only the worker is added to the manager
                // here; the screens are added later by showFragment.
                serviceWorkerFragment = ServiceWorkerFragment()
                val transaction = fragmentManager.beginTransaction()
                transaction.add(serviceWorkerFragment!!, "FragSerWrkRetained")
                transaction.commit()
                // This runs the add now instead of later, so the worker is already in the manager
                // when this method returns.
                fragmentManager.executePendingTransactions()
                attachServiceCallbacks()
                settingsFragment = SettingsFragment.newInstance()
                siteFragment = FragmentSite.createInstance()
                editSitesFragment = EditSitesFragment.newInstance()
                configureIpEnergizerFragment = ConfigureIpEnergizerFragment.newInstance()
                wifiScannerDialog = createScanningDialog()
                configureWifiDialog = createConfigureWifiDialog()
                progressDialogConfig = ProgressDialogFragment()
            }
        }
    }

    /**
     * This is called right after the worker is obtained in both branches, so serviceConnector is
     * in place before bindService first builds the worker's lazy serviceWorker.
     * detachServiceCallbacks undoes all three assignments.
     */
    private fun attachServiceCallbacks() {
        serviceWorkerFragment?.callback = serviceCallbacks
        serviceWorkerFragment?.serviceConnector = serviceBinder
        serviceWorkerFragment?.valuesManager?.addListener(valuesCallbacks)
    }

    private fun setUpToolbar() {
        // The content view is set here, so the toolbar, drawer and navigation view lookups below
        // work only after this line. Until then drawerLayout is null, closeDrawer does nothing and
        // onBackPressed skips its drawer check.
        activity.setContentView( R.layout.activity_main)
        val toolbar = activity.findViewById<View>(R.id.toolbar) as Toolbar
        activity.setSupportActionBar(toolbar)
        drawerLayout = activity.findViewById(R.id.drawer_layout)
        val mDrawerToggle = ActionBarDrawerToggle(activity, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        drawerLayout?.addDrawerListener(mDrawerToggle)
        // This makes the toolbar's drawer icon match the drawer's current open or closed state.
        mDrawerToggle.syncState()
        val navigationView = activity.findViewById<NavigationView>(R.id.nav_view)
        navigationView.setNavigationItemSelectedListener(
            object : NavigationView.OnNavigationItemSelectedListener {
                override fun onNavigationItemSelected(menuItem: MenuItem): Boolean {
                    this@MainController.onMenuItemSelected(menuItem.itemId)
                    drawerLayout?.closeDrawer(GravityCompat.START)
                    // Returning true marks the item as handled, and the drawer closes after every
                    // selection.
                    return true
                }
            }
        )
    }

    fun onCreate(bundle: Bundle?) {
        // Fragments and config messages are set up before the drawer can deliver menu selections.
        initFragments(bundle)
        setUpToolbar()
    }

    /**
     * The connector is cleared and the values listener is removed, so the retained worker keeps no
     * reference to this activity's interfaces.
     */
    fun detachServiceCallbacks() {
        serviceWorkerFragment?.serviceConnector = null
        serviceWorkerFragment?.valuesManager?.removeListener(valuesCallbacks)
        serviceWorkerFragment?.callback = null
    }

    fun resumeServiceWork() {
        // Binding also moves any values the worker holds as pending into its values manager.
        serviceWorkerFragment?.bindService()
    }

    fun pauseServiceWork() {
        serviceWorkerFragment?.unbindService()
    }

    /**
     * This is the only place the device details fragment is set. initFragments never creates one.
     */
    fun setDeviceDetailsFragment(detailsFragment: DeviceDetailsFragment?) {
        deviceDetailsFragment = detailsFragment
    }
}
