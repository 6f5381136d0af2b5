/*
 * Hosts the guide app's start screen: a fragment area that shows a download screen, a guide list
 * or a map, plus a navigation drawer, a top menu button, a map/list switch button, a redeem bar
 * and a notification button. On a first start without data, the catalog and marker managers'
 * update streams drive the flow: a catalog update triggers a marker update, and the marker update
 * replaces the download screen with the default view. The drawer menu is either inflated from a
 * fixed XML menu or built from the catalog's menu list. Clicks from either source go through
 * onNavigationItemSelected and onMenuClicked.
 */
package com.cynovik.guide.normal;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.cynovik.guide.AboutActivity;
import com.cynovik.guide.BuildConfig;
import com.cynovik.guide.GuideApp;
import com.cynovik.guide.MarkerPage;
import com.cynovik.guide.R;
import com.cynovik.guide.WebViewActivity;
import com.cynovik.guide.fragment.DownloadFrag;
import com.cynovik.guide.fragment.GoogleServiceErrorDialog;
import com.cynovik.guide.fragment.GuideMapFrag;
import com.cynovik.guide.fragment.NetworkErrorDialog;
import com.cynovik.guide.fragment.RedeemFragment;
import com.cynovik.guide.game.Settings;
import com.cynovik.guide.manager.BlogManager;
import com.cynovik.guide.util.MenuUrlUtil;
import com.cynovik.museum.BlogActivity;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.AppNotification;
import com.cynovik.sdk.core.model.LfyCatalogItem;
import com.cynovik.sdk.core.model.MapMarker;
import com.cynovik.sdk.core.model.MenuItemType;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Serves as the callback target for the list fragment, the map fragment and the redeem fragment,
 * and as the drawer's item listener, so all their open/redeem actions end in the methods below.
 */
public class MainActivity extends AppCompatActivity implements GuideListFrag.GuideListFragCallback, GuideMapFrag.GuideMapCallback, RedeemFragment.RedeemCallback, NavigationView.OnNavigationItemSelectedListener {
    private static final String TAG = MainActivity.class.getName();
    /**
     * Passed to the Google services error dialog; onActivityResult matches it to show the default
     * view once Play services are fixed.
     */
    static final int REQUEST_CODE_GOOGLE_PLAY = 12;

    private DrawerLayout mDrawer;
    private NavigationView mNavigationView;
    private SwitchModeButton mSwitchModeButton;
    private ImageView mBtnNotification;

    /**
     * Holds the four update subscriptions made in observeDownloading; disposed in onDestroy.
     */
    private CompositeDisposable mDisposable;

    /**
     * Used to delay resetBtnMenu by 500 ms after back-stack pops and map switches.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        LfyMaster.LfyCatalogManager catalogManager = LfyMaster.getInstance().getCatalogManager();
        LfyMaster.LfyMarkerManager markerManager = LfyMaster.getInstance().getMarkerManager();
        // The app counts as ready only when both the catalog and the markers are loaded; otherwise
        // the download fragment is shown first.
        boolean isReady = catalogManager.isInitialized() && markerManager.isInitialized();

        // Subscriptions are made before the buttons and drawer exist; the handlers deliver on the
        // main thread and check or use mSwitchModeButton and mNavigationView.
        observeDownloading();
        initBtns();
        // Any push or pop of the back stack can add or remove the "sublist" fragment, which
        // changes the menu button icon.
        getSupportFragmentManager().addOnBackStackChangedListener(this::resetBtnMenu);

        // On re-creation the fragment manager restores the existing fragments, so a fragment is
        // only added on a fresh start.
        if (savedInstanceState == null) {
            if (!isReady) {
                hideRedeemBar();
                // The "download" tag is checked in many places (back key, switch button, update
                // handlers) to tell whether the first download is still running.
                getSupportFragmentManager().beginTransaction().add(R.id.frag_container, new DownloadFrag(), "download").commit();
            } else {
                // If Play services are missing, the error dialog is shown instead, and
                // onActivityResult shows the default view after it succeeds.
                if (checkGoogleService()) {
                    showDefaultView();
                }
            }
        }

        mDrawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, mDrawer, R.string.btn_drawer_menu, R.string.btn_drawer_menu);
        mDrawer.addDrawerListener(toggle);
        toggle.syncState();

        mNavigationView = findViewById(R.id.nav_view);
        mNavigationView.setNavigationItemSelectedListener(this);
        initNavigationMenus(mNavigationView);

        // The catalog is checked on every start; when not ready, markers are checked later from
        // the catalog update handler, since the download fragment is then present.
        catalogManager.checkUpdate();
        if (isReady) {
            markerManager.checkUpdate();
            BlogManager.getInstance().checkUpdate();

            if (catalogManager.getCatalogItems() == null) {
                // Without catalog items there is nothing to switch between, so the map/list button
                // is hidden.
                mSwitchModeButton.setVisibility(View.GONE);
            }
        } else {
            mSwitchModeButton.setVisibility(View.GONE);
        }
    }

    /**
     * Three cases: the "lauschtour2" flavor always hides the delete item; other non-Lauschtour
     * builds show it only when some guide is cached; Lauschtour builds of any other flavor leave
     * its visibility unchanged.
     */
    private void checkDeleteMenu() {
        MenuItem deleteContent = mNavigationView.getMenu().findItem(R.id.nav_delete_tours);
        if (StringUtils.equals(BuildConfig.FLAVOR, "lauschtour2")) {
            if (deleteContent != null) {
                deleteContent.setVisible(false);
            }
        } else if (!GuideApp.isLauschtour()) {
            if (deleteContent != null) {
                deleteContent.setVisible(LfyMaster.getInstance().getDownloadManager().hasCachedAnyGuide());
            }
        }
    }

    /**
     * Rebuilds the drawer menu from scratch each time it is called, so it can run again after
     * every catalog update. With exactly one server menu item the menu stays empty and the top
     * button runs that item directly.
     */
    private void initNavigationMenus(@NonNull NavigationView navigationView) {
        Menu menu = navigationView.getMenu();
        menu.clear();
        List<com.cynovik.sdk.core.model.MenuItem> menus = LfyMaster.getInstance().getCatalogManager().getMenus();
        if (menus == null) {
            // old app config. keep it for old apps.
            MenuInflater inflater = new MenuInflater(this);
            inflater.inflate(R.menu.activity_main_drawer, menu);

            // Only needed here for the XML menu; for server menus the delete item is adjusted
            // later by the cache-status handler.
            checkDeleteMenu();

            if (BuildConfig.CONTACT_EMAIL == null) {
                menu.findItem(R.id.nav_feedback).setVisible(false);
            }

            if (!BlogManager.getInstance().isBlogAvailable()) {
                MenuItem aboutMenu = menu.findItem(R.id.nav_about);
                aboutMenu.setVisible(false);
            }

            if (!BuildConfig.SHOW_REDEEM) {
                MenuItem redeemGroup = menu.findItem(R.id.nav_redeem);
                redeemGroup.setVisible(false);
            }

            // Same login/scoreboard logic as in onResume: with a non-blank user id the item reads
            // "logout" and the scoreboard is shown.
            Settings settings = Settings.getInstance();
            boolean hasUserId = StringUtils.isNotBlank(settings.getUserId());
            MenuItem loginMenu = menu.findItem(R.id.nav_logout);
            if (loginMenu != null) {
                loginMenu.setTitle(hasUserId ? R.string.logout : R.string.login);
            }
            MenuItem scoreboard = menu.findItem(R.id.nav_scoreboard);
            if (scoreboard != null) {
                scoreboard.setVisible(hasUserId);
            }

            try {
                // Opening the asset only tests that it exists; a missing file throws IOException
                // and hides the imprint item.
                getResources().getAssets().open("about_company.html").close();
            } catch (IOException e) {
                menu.findItem(R.id.nav_imprint).setVisible(false);
            }
        } else if (menus.size() != 1) {
            // The order maps back to the menu index in onNavigationItemSelected.
            int order = 1;
            // Item types SERVICES, GUIDES, MAP and UNKNOWN, and items whose URL MenuUrlUtil cannot
            // handle, are not added but still use up an order number. Example: for [URL, MAP,
            // BLOG] the URL gets order 1 and the blog order 3, and selecting the blog reads
            // menus.get(2).
            for (com.cynovik.sdk.core.model.MenuItem menuInfo : menus) {
                if (menuInfo.getMenuType() == MenuItemType.DELETE_CONTENT && StringUtils.equals(BuildConfig.FLAVOR, "lauschtour2")) {
                    continue;
                }

                if (menuInfo.getMenuType() == MenuItemType.SCOREBOARD) {
                    // The scoreboard is added without the URL check and gets the fixed id so
                    // onResume can find it and toggle it by login state.
                    menu.add(Menu.NONE, R.id.nav_scoreboard, order, menuInfo.getTitle(LfyMaster.getInstance().getDefaultLocale()));
                } else if (menuInfo.getMenuType() != MenuItemType.SERVICES && menuInfo.getMenuType() != MenuItemType.GUIDES && menuInfo.getMenuType() != MenuItemType.MAP && menuInfo.getMenuType() != MenuItemType.UNKNOWN
                        && MenuUrlUtil.INSTANCE.canHandleUrl(menuInfo.getUrl())) {
                    int itemId = Menu.NONE;
                    if (menuInfo.getMenuType() == MenuItemType.DELETE_CONTENT) {
                        // The fixed id lets checkDeleteMenu find this item when the cache status
                        // changes.
                        itemId = R.id.nav_delete_tours;
                    }
                    menu.add(Menu.NONE, itemId, order, menuInfo.getTitle(LfyMaster.getInstance().getDefaultLocale()));
                }
                order++;
            }
        }

        // The number of menus decides the button icon (info for one menu, drawer arrow otherwise),
        // so it is refreshed after each rebuild.
        resetBtnMenu();
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back first closes the drawer; while the first download runs it sends the task to the
        // background instead of finishing the activity or popping the download screen.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if (getSupportFragmentManager().findFragmentByTag("download") != null) {
            moveTaskToBack(true);
        } else {
            super.onBackPressed();
        }
        // Runs after every path, as a pop may have removed the "sublist" fragment.
        resetBtnMenu();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result from the Play services dialog shows the view; cancelling leaves
        // the current screen as it is.
        if (requestCode == REQUEST_CODE_GOOGLE_PLAY && resultCode == Activity.RESULT_OK) {
            showDefaultView();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The returned flag is ignored here; the call only shows the error dialog when services
        // are unavailable.
        checkGoogleService();

        // The user id in Settings can differ from when the menu was built, so the login title and
        // scoreboard visibility are re-read on every resume.
        if (mNavigationView != null && mNavigationView.getMenu() != null) {
            Settings settings = Settings.getInstance();
            boolean hasUserId = StringUtils.isNotBlank(settings.getUserId());
            MenuItem loginMenu = mNavigationView.getMenu().findItem(R.id.nav_logout);
            if (loginMenu != null) {
                loginMenu.setTitle(hasUserId ? R.string.logout : R.string.login);
            }
            MenuItem scoreboard = mNavigationView.getMenu().findItem(R.id.nav_scoreboard);
            if (scoreboard != null) {
                scoreboard.setVisible(hasUserId);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing stops the update handlers from touching views and fragments of a destroyed
        // activity; nulling guards against a second dispose.
        if (mDisposable != null) {
            mDisposable.dispose();
            mDisposable = null;
        }
    }

    private void observeDownloading() {
        LfyMaster.LfyCatalogManager catalogManager = LfyMaster.getInstance().getCatalogManager();
        LfyMaster.LfyMarkerManager markerManager = LfyMaster.getInstance().getMarkerManager();
        LfyMaster.LfyAnnouncementManager announcementManager = LfyMaster.getInstance().getAnnouncementManager();

        // Combines four streams, each observed on the main thread so the handlers may change views
        // and fragments.
        mDisposable = new CompositeDisposable(
                catalogManager.observeUpdates()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(catalog -> {
                            // An update that still leaves the catalog uninitialized is treated as
                            // a network failure; showing the dialog after the state is saved
                            // throws IllegalStateException, which is ignored, and the menus are
                            // not rebuilt.
                            if (!catalogManager.isInitialized()) {
                                try {
                                    NetworkErrorDialog.newInstance(true).show(getSupportFragmentManager(), "error_dialog");
                                } catch (IllegalStateException e) {
                                }

                                return;
                            }

                            if (getSupportFragmentManager().findFragmentByTag("download") != null) {
                                // During the first download the catalog is followed by a marker
                                // update; the marker handler below then leaves the download
                                // screen.
                                LfyMaster.getInstance().getMarkerManager().checkUpdate();
                            }
                            initNavigationMenus(mNavigationView);

                            if (mSwitchModeButton != null) {
                                List<LfyCatalogItem> items = catalog.getCatalogItems();
                                // A catalog with a null item list hides the switch button, the
                                // same rule onCreate applies at start.
                                mSwitchModeButton.setVisibility(items != null ? View.VISIBLE : View.GONE);
                            }
                        }),
                LfyMaster.getInstance().getDownloadManager().observeCacheStatus()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(files -> {
                            // Adding or removing cached guides changes whether the delete item is
                            // visible.
                            checkDeleteMenu();
                        }),
                markerManager.observeUpdates()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(markers -> {
                            // Acts only while the download screen is shown; the default view
                            // replaces it in the fragment container, so later marker updates do
                            // nothing here.
                            if (getSupportFragmentManager().findFragmentByTag("download") != null) {
                                if (checkGoogleService()) {
                                    showRedeemBar();
                                    showDefaultView();
                                }

                                // The blog update runs even when Play services are missing and the
                                // default view was not shown.
                                BlogManager.getInstance().checkUpdate();
                            }
                        }),
                announcementManager.observeUpdates()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                application -> {
                                    updateNotificationBtn();

                                    // Notifications open automatically only on the app's first
                                    // opening.
                                    if (GuideApp.sOpenFirstTime) {
                                        showNotification();
                                    }

                                    MenuItem aboutMenu = mNavigationView.getMenu().findItem(R.id.nav_about);
                                    if (aboutMenu != null) {
                                        // The about item follows whether announcement 0 is loaded.
                                        aboutMenu.setVisible(announcementManager.isInitialized(0));
                                    }
                                }
                        )
        );
    }

    @Override
    public void openGuide(LfyCatalogItem info) {
        openGuide(info, false);
    }

    @Override
    public void openMarker(MapMarker info) {
        // Markers without an index page have nothing to show, so the tap is ignored.
        if (info.getIndexPage() != null) {
            startActivity(new Intent(this, MarkerPage.class).putExtra("com.cynovik.guide.extra.marker", info));
        }
    }

    @Override
    public void redeemCode(String code) {
        // The redeem fragment is laid over the whole drawer layout and put on the back stack, so
        // back or the menu button pops it. A null code opens it without a prefilled code.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.drawer_layout, RedeemFragment.newInstance(code), "redeem_dialog")
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .addToBackStack("redeem")
                .commit();
    }

    /**
     * Picks one of three icons: back while a "sublist" fragment exists, info when the server sent
     * exactly one menu, otherwise a drawer arrow, white on a dark navigation bar and the text
     * colour otherwise.
     */
    private void resetBtnMenu() {
        ImageView btnMenu = findViewById(R.id.btn_menu);
        if (getSupportFragmentManager().findFragmentByTag("sublist") != null) {
            btnMenu.setImageResource(R.drawable.button_back);
        } else {
            List<com.cynovik.sdk.core.model.MenuItem> menus = LfyMaster.getInstance().getCatalogManager().getMenus();
            if (menus != null && menus.size() == 1) {
                btnMenu.setImageResource(R.drawable.button_info);
            } else {
                DrawerArrowDrawable arrow = new DrawerArrowDrawable(this);
                if (GuideApp.sIsDarkNavBar) {
                    arrow.setColor(Color.WHITE);
                } else {
                    arrow.setColor(ResourcesCompat.getColor(getResources(), R.color.ios_text_color, getTheme()));
                }
                btnMenu.setImageDrawable(arrow);
            }
        }
    }

    private void initBtns() {
        // The button first acts as back: if a back-stack entry was popped, the icon is refreshed
        // after 500 ms; only with an empty back stack does it run the single menu or toggle the
        // drawer.
        findViewById(R.id.btn_menu).setOnClickListener(v -> {
            if (getSupportFragmentManager().popBackStackImmediate()) {
                handler.postDelayed(() -> resetBtnMenu(), 500);
            } else {
                List<com.cynovik.sdk.core.model.MenuItem> menus = LfyMaster.getInstance().getCatalogManager().getMenus();
                if (menus != null && menus.size() == 1) {
                    onMenuClicked(menus.get(0));
                } else if (mDrawer.isDrawerOpen(GravityCompat.START)) {
                    mDrawer.closeDrawer(GravityCompat.START);
                } else {
                    mDrawer.openDrawer(GravityCompat.START);
                }
            }
        });

        // Lauschtour builds use a text button, others an image button; the chosen wrapper makes
        // its view visible.
        if (GuideApp.isLauschtour()) {
            mSwitchModeButton = new TextViewSwitchButton(findViewById(R.id.btn_map_text));
        } else {
            mSwitchModeButton = new ImageViewSwitchButton(findViewById(R.id.btn_map_image));
        }

        mSwitchModeButton.setOnClickListener(v -> {
            FragmentManager fManager = getSupportFragmentManager();
            Fragment downloadFrag = fManager.findFragmentByTag("download");
            // Switching is blocked while the first download is running.
            if (downloadFrag != null) {
                return;
            }
            // If the list is showing, switch to the map; in every other case (map or nothing)
            // switch to the list.
            if (fManager.findFragmentByTag("list") != null) {
                switchToMap();
            } else {
                switchToList();
            }
        });

        findViewById(R.id.btn_redeem_invitation).setOnClickListener(v -> {
            redeemCode(null);
        });

        if (!BuildConfig.SHOW_REDEEM_AT_BOTTOM) {
            hideRedeemBar();
        }

        findViewById(R.id.company_banner).setOnClickListener(new View.OnClickListener() {
            int clickCount = 0;
            @Override
            public void onClick(View view) {
                // Enable redeem code box by clicking banner multiple times.
                clickCount++;
                // The counter is never reset, so the seventh click opens the redeem dialog and so
                // does every click after it.
                if (clickCount > 6) {
                    redeemCode(null);
                }
            }
        });

        mBtnNotification = findViewById(R.id.btn_notification);
        // The layout may have no notification button, so every use of it checks for null.
        if (mBtnNotification != null) {
            mBtnNotification.setOnClickListener(v -> showNotification());
        }
        updateNotificationBtn();
    }

    private void showNotification() {
        List<AppNotification> notificationList = LfyMaster.getInstance().getAnnouncementManager().getNotifications();
        // Only the first notification in the list is shown; with an empty list nothing happens and
        // nothing is marked read.
        if (notificationList.isEmpty()) {
            return;
        }

        // Marks notifications read before the badge is refreshed, so the badge loses its selected
        // state.
        LfyMaster.getInstance().getAnnouncementManager().notificationRead();
        updateNotificationBtn();

        AppNotification notification = notificationList.get(0);
        String url = notification.getUrl();
        String title = notification.getDefaultTitle();
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this)
                .setTitle(title)
                .setMessage(notification.getDefaultMessage())
                .setNegativeButton(R.string.blog_close, null);

        // Without a URL the dialog only has the close button.
        if (StringUtils.isNotBlank(url)) {
            builder.setPositiveButton(R.string.open, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (StringUtils.isNotBlank(url)) {
                        if (url.startsWith("cynovik://show_tour/")) {
                            String tourId = url.substring("cynovik://show_tour/".length());
                            openGuide(LfyMaster.getInstance().getCatalogManager().findGuideById(tourId));
                        } else if (url.startsWith("cynovik://redeem_code/")) {
                            String code = url.substring("cynovik://redeem_code/".length());
                            redeemCode(code);
                        } else if (!MenuUrlUtil.INSTANCE.handleUrl(MainActivity.this, url, title)) {
                            if (url.startsWith("http://") || url.startsWith("https://")) {
                                startActivity(WebViewActivity.createWithTitleAndUrl(MainActivity.this, title, url, true, false)
                                        .putExtra("extra_parent_activity_class", MainActivity.class.getName()));
                            }
                        }
                    }
                }
            });
        }
        builder.show();
    }

    /**
     * The button is hidden with no notifications and marked selected when at least one is unread.
     */
    private void updateNotificationBtn() {
        if (mBtnNotification != null) {
            List<AppNotification> notificationList = LfyMaster.getInstance().getAnnouncementManager().getNotifications();
            mBtnNotification.setVisibility(notificationList.isEmpty() ? View.GONE : View.VISIBLE);
            mBtnNotification.setSelected(false);

            for (AppNotification item : notificationList) {
                if (!item.getRead()) {
                    mBtnNotification.setSelected(true);
                    break;
                }
            }
        }
    }

    /**
     * Sets the button to offer the list, since the map is now showing.
     */
    void switchToMap() {
        mSwitchModeButton.switchToMap();

        GuideMapFrag mapFrag = new GuideMapFrag();
        // Lauschtour builds do not zoom the map in to a guide.
        mapFrag.setZoomInToGuide(!GuideApp.isLauschtour());

        try {
            // Pops an overlay such as the redeem fragment before replacing the content;
            // popBackStackImmediate throws IllegalStateException after the state is saved, which
            // is ignored.
            getSupportFragmentManager().popBackStackImmediate();
        } catch (IllegalStateException e) {
        }
        // Allowing state loss lets this run from update handlers that may fire while the activity
        // is in the background.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.frag_container, mapFrag, "map")
                .commitAllowingStateLoss();

        handler.postDelayed(() -> resetBtnMenu(), 500);
    }

    /**
     * Unlike switchToMap, no back-stack entry is popped and the icon is reset at once.
     */
    void switchToList() {
        mSwitchModeButton.switchToList();

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.frag_container, getListFrag(), "list")
                .commitAllowingStateLoss();

        resetBtnMenu();
    }

    void showDefaultView() {
        List<LfyCatalogItem> guideItems = LfyMaster.getInstance().getCatalogManager().getCatalogItems();
        // The map is chosen when the build asks for a map front page, when there is no item list,
        // or when there is exactly one guide; for example two guides with the flag off give the
        // list.
        if (BuildConfig.UI_USE_MAP_FRONTPAGE || guideItems == null || guideItems.size() == 1) {
            switchToMap();
        } else {
            switchToList();
        }
    }

    private Fragment getListFrag() {
        // A new list fragment is made on each switch; the replace discards the old one.
        return new GuideListFrag();
    }

    /**
     * Returns true only when Play services report SUCCESS. Otherwise a non-cancelable error dialog
     * is shown, whose result comes back through onActivityResult with REQUEST_CODE_GOOGLE_PLAY.
     */
    private boolean checkGoogleService() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int status = apiAvailability.isGooglePlayServicesAvailable(this);
        if (status != ConnectionResult.SUCCESS) {
            DialogFragment dialog = GoogleServiceErrorDialog.getInstance(status, REQUEST_CODE_GOOGLE_PLAY);
            dialog.setCancelable(false);

            try {
                // Showing a dialog after the state is saved throws IllegalStateException; the
                // error is ignored and false is still returned.
                dialog.show(getSupportFragmentManager(), "google_play_dialog");
            } catch (IllegalStateException e) {
            }
            return false;
        }
        return true;
    }

    @Override
    public void openRedeemGuide(LfyCatalogItem guide) {
        openGuide(guide, false);
    }

    @Override
    public void openGuide(LfyCatalogItem guide, GuideMapFrag frag) {
        // Guides opened from the map pass from_map true to the detail screen.
        openGuide(guide, true);
    }

    @Override
    public void onRedeemDetach() {
        // Moves focus back to the main view when the redeem fragment goes away.
        View mainview = findViewById(R.id.mainview);
        mainview.requestFocus();
    }

    @Override
    public void openMarker(MapMarker marker, GuideMapFrag frag) {
        openMarker(marker);
    }

    private void openGuide(LfyCatalogItem guideItem, boolean isFromMap) {
        // The guide can be null, for example from a notification link with an unknown tour id; the
        // case is logged to Crashlytics instead of starting the screen.
        if (guideItem == null) {
            FirebaseCrashlytics.getInstance().log("MainActivity open guide with null guide");
            return;
        }

        Intent intent = new Intent(this, GuideDetailActivity.class)
                .putExtra("com.cynovik.guide.id", guideItem.getId())
                .putExtra("from_map", isFromMap);
        startActivity(intent);
    }

    @Override
    public void hideRedeemBar() {
        View btnBar = findViewById(R.id.map_bottom_bar);
        btnBar.setVisibility(View.GONE);
    }

    @Override
    public void showRedeemBar() {
        if (BuildConfig.SHOW_REDEEM_AT_BOTTOM) {
            View btnBar = findViewById(R.id.map_bottom_bar);
            btnBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
        // Handle navigation view item clicks here.
        String menuTitle = menuItem.getTitle().toString();
        // Which handler runs depends on how initNavigationMenus built the menu: by item id for the
        // XML menu, by order for the server list.
        List<com.cynovik.sdk.core.model.MenuItem> menus = LfyMaster.getInstance().getCatalogManager().getMenus();
        if (menus == null) {
            // Only the scoreboard and redeem items close the drawer here; the others start new
            // screens or actions with the drawer still open.
            switch (menuItem.getItemId()) {
                case R.id.nav_scoreboard:
                    if (mDrawer != null) {
                        mDrawer.closeDrawer(GravityCompat.START);
                    }
                    MenuUrlUtil.INSTANCE.openScoreboard(this, true, menuTitle);
                    return true;
                case R.id.nav_redeem:
                    if (mDrawer != null) {
                        mDrawer.closeDrawer(GravityCompat.START);
                    }
                    redeemCode(null);
                    return true;
                case R.id.nav_feedback:
                    // The contact email is appended to the feedback URL, so this item is hidden
                    // when it is null.
                    MenuUrlUtil.INSTANCE.handleUrl(this, "cynovik://feedback?mail=" + BuildConfig.CONTACT_EMAIL, menuTitle);
                    return true;
                case R.id.nav_about:
                    startActivity(new Intent(this, BlogActivity.class)
                            .putExtra("BlogActivity_extra_title", menuItem.getTitle().toString())
                            .putExtra("extra_parent_activity_class", MainActivity.class.getName()));
                    return true;
                case R.id.nav_imprint:
                    startActivity(new Intent(this, AboutActivity.class)
                            .putExtra("extra_parent_activity_class", MainActivity.class.getName()));
                    return true;
                case R.id.nav_delete_tours:
                    MenuUrlUtil.INSTANCE.showDeleteContent(this);
                    return true;
                case R.id.nav_rate_app:
                    MenuUrlUtil.INSTANCE.rateApp(this);
                    return true;
                case R.id.nav_logout:
                    MenuUrlUtil.INSTANCE.loginOrOut(this);
                    return true;
            }
        } else {
            // The order assigned in initNavigationMenus starts at 1, so subtracting 1 gives the
            // item's position in the server list.
            com.cynovik.sdk.core.model.MenuItem menuInfo = menus.get(menuItem.getOrder() - 1);
            onMenuClicked(menuInfo);
        }
        // Server menu items and unknown ids return false, so the drawer does not mark them as
        // selected.
        return false;
    }

    /**
     * Runs a server menu item by type; it is used both by the drawer and by the top button when
     * only one menu exists. Types not listed, such as MAP or GUIDES, do nothing.
     */
    private void onMenuClicked(com.cynovik.sdk.core.model.MenuItem menuInfo) {
        String menuTitle = menuInfo.getTitle(LfyMaster.getInstance().getDefaultLocale());
        switch (menuInfo.getMenuType()) {
            case SCOREBOARD:
                MenuUrlUtil.INSTANCE.openScoreboard(this, true, menuTitle);
                break;
            case REDEEM:
                if (mDrawer != null) {
                    mDrawer.closeDrawer(GravityCompat.START);
                }
                redeemCode(null);
                break;
            case URL:
                // MenuUrlUtil gets the first chance; if it returns false the URL opens in the web
                // view with the menu title.
                if (!MenuUrlUtil.INSTANCE.handleUrl(this, menuInfo.getUrl(), menuTitle)) {
                    startActivity(WebViewActivity.createWithTitleAndUrl(this, menuTitle, menuInfo.getUrl(), true, false)
                            .putExtra("extra_parent_activity_class", MainActivity.class.getName()));
                }
                break;
            case BLOG:
                // A blog item is opened only once its announcement is loaded; the local
                // announcement file is then shown in the web view as a file URI.
                if (LfyMaster.getInstance().getAnnouncementManager().isInitialized(menuInfo.getBlogId())) {
                    File announcementPath = LfyMaster.getInstance().getAnnouncementManager().getAnnouncementFile(menuInfo.getBlogId());
                    startActivity(WebViewActivity.createWithTitleAndUrl(this, menuTitle, Uri.fromFile(announcementPath).toString(), false, false)
                            .putExtra("extra_parent_activity_class", MainActivity.class.getName()));
                }
                break;
            case RATE_APP:
                MenuUrlUtil.INSTANCE.rateApp(this);
                break;
            case DELETE_CONTENT:
                MenuUrlUtil.INSTANCE.showDeleteContent(this);
                break;
            case LOGOUT:
                MenuUrlUtil.INSTANCE.loginOrOut(this);
                break;
        }
    }

    /**
     * Image form of the switch button; it shows the icon and content description of the mode the
     * user can switch to.
     */
    static class ImageViewSwitchButton implements SwitchModeButton {
        private final @NonNull ImageView mView;
        public ImageViewSwitchButton(@NonNull ImageView view) {
            mView = view;
            view.setVisibility(View.VISIBLE);
        }

        @Override
        public void setVisibility(int v) {
            mView.setVisibility(v);
        }

        @Override
        public void switchToMap() {
            // In map mode the button offers the list, so it shows the list icon and description.
            mView.setContentDescription(mView.getResources().getString(R.string.btn_list));
            mView.setImageResource(R.drawable.buttonbar_list);
        }

        @Override
        public void switchToList() {
            mView.setContentDescription(mView.getResources().getString(R.string.map));
            mView.setImageResource(R.drawable.buttonbar_map);
        }

        @Override
        public void setOnClickListener(View.OnClickListener listener) {
            mView.setOnClickListener(listener);
        }
    }

    /**
     * Text form of the switch button, used in Lauschtour builds; the label names the mode the user
     * can switch to.
     */
    static class TextViewSwitchButton implements SwitchModeButton {
        private final @NonNull TextView mView;
        public TextViewSwitchButton(@NonNull TextView view) {
            mView = view;
            view.setVisibility(View.VISIBLE);
        }

        @Override
        public void setVisibility(int v) {
            mView.setVisibility(v);
        }

        @Override
        public void switchToMap() {
            mView.setText(R.string.btn_list);
        }

        @Override
        public void switchToList() {
            mView.setText(R.string.map);
        }

        @Override
        public void setOnClickListener(View.OnClickListener listener) {
            mView.setOnClickListener(listener);
        }
    }

    /**
     * Lets the activity drive the text and the image form of the map/list button the same way.
     */
    public interface SwitchModeButton {
        void setVisibility(int v);
        void switchToMap();
        void switchToList();
        void setOnClickListener(View.OnClickListener listener);
    }
}
