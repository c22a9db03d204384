/*
 * Runs the main menu screen: the user's shop name and channel, a promotion banner slider, and a
 * three-column grid of function tiles built from the server's permission list. Each request (user,
 * locations, promotions, notifications, permissions) goes through apiClient, and most keep their
 * pending Call in a field so the next refresh cancels the old one first. A successful user
 * response replaces the stored QRBox user, redraws it and chains the locations and promotions
 * requests. A 401 response logs out and opens login. Unread notification counts flow from
 * getNotifications into the adapter, and only the notifications tile shows them; Otto bus events
 * trigger a recount.
 */
package com.dordator.qr.qrbox.oversea.qr_box_os.activity

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.afollestad.materialdialogs.MaterialDialog
import com.dordator.qr.qrbox.oversea.qr_box_os.QRBox
import com.dordator.qr.qrbox.oversea.qr_box_os.R
import com.dordator.qr.qrbox.oversea.qr_box_os.framework.events.ReceivedNotificationEvent
import com.dordator.qr.qrbox.oversea.qr_box_os.framework.http.MainThreadCallback
import com.dordator.qr.qrbox.oversea.qr_box_os.framework.model.Locations
import com.dordator.qr.qrbox.oversea.qr_box_os.framework.model.Notifications
import com.dordator.qr.qrbox.oversea.qr_box_os.framework.model.Promotions
import com.dordator.qr.qrbox.oversea.qr_box_os.framework.model.User
import com.dordator.qr.qrbox.oversea.qr_box_os.framework.service.ServiceLocator
import com.dordator.qr.qrbox.oversea.qr_box_os.model.UserPermission
import com.dordator.qr.qrbox.oversea.qr_box_os.model.UserPermissions
import com.dordator.qr.qrbox.oversea.qr_box_os.services.ResendQRService
import com.dordator.qr.qrbox.oversea.qr_box_os.services.ZoomService
import com.google.firebase.messaging.FirebaseMessaging
import com.squareup.otto.Bus
import com.squareup.otto.Subscribe

import kotlinx.android.synthetic.main.activity_main_menu.*
import kotlinx.android.synthetic.main.list_item_main.view.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import ss.com.bannerslider.banners.Banner
import ss.com.bannerslider.banners.RemoteBanner
import ss.com.bannerslider.events.OnBannerClickListener
import ss.com.bannerslider.views.BannerSlider

class MainMenuActivity : AbstractActivity() {

    /**
     * Tag for the error log written when scanQR fails.
     */
    private val TAG = MainMenuActivity::class.java.simpleName

    /**
     * Attached to the grid in onCreate and filled from two sources: loadUserPermission supplies
     * the tiles and displayUnReadNotification supplies the badge count.
     */
    private val adapter = MenuAdapter()

    /**
     * Gives the inner adapter and view holder the activity as context when they build intents.
     */
    private val context
        get() = this@MainMenuActivity

    /**
     * Assigned in onCreate before the early return for a missing user, so onActivityResult and the
     * zoom menu always find it initialized.
     */
    private lateinit var zoomService: ZoomService

    /**
     * Each of these Call fields holds the latest in-flight request of its kind, so starting a new
     * one cancels the previous response first. onDestroy cancels the user, promotions and
     * notifications calls.
     */
    private var userCall : Call<User>? = null

    private var promotionsCall : Call<Promotions>? = null

    private var notificationsCall : Call<Notifications>? = null

    private var permissionsCall : Call<UserPermissions>? = null

    private var usernameView : TextView? = null

    private var channelTextView : TextView? = null

    /**
     * Last promotions body received, or null. Banner clicks index into it by position, and a
     * non-null value tells the next response to clear the old banners first.
     */
    private var promotions : Promotions? = null

    private var bannerSlider : BannerSlider? = null


    private var mDialog: MaterialDialog? = null

    /**
     * Resolved through ServiceLocator on every access, so register and unregister reach whatever
     * Bus the locator holds at that moment.
     */
    private val bus
        get() = ServiceLocator.getInstance().getService(Bus::class.java)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_menu)
        // Registered before any request starts, so ReceivedNotificationEvent posts reach
        // onReceivedNotification from the start. onDestroy unregisters it.
        bus.register(this)


        supportActionBar?.let {
            it.setTitle(R.string.app_name)
        }

        usernameView = findViewById(R.id.usernameView)
        channelTextView = findViewById(R.id.channelTextView)
        bannerSlider = findViewById(R.id.banner_slider1)



        // The callback shows progressLayout while zoom starts. onResume hides it again when the
        // user comes back.
        zoomService = ZoomService(this, lifecycle, {
            progressLayout.visibility = View.VISIBLE
        })

        with(recyclerView){
            layoutManager = GridLayoutManager(context, 3)
            adapter = this@MainMenuActivity.adapter
        }

        bannerSlider?.setOnBannerClickListener(OnBannerSlideClickListener())
        // With no stored user there is nothing to show: onResume goes to login.
        if (QRBox.getInstance().user == null) return
        // Shows the stored user at once. updateUser then replaces it with the server copy and
        // redraws.
        displayUser()

        // onResume also calls updateUser right after, and that cancels this call through userCall.
        // So on first launch only the later request delivers.
        updateUser()

        startService(Intent(context, ResendQRService::class.java))
        loadUserPermission(QRBox.getInstance().user.countryId, QRBox.getInstance().user.accountType)

        getNotifications()

        // Set only when the screen was launched through create(context, true).
        // NotificationsActivity is then opened on top of the menu.
        if (intent.getBooleanExtra(EXTRA_NOTIFICATION, false)) {
            startActivity(Intent(context, NotificationsActivity::class.java))
        }
    }

    /**
     * Builds a three-choice list dialog for the video call tile. The dialog is dismissed after any
     * choice.
     */
    private fun openZoomMenu() {
        // The indexes follow the order of R.array.zoom_list: 0 starts zoom directly, and 1 and 2
        // open VideoAndCameraActivity as TYPE_VIDEO and TYPE_CAMERA.
        AlertDialog.Builder(this)
            .setItems(R.array.zoom_list, { di, i ->

                when (i) {
                    0 -> {
                        zoomService.startZoom()
                    }
                    1 -> {
                        startActivity(
                            Intent(this@MainMenuActivity, VideoAndCameraActivity::class.java)
                                .apply {
                                    putExtra(VideoAndCameraActivity.EXTRA_TYPE, VideoAndCameraActivity.TYPE_VIDEO)
                                }
                        )
                    }
                    2 -> {
                        startActivity(
                            Intent(this@MainMenuActivity, VideoAndCameraActivity::class.java)
                                .apply {
                                    putExtra(VideoAndCameraActivity.EXTRA_TYPE, VideoAndCameraActivity.TYPE_CAMERA)
                                }
                        )
                    }
                }
                di.dismiss()
            })
            .show()
    }

    /**
     * Builds topic names from the country id and user ids. For example, an "END" user with
     * countryId 5 and USERID 12 subscribes to "5-user-all" and "5-userId-12". A "TRD" user gets
     * four topics: country, channel, shop and user. Any other accountType subscribes to nothing.
     * This runs on every resume.
     */
    private fun subscribeTopics(){
        val user = QRBox.getInstance().user
        FirebaseMessaging.getInstance().isAutoInitEnabled = true

        if (user.accountType == "END"){
            FirebaseMessaging.getInstance().subscribeToTopic("${user.countryId}-user-all")
            FirebaseMessaging.getInstance().subscribeToTopic("${user.countryId}-userId-${user.USERID}")
        } else if (user.accountType == "TRD") {
            FirebaseMessaging.getInstance().subscribeToTopic("${user.countryId}-all")
            FirebaseMessaging.getInstance().subscribeToTopic("${user.countryId}-channel-${user.CHANNEL_ID}")
            FirebaseMessaging.getInstance().subscribeToTopic("${user.countryId}-shop-${user.COMPANY_ID}")
            FirebaseMessaging.getInstance().subscribeToTopic("${user.countryId}-userId-${user.USERID}")
        }

    }

    private fun getPromotions(){

        promotionsCall?.cancel()
        // Channel and company ids of zero or below are sent as -1. For example, CHANNEL_ID 0
        // becomes -1 and 7 stays 7. The country id is sent as an Int and the account type as is.
        val call = apiClient.getPromotions(1,
                QRBox.getInstance().user.CHANNEL_ID.let { if (it <= 0) -1 else it },
                QRBox.getInstance().user.companyID.let { if (it <= 0) -1 else it},
                QRBox.getInstance().user.countryId.toInt(),
                QRBox.getInstance().user.accountType
        )

        // If apiClient returns a null Call, promotionsCall becomes null and nothing is enqueued.
        promotionsCall = call?.apply {
            enqueue(object : Callback<Promotions> {
                override fun onResponse(call: Call<Promotions>, response: Response<Promotions>) {
                    // Clears the banners whenever an earlier response was stored, even if this
                    // response later fails.
                    if (promotions != null){
                        bannerSlider?.removeAllBanners()
                    }
                    // Retrofit gives a null body for non-2xx responses. After an error, promotions
                    // is null and banner clicks open nothing.
                    promotions = response.body()

                    if (response.isSuccessful) {
                        val banners = arrayListOf<Banner>()
                        promotions?.let { list ->
                            list.forEach {
                                banners.add(RemoteBanner(it.imageUrl)
                                        .setScaleType(ImageView.ScaleType.FIT_CENTER))
                            }

                            // With zero or one banner the slider gets the long interval 360000.
                            // Two or more banners rotate at 10000.
                            if (banners.size <= 1) {
                                bannerSlider?.interval = 360000
                            } else {
                                bannerSlider?.interval = 10000
                            }
                        }

                        // Runs on any successful response, so an empty or null body sets an empty
                        // banner list.
                        bannerSlider?.setBanners(banners)
                    }
                }

                override fun onFailure(call: Call<Promotions>, t: Throwable) {
                }
            })
        }
    }

    /**
     * Otto calls this for each posted ReceivedNotificationEvent. Refetching recomputes the unread
     * badge.
     */
    @Subscribe
    fun onReceivedNotification(event: ReceivedNotificationEvent){
        getNotifications()
    }


    /**
     * The result replaces the whole tile list through addAll. This call is not cancelled in
     * onDestroy.
     */
    private fun loadUserPermission(countryId : Int, accountType : String){
        permissionsCall?.cancel()
        permissionsCall = apiClient.getFunctionByCountry(countryId, accountType)
        permissionsCall?.apply {
            enqueue(object : MainThreadCallback<UserPermissions>(this@MainMenuActivity){
                override fun onSuccess(result: UserPermissions) {
                    adapter.addAll(result)

                }
            })
        }
    }

    /**
     * Fetches the current user from apiClient.me. Network failures are only logged, and the stored
     * user stays as it was.
     */
    private fun updateUser(){
        userCall?.cancel()
        userCall = apiClient.me
        userCall?.apply {
            enqueue(object : Callback<User> {
                override fun onResponse(call: Call<User>, response: Response<User>) {
                    if (response.isSuccessful) {
                        response.body()?.let {
                            // Stored before displayUser and getPromotions run, because both read
                            // the user from QRBox rather than from this response.
                            QRBox.getInstance().user = it
                            displayUser()

                            // Locations and promotions depend on the company, channel and country
                            // ids, so they are refetched with the fresh values.
                            updateLocations(it.companyID)
                            getPromotions()

                        }
                    }else if (response.code() == 401) {
                            // A 401 means the session is no longer accepted. Other error codes are
                            // ignored.
                            openLogin()
                    }
                }

                override fun onFailure(call: Call<User>, t: Throwable) {
                    Log.d("ERROR ", t.message)
                }

            })
        }

    }

    /**
     * Not kept in a field, so it is never cancelled. On success the QRBox shop locations are
     * replaced; on failure or an error code the previous value stays.
     */
    private fun updateLocations(companyID: Int) {

        apiClient.findQRCompanyById(companyID).enqueue(object : Callback<Locations> {
            override fun onResponse(call: Call<Locations>, response: Response<Locations>) {
                if (response.isSuccessful)
                    QRBox.getInstance().shopLocations = response.body()
            }

            override fun onFailure(call: Call<Locations>, t: Throwable) {
            }
        })
    }

    /**
     * Clears the session, opens login and finishes the menu, so Back does not return to it.
     */
    private fun openLogin(){
        QRBox.getInstance().logout()
        startActivity(Intent(this, LoginActivity::class.java))
        finish()

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_main, menu)

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        val id = item?.itemId
        when(id){
            R.id.action_setting -> {
                // Opened for a result. RESULT_OK with REQUEST_SETTING makes onActivityResult
                // relaunch this screen.
                startActivityForResult(Intent(context, OtherMenuActivity::class.java), REQUEST_SETTING)
            }

        }

        // The superclass result is returned for every item, including the settings action.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Uses the same id rules as getPromotions: ids of zero or below become -1. Any non-null body,
     * even from an error response, updates the badge.
     */
    private fun getNotifications(){
        notificationsCall?.cancel()

        val call = apiClient.getNotifications(
                1,
                QRBox.getInstance().user.CHANNEL_ID.let { if (it <= 0) -1 else it },
                QRBox.getInstance().user.companyID.let { if (it <= 0) -1 else it},
                QRBox.getInstance().user.countryId.toInt(),
                QRBox.getInstance().user.accountType
        )

        notificationsCall = call?.apply {
            enqueue(object : Callback<Notifications> {
                override fun onResponse(call: Call<Notifications>, response: Response<Notifications>) {
                    response.body()?.let {
                        displayUnReadNotification(it)
                    }
                }

                override fun onFailure(call: Call<Notifications>, t: Throwable) {
                }

            })
        }

    }

    /**
     * Counts notifications whose id, as a string, is not in the read collection. For example, ids
     * 3, 4 and 5 against a read set holding "4" give 2.
     */
    private fun displayUnReadNotification(notifications : Notifications){

        var numberOfUnReadNotification = 0
        val readedNotification = QRBox.getInstance().readedNotification
        notifications.forEach {
            if (!readedNotification.contains("${it.id}"))
                numberOfUnReadNotification++
        }

        adapter.setNumberOfUnReadNotification(numberOfUnReadNotification)
    }

    /**
     * An "END" account shows the end-user channel label. Otherwise a channel named "Dealer" uses
     * the localized dealer string. Any other name is replaced by a fixed Korean label when the
     * locale language is "ko", and shown as is otherwise.
     */
    private fun displayUser(){
        val user = QRBox.getInstance().user
        usernameView?.text = user.SHOPNAME

        if (user.accountType == "END") {
            channelTextView?.text = getString(R.string.home_channel_label, getString(R.string.channel_end_user))

        } else {
            var cname = user.CHANNEL_NAME
            if (cname == "Dealer"){
                cname = getString(R.string.channel_dealer)
            }else{
                val locale = QRBox.getInstance().getLocale(this)
                if (locale.language == "ko") {
                    cname = "소매점"
                }
            }

            channelTextView?.text = getString(R.string.home_channel_label, cname)
        }
    }

    /**
     * Adds the permission to permissionsList when it is not granted. It returns false only when
     * the permission is missing and Android says a rationale should be shown, which tells scanQR
     * to explain it first.
     */
    private fun addPermission(permissionsList: MutableList<String>, permission: String): Boolean {
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(permission)
            return !ActivityCompat.shouldShowRequestPermissionRationale(this, permission)
        } else {
            return true
        }
    }

    /**
     * The positive button runs okListener. The negative button just closes the dialog. Both reuse
     * the logout confirmation labels.
     */
    private fun showMessageOKCancel(message: String, okListener: DialogInterface.OnClickListener) {
        AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.text_logout_confirm_yes, okListener)
                .setNegativeButton(R.string.text_logout_confirm_no, null)
                .create()
                .show()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // 20007 must match the request code passed to requestPermissions in scanQR. A single
        // denied permission, or an interrupted prompt with no results, keeps the scanner closed.
        if (requestCode == 20007) {
            // Any denied entry blocks the scanner, and an empty result array, as from a cancelled
            // prompt, does too.
            var noPermission = false
            grantResults.forEach {
                if (it == PackageManager.PERMISSION_DENIED)
                    noPermission = true
            }

            if (!noPermission && grantResults.isNotEmpty())
                startActivity(Intent(this, ScanQRActivity::class.java))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Settings returned OK: the activity finishes and restarts with its own intent, rebuilding
        // the whole screen.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_SETTING) {
            val intent = getIntent()
            finish()
            startActivity(intent)
        }

        // The notifications screen is opened with REQUEST_ZOOM, so an OK result from it starts
        // zoom here.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_ZOOM) {
            zoomService.startZoom()
        }

    }

    /**
     * Runs after onCreate and on every return to the screen. It hides the zoom progress overlay,
     * sends a logged-out user to login, and otherwise refreshes all server data and topic
     * subscriptions.
     */
    override fun onResume() {
        super.onResume()

        progressLayout.visibility = View.GONE

        val user = QRBox.getInstance().user

        if (user == null) {
            openLogin()
        } else {
            updateLocations(user.companyID)
            updateUser()

            getPromotions()
            subscribeTopics()
            getNotifications()

            loadUserPermission(QRBox.getInstance().user.countryId, QRBox.getInstance().user.accountType)

            // Dismisses mDialog if it is still showing when the screen resumes.
            if (mDialog != null && mDialog!!.isShowing) {
                mDialog!!.dismiss()
            }

        }



    }

    override fun onDestroy() {
        userCall?.cancel()
        promotionsCall?.cancel()
        notificationsCall?.cancel()
        bus.unregister(this)
        super.onDestroy()
    }


    /**
     * Opens the URL of the promotion at the clicked position. Any exception, such as no app able
     * to view the URL, is swallowed.
     */
    private inner class OnBannerSlideClickListener : OnBannerClickListener {

        override fun onClick(position: Int) {
            try {
                // getOrNull returns null for a position past the list or when promotions is null,
                // so the click does nothing.
                val promotion = promotions?.getOrNull(position)

                if (promotion != null) {
                    startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse(promotion.url)))
                }
            } catch (e: Exception) {
            }

        }
    }

    /**
     * Collects the location, phone, storage and camera permissions that are not yet granted. If
     * none is missing, the scanner opens at once. Otherwise the result arrives in
     * onRequestPermissionsResult with request code 20007.
     */
    private fun scanQR() {
        try {
            val permissionsNeeded = ArrayList<String>()
            val permissionsList = ArrayList<String>()

            if (!addPermission(permissionsList, Manifest.permission.ACCESS_FINE_LOCATION))
                permissionsNeeded.add(getString(R.string.txt_permission_req_location))

            if (!addPermission(permissionsList, Manifest.permission.ACCESS_COARSE_LOCATION))
                permissionsNeeded.add(getString(R.string.txt_permission_req_location))

            if (!addPermission(permissionsList, Manifest.permission.READ_PHONE_STATE))
                permissionsNeeded.add(getString(R.string.txt_permission_req_phone))

            if (!addPermission(permissionsList, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                permissionsNeeded.add(getString(R.string.txt_permission_req_storage))

            if (!addPermission(permissionsList, Manifest.permission.READ_EXTERNAL_STORAGE))
                permissionsNeeded.add(getString(R.string.txt_permission_req_storage))

            if (!addPermission(permissionsList, Manifest.permission.CAMERA))
                permissionsNeeded.add(getString(R.string.txt_permission_req_camera))

            // Missing permissions that need no rationale are requested without a dialog. Any that
            // need one first show the explanation dialog.
            if (permissionsList.size > 0) {
                if (permissionsNeeded.size > 0) {
                    // Need Rationale
                    var message = getString(R.string.txt_permission_req_header) + permissionsNeeded[0]

                    // Appends the remaining labels separated by ", ". The range is empty when
                    // there is only one label.
                    for (i in 1..permissionsNeeded.size - 1)
                        message += ", " + permissionsNeeded[i]

                    showMessageOKCancel(message,
                            DialogInterface.OnClickListener { dialog, which ->
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                                    // Runtime requests exist only from API 23 (M) on. Below that,
                                    // nothing is requested and the scanner does not open from
                                    // here.
                                    requestPermissions(permissionsList.toTypedArray(), 20007)
                            })
                    // Stops here so the request happens only after the user accepts the dialog.
                    return
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    requestPermissions(permissionsList.toTypedArray(), 20007)
                return
            }


            startActivity(Intent(this, ScanQRActivity::class.java))

        } catch (e: Exception) {
            Log.e(TAG, "CheckAndRequestPermission : " + e.toString())
        }

    }


    /**
     * Keeps one shared unread count for all holders. Each setter calls notifyDataSetChanged, which
     * rebinds every tile, so the badge and the tile list update together.
     */
    private inner class MenuAdapter : RecyclerView.Adapter<MenuViewHolder>() {

        private val items = ArrayList<UserPermission>()
        private var numberOfUnReadNotification = 0


        internal fun addAll(list : List<UserPermission>?) {
            items.clear()
            // A null list clears all tiles.
            items.addAll(list ?: arrayListOf())
            notifyDataSetChanged()
        }

        internal fun setNumberOfUnReadNotification(numberOfUnReadNotification : Int){
            this.numberOfUnReadNotification = numberOfUnReadNotification
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MenuViewHolder {
            return MenuViewHolder(LayoutInflater
                    .from(parent.context)
                    .inflate(R.layout.list_item_main, parent, false))
        }

        override fun onBindViewHolder(holder: MenuViewHolder, position: Int) {
            holder.bindData(items[position], numberOfUnReadNotification)
        }

        override fun getItemCount(): Int {
            return items.size
        }

    }

    private inner class MenuViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        /**
         * Kept from the last bind so onClick acts on the tile currently shown in this recycled
         * holder.
         */
        private var userPermission : UserPermission? = null

        init {
            itemView.setOnClickListener(this)

        }

        /**
         * Holders are recycled, so the tile is shown again (tile 7 hides it) and every branch sets
         * the badge visibility. Only tile 4 can show it, with the unread count as text.
         */
        internal fun bindData(userPermission: UserPermission, unread: Int) {
            this.userPermission = userPermission
            itemView.visibility = View.VISIBLE

            when (userPermission.FunctionID) {
                    1 -> {
                        itemView.indicatorView.visibility = View.GONE
                        itemView.imageView.setImageResource(R.drawable.icon_home_qr)
                        itemView.titleTextView.setText(R.string.main_scan_qr)

                    }
                    2 -> {
                        itemView.indicatorView.visibility = View.GONE
                        itemView.imageView.setImageResource(R.drawable.icon_home_redeem)
                        itemView.titleTextView.setText(R.string.main_redeem)

                    }
                    3 -> {
                        itemView.indicatorView.visibility = View.GONE
                        itemView.imageView.setImageResource(R.drawable.icon_home_activity)
                        itemView.titleTextView.setText(R.string.main_activity)

                    }
                    4 -> {
                        itemView.imageView.setImageResource(R.drawable.icon_home_notification)
                        itemView.titleTextView.setText(R.string.main_notifications)
                        if (unread > 0) {
                            itemView.indicatorView.visibility = View.VISIBLE
                            itemView.indicatorView.text = "${unread}"
                        } else {
                            itemView.indicatorView.visibility = View.GONE
                        }

                    }
                    5 -> {
                        itemView.indicatorView.visibility = View.GONE
                        itemView.imageView.setImageResource(R.drawable.icon_home_myqr)
                        itemView.titleTextView.setText(R.string.main_my_qr)

                    }
                    6 -> {
                        itemView.indicatorView.visibility = View.GONE
                        itemView.imageView.setImageResource(R.drawable.icon_home_chat)
                        itemView.titleTextView.setText(R.string.main_line_at)

                    }
                    7 -> {
                        itemView.indicatorView.visibility = View.GONE
                        itemView.imageView.setImageResource(R.drawable.icon_home_zoom1)
                        itemView.titleTextView.setText(R.string.main_video_call)
                        itemView.visibility = View.GONE

                    }

            }
        }

        /**
         * Dispatches on FunctionID, using the same ids that bindData uses to draw each tile.
         * Clicks before the first bind do nothing.
         */
        override fun onClick(v: View) {
            userPermission?.let {
                when (it.FunctionID) {
                    // Goes through the permission check rather than opening the scanner directly.
                    1 -> { scanQR() }
                    2 -> { startActivity(Intent(context, SummaryActivity::class.java)) }
                    3 -> { startActivity(Intent(context, HistoryTabActivity::class.java))}
                    // Started for a result with REQUEST_ZOOM, so an OK result from the
                    // notifications screen starts zoom in onActivityResult.
                    4 -> { startActivityForResult(Intent(context, NotificationsActivity::class.java), REQUEST_ZOOM)}
                    5 -> { startActivity(Intent(context, MyQRCodeActivity::class.java))}
                    6 -> {
                        try {
                            // Opens the chat URL from the permission entry. Failures, such as a
                            // missing handler or a null URL, are swallowed.
                            startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse(it.LineAt_URL)))
                        } catch (e: Exception) { }
                    }
                    7 -> {
                        openZoomMenu()
                    }
                }
            }

        }
    }








    companion object {

        private const val EXTRA_NOTIFICATION = "extra-notification"
        /**
         * The request codes 6452 and 213 are distinct, so onActivityResult can tell settings and
         * notifications results apart.
         */
        private const val REQUEST_SETTING = 6452

        private const val REQUEST_ZOOM = 213

        /**
         * Builds the launch intent. When openNotification is true, onCreate opens the
         * notifications screen right after the menu is set up.
         */
        fun create(context: Context, openNotification : Boolean) : Intent {
            return Intent(context, MainMenuActivity::class.java)
                .apply {
                    putExtra(EXTRA_NOTIFICATION, openNotification)
                }
        }

    }


}
