package com.cynovik.guide.normal;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.cynovik.guide.AppTestBase.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;

import com.cynovik.guide.AboutActivity;
import com.cynovik.guide.AppTestBase;
import com.cynovik.guide.GuideApp;
import com.cynovik.guide.MarkerPage;
import com.cynovik.guide.PlayServicesShadow;
import com.cynovik.guide.R;
import com.cynovik.guide.StubServer;
import com.cynovik.guide.WebViewActivity;
import com.cynovik.guide.game.Settings;
import com.cynovik.guide.game.TreasureHuntActivity;
import com.cynovik.guide.manager.BlogManager;
import com.cynovik.museum.BlogActivity;
import com.cynovik.sdk.core.LfyMaster;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

public class MainActivityTest extends AppTestBase {
    private static final String ID = "com.cynovik.guide.id";

    private static MainActivity restart() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static Menu menu(MainActivity activity) {
        return ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
    }

    private static Intent select(MainActivity activity, int itemId) {
        activity.onNavigationItemSelected(menu(activity).findItem(itemId));
        idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    private static int imageOf(View view) {
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    private static View pin(MainActivity activity, String title) {
        ArrayList<View> pins = new ArrayList<>();
        activity.getSupportFragmentManager().findFragmentByTag("map").getView().findViewsWithText(pins, title, View.FIND_VIEWS_WITH_TEXT);
        return pins.get(0);
    }

    @Test
    public void firstStartDownloadsCatalogThenMarkersThenShowsListAndAsksForBlog() throws Exception {
        MainActivity activity = startApp();
        assertTrue(shows(activity, "list"));
        assertFalse(shows(activity, "download"));
        assertTrue(LfyMaster.getInstance().getMarkerManager().isInitialized());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.map_bottom_bar).getVisibility());
        waitFor(() -> BlogManager.getInstance().isBlogAvailable());
    }

    @Test
    public void unreachableServerShowsErrorDialogWhoseRetryDownloads() throws Exception {
        StubServer.stop();
        MainActivity activity = restart();
        waitFor(() -> shows(activity, "error_dialog"));
        assertTrue(shows(activity, "download"));
        StubServer.start();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("error_dialog");
        ((AlertDialog) dialog.getDialog()).getButton(BUTTON_POSITIVE).performClick();
        waitFor(() -> shows(activity, "list"));
    }

    @Test
    public void laterStartShowsListForGuidesMapForOneGuideOrNoItems() throws Exception {
        startApp();
        assertTrue(shows(restart(), "list"));
        StubServer.OVERRIDES.put("catalog.json", "{\"items\": [{\"id\": \"g1\", \"title\": \"Old Town Hunt\"}]}");
        restart();
        waitFor(() -> LfyMaster.getInstance().getCatalogManager().getCatalogItems().size() == 1);
        assertTrue(shows(restart(), "map"));
        StubServer.OVERRIDES.put("catalog.json", "{}");
        restart();
        waitFor(() -> LfyMaster.getInstance().getCatalogManager().getCatalogItems() == null);
        MainActivity empty = restart();
        assertTrue(shows(empty, "map"));
        assertEquals(View.GONE, empty.findViewById(R.id.btn_map_image).getVisibility());
    }

    @Test
    public void switchButtonTogglesMapAndListButNotWhileDownloading() throws Exception {
        StubServer.stop();
        MainActivity downloading = restart();
        downloading.findViewById(R.id.btn_map_image).performClick();
        idle();
        assertFalse(shows(downloading, "map") || shows(downloading, "list"));
        StubServer.start();

        MainActivity activity = startApp();
        View button = activity.findViewById(R.id.btn_map_image);
        assertEquals(R.drawable.buttonbar_map, imageOf(button));
        button.performClick();
        idle();
        assertTrue(shows(activity, "map"));
        assertEquals(R.drawable.buttonbar_list, imageOf(button));
        button.performClick();
        idle();
        assertTrue(shows(activity, "list"));
    }

    @Test
    public void listOpensGuideDetailAndGroupAsSublistThatBackCloses() throws Exception {
        MainActivity activity = startApp();
        ListView list = (ListView) activity.getSupportFragmentManager().findFragmentByTag("list").getView();
        list.performItemClick(null, 0, 0);
        assertEquals("g1", shadowOf(activity).getNextStartedActivity().getStringExtra(ID));
        list.performItemClick(null, 2, 2);
        idle();
        ListView sublist = (ListView) activity.getSupportFragmentManager().findFragmentByTag("sublist").getView();
        assertEquals("Rose Garden Quest", sublist.getAdapter().getItem(0));
        assertEquals(R.drawable.button_back, imageOf(activity.findViewById(R.id.btn_menu)));
        activity.onBackPressed();
        idle();
        assertFalse(shows(activity, "sublist"));
        assertNotEquals(R.drawable.button_back, imageOf(activity.findViewById(R.id.btn_menu)));
    }

    @Test
    public void mapPinsArePlacedByCoordinatesAndOpenMarkerPageOrGuide() throws Exception {
        MainActivity activity = startApp();
        activity.findViewById(R.id.btn_map_image).performClick();
        idle();
        View fountain = pin(activity, "Fountain");
        View clockTower = pin(activity, "Clock Tower");
        assertTrue(fountain.getX() < clockTower.getX() && fountain.getY() < clockTower.getY());
        fountain.performClick();
        Intent marker = shadowOf(activity).getNextStartedActivity();
        assertEquals(MarkerPage.class.getName(), marker.getComponent().getClassName());
        pin(activity, "Lighthouse").performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        pin(activity, "Harbour Trail").performClick();
        Intent guide = shadowOf(activity).getNextStartedActivity();
        assertEquals("g2", guide.getStringExtra(ID));
        assertTrue(guide.getBooleanExtra("from_map", false));
    }

    @Test
    public void guideDetailDownloadsPageStartsHuntAndDeleteRemovesIt() throws Exception {
        GuideApp.sOpenFirstTime = false;
        MainActivity main = startApp();
        assertFalse(menu(main).findItem(R.id.nav_delete_tours).isVisible());
        GuideDetailActivity detail = Robolectric.buildActivity(GuideDetailActivity.class, new Intent().putExtra(ID, "g1")).setup().get();
        assertEquals("Old Town Hunt", detail.getTitle());
        WebView page = find(detail.getWindow().getDecorView(), WebView.class);
        waitFor(() -> shadowOf(page).getLastLoadedUrl() != null);
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/guides/g1.html"));
        waitFor(() -> menu(main).findItem(R.id.nav_delete_tours).isVisible());
        find(detail.getWindow().getDecorView(), Button.class).performClick();
        Intent hunt = shadowOf(detail).getNextStartedActivity();
        assertEquals(TreasureHuntActivity.class.getName(), hunt.getComponent().getClassName());
        assertEquals("g1", hunt.getStringExtra(ID));

        select(main, R.id.nav_delete_tours);
        latestDialog().getButton(BUTTON_POSITIVE).performClick();
        waitFor(() -> !menu(main).findItem(R.id.nav_delete_tours).isVisible());
    }

    @Test
    public void bundledDrawerShowsItsEntriesAndEachReachesItsResult() throws Exception {
        MainActivity activity = startApp();
        Menu menu = menu(activity);
        waitFor(() -> menu.findItem(R.id.nav_about).isVisible());
        assertFalse(menu.findItem(R.id.nav_scoreboard).isVisible());
        assertEquals("Login", menu.findItem(R.id.nav_logout).getTitle().toString());
        assertTrue(menu.findItem(R.id.nav_feedback).isVisible() && menu.findItem(R.id.nav_imprint).isVisible() && menu.findItem(R.id.nav_redeem).isVisible());
        Intent mail = select(activity, R.id.nav_feedback);
        assertEquals("mailto:feedback@example.com", mail.getDataString());
        assertEquals("Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(BlogActivity.class.getName(), select(activity, R.id.nav_about).getComponent().getClassName());
        assertEquals(AboutActivity.class.getName(), select(activity, R.id.nav_imprint).getComponent().getClassName());
        assertEquals("market://details?id=com.cynovik.guide", select(activity, R.id.nav_rate_app).getDataString());
        select(activity, R.id.nav_redeem);
        assertTrue(shows(activity, "redeem_dialog"));
    }

    @Test
    public void remoteMenuListsEntriesByTypeAndUrlAndRunsThemByOrder() throws Exception {
        StubServer.OVERRIDES.put("catalog.json", "{\"items\": [{\"id\": \"g1\", \"title\": \"A\"}, {\"id\": \"g2\", \"title\": \"B\"}], \"menus\": ["
                + "{\"type\": \"URL\", \"title\": {\"en\": \"Web\", \"de\": \"Netz\"}, \"url\": \"https://example.com/\"},"
                + "{\"type\": \"URL\", \"title\": {\"en\": \"Files\"}, \"url\": \"ftp://example.com/\"}, {\"type\": \"MAP\", \"title\": {\"en\": \"Map\"}},"
                + "{\"type\": \"NEW\", \"title\": {\"en\": \"New\"}}, {\"type\": \"BLOG\", \"title\": {\"de\": \"Neues\"}, \"blogId\": 0},"
                + "{\"type\": \"REDEEM\", \"title\": {\"en\": \"Code\"}}]}");
        MainActivity activity = startApp();
        waitFor(() -> BlogManager.getInstance().isBlogAvailable());
        Menu menu = menu(activity);
        assertEquals(3, menu.size());
        assertEquals("Web", menu.getItem(0).getTitle().toString());
        assertEquals("Neues", menu.getItem(1).getTitle().toString());
        activity.onNavigationItemSelected(menu.getItem(1));
        Intent blog = shadowOf(activity).getNextStartedActivity();
        assertTrue(blog.getStringExtra(WebViewActivity.EXTRA_URL).endsWith("/blog_0.html"));
        activity.onNavigationItemSelected(menu.getItem(2));
        idle();
        assertTrue(shows(activity, "redeem_dialog"));

        StubServer.OVERRIDES.put("catalog.json", "{\"menus\": [{\"type\": \"URL\", \"title\": {\"en\": \"Web\"}, \"url\": \"https://example.com/\"}]}");
        LfyMaster.getInstance().getCatalogManager().checkUpdate();
        waitFor(() -> LfyMaster.getInstance().getCatalogManager().getMenus().size() == 1);
        activity.onBackPressed();
        idle();
        View button = activity.findViewById(R.id.btn_menu);
        assertEquals(R.drawable.button_info, imageOf(button));
        button.performClick();
        assertEquals("https://example.com/", shadowOf(activity).getNextStartedActivity().getStringExtra(WebViewActivity.EXTRA_URL));
    }

    @Test
    public void notificationPopsUpOnFirstStartAndItsOpenFollowsTheLink() throws Exception {
        MainActivity activity = startApp();
        View button = activity.findViewById(R.id.btn_notification);
        waitFor(() -> latestDialog() != null);
        AlertDialog first = latestDialog();
        assertTrue(first.isShowing());
        assertEquals(View.VISIBLE, button.getVisibility());
        assertFalse(button.isSelected());
        first.getButton(BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("g1", shadowOf(activity).getNextStartedActivity().getStringExtra(ID));

        GuideApp.sOpenFirstTime = false;
        StubServer.OVERRIDES.put("announcements.json", "{\"notifications\": [{\"id\": \"n2\", \"title\": \"Web\", \"url\": \"https://example.com/news\"}], \"blogs\": {}}");
        BlogManager.getInstance().checkUpdate();
        waitFor(button::isSelected);
        button.performClick();
        assertFalse(button.isSelected());
        latestDialog().getButton(BUTTON_POSITIVE).performClick();
        idle();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://example.com/news", web.getStringExtra(WebViewActivity.EXTRA_URL));
        assertEquals(MainActivity.class.getName(), web.getStringExtra("extra_parent_activity_class"));
    }

    @Test
    public void redeemOpensOnSeventhBannerTapAndOnlyAKnownCodeOpensItsGuide() throws Exception {
        MainActivity activity = startApp();
        View banner = activity.findViewById(R.id.company_banner);
        for (int i = 0; i < 6; i++) {
            banner.performClick();
        }
        idle();
        assertFalse(shows(activity, "redeem_dialog"));
        banner.performClick();
        idle();
        assertEquals(View.GONE, activity.findViewById(R.id.map_bottom_bar).getVisibility());
        View form = activity.getSupportFragmentManager().findFragmentByTag("redeem_dialog").getView();
        EditText code = find(form, EditText.class);
        Button redeem = find(form, Button.class);
        redeem.performClick();
        assertNotNull(code.getError());
        code.setText("NOPE");
        code.setError(null);
        redeem.performClick();
        waitFor(() -> code.getError() != null);
        assertTrue(shows(activity, "redeem_dialog"));
        code.setText("WELCOME");
        redeem.performClick();
        waitFor(() -> !shows(activity, "redeem_dialog"));
        assertEquals("g3", shadowOf(activity).getNextStartedActivity().getStringExtra(ID));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.map_bottom_bar).getVisibility());
    }

    @Test
    public void withoutPlayServicesTheErrorDialogStaysUntilResultOk() throws Exception {
        PlayServicesShadow.sStatus = ConnectionResult.SERVICE_INVALID;
        MainActivity activity = restart();
        waitFor(() -> LfyMaster.getInstance().getMarkerManager().isInitialized() && shows(activity, "google_play_dialog"));
        idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("google_play_dialog");
        assertFalse(dialog.isCancelable());
        assertTrue(dialog.getDialog().isShowing());
        assertFalse(shows(activity, "list"));
        activity.onActivityResult(MainActivity.REQUEST_CODE_GOOGLE_PLAY, Activity.RESULT_OK, null);
        idle();
        assertTrue(shows(activity, "list"));
    }

    @Test
    public void backClosesDrawerKeepsFirstDownloadAndMenuButtonPopsRedeem() throws Exception {
        StubServer.stop();
        MainActivity downloading = restart();
        downloading.onBackPressed();
        assertTrue(shows(downloading, "download"));
        StubServer.start();

        MainActivity activity = startApp();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.redeemCode(null);
        idle();
        activity.findViewById(R.id.btn_menu).performClick();
        idle();
        assertFalse(shows(activity, "redeem_dialog"));
    }

    @Test
    public void webPagesShowTitleAndUrlAndGoUpToTheirParent() throws Exception {
        startApp();
        Intent intent = WebViewActivity.createWithTitleAndUrl(RuntimeEnvironment.getApplication(), "Scores", "https://example.com/", true, false)
                .putExtra("extra_parent_activity_class", MainActivity.class.getName());
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        assertEquals("Scores", web.getTitle());
        WebView view = find(web.getWindow().getDecorView(), WebView.class);
        assertEquals("https://example.com/", shadowOf(view).getLastLoadedUrl());
        assertTrue(view.getSettings().getJavaScriptEnabled());
        web.onSupportNavigateUp();
        assertEquals(MainActivity.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("file:///android_asset/about_company.html", shadowOf(find(about.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());
    }

    @Test
    public void loginRefusesEmptyNameAndDrawerFollowsLoginAndLogout() throws Exception {
        GuideApp.sOpenFirstTime = false;
        startApp();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        select(controller.get(), R.id.nav_logout);
        AlertDialog dialog = latestDialog();
        dialog.getButton(BUTTON_POSITIVE).performClick();
        assertTrue(dialog.isShowing());
        assertNull(Settings.getInstance().getUserId());
        find(dialog.getWindow().getDecorView(), EditText.class).setText("Ann");
        dialog.getButton(BUTTON_POSITIVE).performClick();
        assertEquals("Ann", Settings.getInstance().getUserId());
        idle();
        Menu menu = menu(controller.get());
        assertEquals("Logout", menu.findItem(R.id.nav_logout).getTitle().toString());
        assertTrue(menu.findItem(R.id.nav_scoreboard).isVisible());
        Intent scoreboard = select(controller.get(), R.id.nav_scoreboard);
        assertTrue(scoreboard.getStringExtra(WebViewActivity.EXTRA_URL).endsWith("/pages/scoreboard.html?user=Ann"));
        select(controller.get(), R.id.nav_logout);
        idle();
        assertNull(Settings.getInstance().getUserId());
        assertFalse(menu(controller.get()).findItem(R.id.nav_scoreboard).isVisible());
    }
}
