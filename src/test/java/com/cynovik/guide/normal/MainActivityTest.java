/*
 * Runs MainActivity and the activities it opens against the local server, one behaviour per test:
 * first and later starts, failed downloads, the list, sublist and map views, guide pages, the
 * drawer and remote menu, notifications, redeem codes, Play services, back handling, web pages and
 * login. Tests change the served catalog through OVERRIDES and stop the server to make downloads
 * fail. They read results from fragments found by tag, from started intents and from drawable
 * resource ids, idling the main looper first so that posted work has run.
 */
package com.cynovik.guide.normal;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.cynovik.guide.AppTestBase.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;

import com.cynovik.guide.*;
import com.cynovik.guide.game.Settings;
import com.cynovik.guide.manager.BlogManager;
import com.cynovik.sdk.core.LfyMaster;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

public class MainActivityTest extends AppTestBase {
    private static final String ID = "com.cynovik.guide.id";

    /**
     * Unlike startApp, this waits for nothing, so each caller waits for the state it expects.
     */
    private static MainActivity restart() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static Menu menu(MainActivity activity) {
        return ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
    }

    /**
     * Idles first so that a start posted to the looper has happened; the intent is null if none
     * was started.
     */
    private static Intent next(Activity activity) {
        idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Calls the listener directly instead of tapping the drawer.
     */
    private static Intent select(MainActivity activity, int itemId) {
        activity.onNavigationItemSelected(menu(activity).findItem(itemId));
        return next(activity);
    }

    private static void click(Activity activity, int viewId) {
        activity.findViewById(viewId).performClick();
        idle();
    }

    private static int imageOf(MainActivity activity, int viewId) {
        return shadowOf(((ImageView) activity.findViewById(viewId)).getDrawable()).getCreatedFromResId();
    }

    private static View pin(MainActivity activity, String title) {
        ArrayList<View> pins = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches any text that contains the title, ignoring case; the first
        // match is returned, and no match throws IndexOutOfBoundsException.
        fragment(activity, "map").getView().findViewsWithText(pins, title, View.FIND_VIEWS_WITH_TEXT);
        return pins.get(0);
    }

    @Test
    public void firstStartDownloadsCatalogThenMarkersThenShowsListAndAsksForBlog() throws Exception {
        MainActivity activity = startApp();
        assertTrue(shows(activity, "list") && activity.findViewById(R.id.map_bottom_bar).isShown());
        waitFor(() -> BlogManager.getInstance().isBlogAvailable());
    }

    @Test
    public void unreachableServerShowsErrorDialogWhoseRetryDownloads() throws Exception {
        // The first download then fails and shows error_dialog; the server comes back before the
        // retry so that the retry succeeds.
        stopServer();
        MainActivity activity = restart();
        waitFor(() -> shows(activity, "error_dialog"));
        startServer();
        latestDialog().getButton(BUTTON_POSITIVE).performClick();
        waitFor(() -> shows(activity, "list"));
    }

    @Test
    public void laterStartShowsListForGuidesAndMapForOneGuide() throws Exception {
        startApp();
        assertTrue(shows(restart(), "list"));
        // A catalog with one item should lead to the map; the restart downloads it, and the test
        // waits for the parsed catalog before a further restart checks for the map.
        OVERRIDES.put("catalog.json", "{\"items\": [{\"id\": \"g1\"}]}");
        restart();
        waitFor(() -> LfyMaster.getInstance().getCatalogManager().getCatalogItems().size() == 1);
        assertTrue(shows(restart(), "map"));
    }

    @Test
    public void switchButtonTogglesMapAndList() throws Exception {
        MainActivity activity = startApp();
        click(activity, R.id.btn_map_image);
        // On the map the button shows buttonbar_list, the way back to the list.
        assertTrue(shows(activity, "map") && imageOf(activity, R.id.btn_map_image) == R.drawable.buttonbar_list);
        click(activity, R.id.btn_map_image);
        assertTrue(shows(activity, "list"));
    }

    @Test
    public void listOpensGuideDetailAndGroupAsSublistThatBackCloses() throws Exception {
        MainActivity activity = startApp();
        ListView list = (ListView) fragment(activity, "list").getView();
        // Position 0 is guide g1 and opens its detail; position 2 is a group, which opens in place
        // as the sublist.
        list.performItemClick(null, 0, 0);
        assertEquals("g1", next(activity).getStringExtra(ID));
        list.performItemClick(null, 2, 2);
        idle();
        ListView sublist = (ListView) fragment(activity, "sublist").getView();
        assertEquals("Rose Garden Quest", sublist.getAdapter().getItem(0));
        // While the sublist shows, the menu button becomes a back button, and back closes the
        // sublist.
        assertEquals(R.drawable.button_back, imageOf(activity, R.id.btn_menu));
        activity.onBackPressed();
        idle();
        assertFalse(shows(activity, "sublist"));
    }

    @Test
    public void mapPinsArePlacedByCoordinatesAndOpenMarkerPageOrGuide() throws Exception {
        MainActivity activity = startApp();
        click(activity, R.id.btn_map_image);
        View fountain = pin(activity, "Fountain");
        // Screen y grows downward, so the Fountain pin must sit left of and above the Clock Tower
        // pin.
        assertTrue(fountain.getX() < pin(activity, "Clock Tower").getX() && fountain.getY() < pin(activity, "Clock Tower").getY());
        // A marker pin opens MarkerPage, while the Harbour Trail pin opens guide g2 directly.
        fountain.performClick();
        assertEquals(MarkerPage.class.getName(), next(activity).getComponent().getClassName());
        pin(activity, "Harbour Trail").performClick();
        assertEquals("g2", next(activity).getStringExtra(ID));
    }

    @Test
    public void guideDetailDownloadsPageStartsHuntAndDeleteRemovesIt() throws Exception {
        GuideApp.sOpenFirstTime = false;
        MainActivity main = startApp();
        GuideDetailActivity detail = Robolectric.buildActivity(GuideDetailActivity.class, new Intent().putExtra(ID, "g1")).setup().get();
        WebView page = find(detail.getWindow().getDecorView(), WebView.class);
        // The test expects the delete entry to show once the detail has cached the g1 page, and to
        // hide again after the deletion below.
        waitFor(() -> shadowOf(page).getLastLoadedUrl() != null && menu(main).findItem(R.id.nav_delete_tours).isVisible());
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/guides/g1.html"));
        // The detail's first Button starts the hunt for the same guide.
        find(detail.getWindow().getDecorView(), Button.class).performClick();
        assertEquals("g1", next(detail).getStringExtra(ID));
        select(main, R.id.nav_delete_tours);
        latestDialog().getButton(BUTTON_POSITIVE).performClick();
        waitFor(() -> !menu(main).findItem(R.id.nav_delete_tours).isVisible());
    }

    @Test
    public void bundledDrawerShowsItsEntriesAndEachReachesItsResult() throws Exception {
        MainActivity activity = startApp();
        waitFor(() -> menu(activity).findItem(R.id.nav_about).isVisible());
        // The scoreboard stays hidden here, as it does after a logout in the login test.
        assertFalse(menu(activity).findItem(R.id.nav_scoreboard).isVisible());
        assertEquals("mailto:feedback@example.com", select(activity, R.id.nav_feedback).getDataString());
        assertTrue(select(activity, R.id.nav_about).getComponent().getClassName().endsWith("BlogActivity"));
        assertTrue(select(activity, R.id.nav_imprint).getComponent().getClassName().endsWith("AboutActivity"));
        assertEquals("market://details?id=com.cynovik.guide", select(activity, R.id.nav_rate_app).getDataString());
        select(activity, R.id.nav_redeem);
        assertTrue(shows(activity, "redeem_dialog"));
    }

    @Test
    public void remoteMenuListsEntriesByTypeAndUrlAndRunsThemByOrder() throws Exception {
        // The URL entry has an ftp link, the NEW entry has no further fields and the BLOG entry
        // has only a German title; the assertion expects just the BLOG entry, listed under that
        // title.
        OVERRIDES.put("catalog.json", "{\"menus\": [{\"type\": \"URL\", \"title\": {\"en\": \"F\"}, \"url\": \"ftp://a\"}, {\"type\": \"NEW\","
                + " \"title\": {\"en\": \"N\"}}, {\"type\": \"BLOG\", \"title\": {\"de\": \"Neues\"}, \"blogId\": 0}]}");
        MainActivity activity = startApp();
        waitFor(() -> BlogManager.getInstance().isBlogAvailable());
        Menu menu = menu(activity);
        assertTrue(menu.size() == 1 && menu.getItem(0).getTitle().equals("Neues"));
        activity.onNavigationItemSelected(menu.getItem(0));
        // blogId 0 leads to the page blog_0.html in WebViewActivity.
        assertTrue(next(activity).getStringExtra(WebViewActivity.EXTRA_URL).endsWith("/blog_0.html"));

        OVERRIDES.put("catalog.json", "{\"menus\": [{\"type\": \"REDEEM\", \"title\": {\"en\": \"Code\"}}]}");
        // Forces a new catalog download; when REDEEM is the only remote entry, the menu button
        // turns to button_info and a tap on it opens the redeem dialog.
        LfyMaster.getInstance().getCatalogManager().checkUpdate();
        waitFor(() -> imageOf(activity, R.id.btn_menu) == R.drawable.button_info);
        click(activity, R.id.btn_menu);
        assertTrue(shows(activity, "redeem_dialog"));
    }

    @Test
    public void notificationPopsUpOnFirstStartAndItsOpenFollowsTheLink() throws Exception {
        MainActivity activity = startApp();
        View button = activity.findViewById(R.id.btn_notification);
        // On a first start the notification dialog pops up by itself, and its positive button
        // opens guide g1.
        waitFor(() -> latestDialog() != null);
        assertFalse(button.isSelected());
        latestDialog().getButton(BUTTON_POSITIVE).performClick();
        assertEquals("g1", next(activity).getStringExtra(ID));
    }

    @Test
    public void redeemOpensOnSeventhBannerTapAndOnlyAKnownCodeOpensItsGuide() throws Exception {
        MainActivity activity = startApp();
        // Six taps on the banner are not enough; the seventh opens the redeem dialog.
        for (int i = 0; i < 6; i++) {
            click(activity, R.id.company_banner);
        }
        assertFalse(shows(activity, "redeem_dialog"));
        click(activity, R.id.company_banner);
        View form = fragment(activity, "redeem_dialog").getView();
        EditText code = find(form, EditText.class);
        for (String text : new String[]{"", "NOPE", "WELCOME"}) {
            code.setText(text);
            // Clearing the error first makes the wait end only on a new error or on the dialog
            // closing; the empty and unknown codes must leave the dialog open, while WELCOME
            // closes it and opens guide g3.
            code.setError(null);
            find(form, Button.class).performClick();
            waitFor(() -> code.getError() != null || !shows(activity, "redeem_dialog"));
        }
        assertEquals("g3", next(activity).getStringExtra(ID));
    }

    @Test
    public void withoutPlayServicesTheErrorDialogStaysUntilResultOk() throws Exception {
        // Any status other than SUCCESS stands for missing Play services; @Before resets it for
        // the next test.
        PlayServicesShadow.sStatus = 9;
        MainActivity activity = restart();
        waitFor(() -> LfyMaster.getInstance().getMarkerManager().isInitialized() && shows(activity, "google_play_dialog"));
        idle();
        DialogFragment dialog = (DialogFragment) fragment(activity, "google_play_dialog");
        assertTrue(!dialog.isCancelable() && dialog.getDialog().isShowing() && !shows(activity, "list"));
        // RESULT_OK for REQUEST_CODE_GOOGLE_PLAY dismisses the blocking dialog and lets the list
        // appear.
        activity.onActivityResult(MainActivity.REQUEST_CODE_GOOGLE_PLAY, Activity.RESULT_OK, null);
        idle();
        assertTrue(shows(activity, "list"));
    }

    @Test
    public void backClosesDrawerKeepsFirstDownloadAndMenuButtonPopsRedeem() throws Exception {
        stopServer();
        MainActivity downloading = restart();
        // During the first download, back keeps the activity and its download fragment.
        downloading.onBackPressed();
        assertTrue(shows(downloading, "download") && !downloading.isFinishing());
        startServer();
        MainActivity activity = startApp();
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(android.view.Gravity.START, false);
        // The drawer was opened without animation, so it is open at once and back closes it
        // instead of finishing the activity.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.redeemCode(null);
        idle();
        click(activity, R.id.btn_menu);
        assertFalse(shows(activity, "redeem_dialog"));
    }

    @Test
    public void webPageShowsTitleAndUrlAndGoesUpToItsParent() throws Exception {
        Intent intent = WebViewActivity.createWithTitleAndUrl(startApp(), "Scores", "https://a/", true, false);
        // The extra names MainActivity as the parent that navigating up starts.
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, intent.putExtra("extra_parent_activity_class", MainActivity.class.getName())).setup().get();
        assertEquals("Scores", web.getTitle());
        assertEquals("https://a/", shadowOf(find(web.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());
        web.onSupportNavigateUp();
        assertEquals(MainActivity.class.getName(), next(web).getComponent().getClassName());
    }

    @Test
    public void loginRefusesEmptyNameAndDrawerFollowsLoginAndLogout() throws Exception {
        GuideApp.sOpenFirstTime = false;
        startApp();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        select(controller.get(), R.id.nav_logout);
        AlertDialog dialog = latestDialog();
        // An empty name keeps the dialog open; a name logs in, and the same entry then reads
        // Logout.
        dialog.getButton(BUTTON_POSITIVE).performClick();
        assertTrue(dialog.isShowing());
        find(dialog.getWindow().getDecorView(), EditText.class).setText("Ann");
        dialog.getButton(BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Logout", menu(controller.get()).findItem(R.id.nav_logout).getTitle().toString());
        // Selecting the entry again logs out, which leaves no user id and hides the scoreboard.
        select(controller.get(), R.id.nav_logout);
        assertNull(Settings.getInstance().getUserId());
        assertFalse(menu(controller.get()).findItem(R.id.nav_scoreboard).isVisible());
    }
}
