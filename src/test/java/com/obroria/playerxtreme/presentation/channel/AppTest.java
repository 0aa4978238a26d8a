/*
 * Drives the whole app under Robolectric against a scratch tree on the emulated external storage:
 * each test starts with Movies/Sub, Movies/a.mp4 and notes.txt, then builds a fresh activity.
 * Helpers read the visible rows of whichever list is on top (the current page's open folder view
 * if there is one, else the page itself), tap rows, fill in the add dialog and read the options
 * menu. assertShown polls because server folders load on a background thread whose result runs on
 * the main looper only when it is idled. The tests cover tabs and menus, device and library
 * browsing, search, refresh hooks, an http server browse, and refused or failing entries.
 */
package com.obroria.playerxtreme.presentation.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.res.Configuration;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.SearchView;
import android.widget.TextView;

import com.obroria.playerxtreme.Constants;
import com.obroria.playerxtreme.data.LibraryManager;
import com.obroria.playerxtreme.presentation.activities.FileManagerActivity;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;

import xmw.app.playerxtreme.R;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final File root = new File(Constants.ROOT_PATH);

    private ActivityController<FileManagerActivity> controller;

    private FileManagerActivity activity;

    private ChannelHomeFragment home;

    @Before
    public void start() throws IOException {
        // Storage must report mounted, or loadItems leaves device folders unread.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Clearing first keeps files made by earlier tests, such as b.mkv or c.mp4, out of the
        // listings.
        delete(root);
        new File(root, "Movies/Sub").mkdirs();
        new File(root, "Movies/a.mp4").createNewFile();
        new File(root, "notes.txt").createNewFile();
        startApp();
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        // listFiles returns null for plain files and missing paths, so the loop checks for null.
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }

    private void startApp() {
        // setup runs create, start and resume, so the pages have built and loaded their lists.
        controller = Robolectric.buildActivity(FileManagerActivity.class).setup();
        activity = controller.get();
        home = (ChannelHomeFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        idle();
    }

    private void idle() {
        // Advances the main looper by 300 ms of simulated time, running posted fragment
        // transactions and callbacks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private RecyclerView shownList() {
        Fragment page = home.getCurrentPageFragment();
        Fragment folder = page.getChildFragmentManager().findFragmentByTag("LibraryBrowse");
        // The tag lookup finds an open folder view; without one, the page's own list is read.
        return (RecyclerView) (folder != null ? folder : page).getView().findViewById(R.id.recycler_view);
    }

    /** Waits up to 5 s for the shown list's titles, as a remote load may be under way. */
    private void assertShown(String titles) throws InterruptedException {
        String shown = null;
        // Up to 50 tries with 100 ms real sleeps between them, the first without a wait; the loop
        // stops once the rows match.
        for (int i = 0; i < 50 && !titles.equals(shown); i++) {
            Thread.sleep(i == 0 ? 0 : 100);
            idle();
            shown = "";
            for (int child = 0; child < shownList().getChildCount(); child++) {
                // Each title is followed by a comma, so two rows read "Sub,a.mp4," and no rows
                // read "".
                shown += ((TextView) shownList().getChildAt(child)).getText() + ",";
            }
        }
        assertEquals(titles, shown);
    }

    private void tap(int position) {
        shownList().getChildAt(position).performClick();
        idle();
    }

    private String menu() {
        Menu menu = shadowOf(activity).getOptionsMenu();
        // Gives the item count followed by the second item's title, e.g. "2Add folder" when search
        // and add are both present, or "0" when both are hidden.
        return menu.size() + (menu.size() > 1 ? menu.getItem(1).getTitle().toString() : "");
    }

    private void enter(String text) {
        // Menu.FIRST is the add item's id, so this opens the current page's add dialog before the
        // text is filled in and Add is pressed.
        shadowOf(activity).clickMenuItem(Menu.FIRST);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private boolean upArrowShown() {
        // Reads the home-as-up display bit that setBackButtonVisible toggles.
        return (activity.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    @Test
    public void startsOnLibraryPageAndTabsSwitchPagesColoursAndMenus() {
        assertEquals("LIBRARY", activity.getTitle());
        assertEquals("2Add folder", menu());
        // Right after both clicks, without idling, the phone page at index 1 is current and only
        // its tab is highlighted; the network click shows only after idling, when the menu
        // switches to "Add server".
        home.phoneButton.performClick();
        home.networkButton.performClick();
        assertEquals(1, home.getCurrentPage());
        int selected = activity.getResources().getColor(R.color.selected_tab_color);
        assertEquals(selected, home.phoneButton.getCurrentTextColor());
        assertFalse(selected == home.libraryButton.getCurrentTextColor());
        assertEquals(View.VISIBLE, home.phoneUnderline.getVisibility());
        assertEquals(View.GONE, home.libraryUnderline.getVisibility());
        idle();
        home.networkButton.performClick();
        idle();
        assertEquals("2Add server", menu());
        home.viewPager.setCurrentItem(0);
        idle();
        assertEquals(View.VISIBLE, home.libraryUnderline.getVisibility());
        assertEquals("2Add folder", menu());
    }

    @Test
    public void phoneTabOpensFolderViewAndBackReturns() throws Exception {
        home.phoneButton.performClick();
        // notes.txt is not a video and is left out, so Movies is the only row at the root.
        assertShown("Movies,");
        tap(0);
        assertShown("Sub,a.mp4,");
        assertEquals("Movies", activity.getTitle());
        assertTrue(upArrowShown());
        // Inside a folder view the search and add items are both hidden.
        assertEquals("0", menu());
        new File(root, "Movies/b.mkv").createNewFile();
        // The refresh listener is read by reflection to simulate a swipe without a touch gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(shownList().getParent())).onRefresh();
        assertShown("Sub,a.mp4,b.mkv,");
        tap(0);
        // Sub is empty, so no rows show.
        assertShown("");
        assertEquals("Sub", activity.getTitle());
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertShown("Movies,");
        assertFalse(upArrowShown());
        assertEquals("2Add folder", menu());
        tap(0);
        // Recreating while a folder view is open must not throw.
        controller.recreate();
    }

    @Test
    public void libraryFoldersAreAddedAndKept() throws Exception {
        enter(root + "/Movies");
        assertShown("Movies,");
        // A new activity reads the saved folder back from the preferences.
        startApp();
        assertShown("Movies,");
        LibraryManager.getInstance().addFolder(activity, root + "/Movies/Sub");
        // A folder added straight through LibraryManager shows only after an explicit refresh.
        home.refreshLibrary();
        assertShown("Movies,Sub,");
    }

    @Test
    public void libraryFolderBrowsesAndBackGoesUpThenPops() throws Exception {
        enter(root + "/Movies");
        // Tapping the library entry opens the stored device folder.
        tap(0);
        assertShown("Sub,a.mp4,");
        tap(0);
        assertShown("");
        // The first Back goes up from Sub to Movies, the second closes the folder view, and the
        // third finishes the activity.
        activity.onBackPressed();
        assertShown("Sub,a.mp4,");
        activity.onBackPressed();
        assertShown("Movies,");
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void searchFiltersAndBackLeavesIt() throws Exception {
        enter(root + "/Movies");
        enter(root + "/Movies/Sub");
        ((SearchView) shadowOf(activity).getOptionsMenu().getItem(0).getActionView()).setQuery("SU", true);
        // "SU" matches Sub case-insensitively but not Movies.
        assertShown("Sub,");
        // Back during a search restores the full list instead of leaving the app.
        activity.onBackPressed();
        assertShown("Movies,Sub,");
        assertFalse(activity.isFinishing());
    }

    @Test
    public void refreshCallsReloadTheCurrentPage() throws Exception {
        // Each hook is called on every page, from the last down to the first, and none may throw.
        for (int page = 2; page >= 0; page--) {
            home.viewPager.setCurrentItem(page);
            home.reloadCurrentPage();
            home.refreshOnShow();
            home.refreshNetworkPage();
        }
        home.phoneButton.performClick();
        new File(root, "b.mp4").createNewFile();
        home.reloadCurrentPage();
        // b.mp4 comes after the Movies folder because folders are listed before videos.
        assertShown("Movies,b.mp4,");
        new File(root, "c.mp4").createNewFile();
        // A configuration change also reloads the device page, which picks up c.mp4.
        home.onConfigurationChanged(new Configuration());
        assertShown("Movies,b.mp4,c.mp4,");
        home.selectLibraryPage();
        assertEquals(0, home.getCurrentPage());
    }

    @Test
    public void networkServerBrowsesOverHttp() throws Exception {
        // Port 0 lets the system pick a free port, which getAddress reports back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The root page links to a subfolder and a file; other paths serve a parent link,
                // which listHttp drops, and an escaped file name.
                byte[] page = (exchange.getRequestURI().getPath().equals("/")
                        ? "<a href=\"sub/\"><a href=\"movie.mp4\">" : "<a href=\"../\"><a href=\"clip%20one.mkv\">").getBytes();
                exchange.sendResponseHeaders(200, page.length);
                exchange.getResponseBody().write(page);
                exchange.close();
            }
        });
        server.start();
        String address = "http://127.0.0.1:" + server.getAddress().getPort();
        home.networkButton.performClick();
        idle();
        enter(address);
        // The saved server shows with its address as its title.
        assertShown(address + ",");
        tap(0);
        assertShown("sub,movie.mp4,");
        tap(0);
        assertShown("clip one.mkv,");
        activity.onBackPressed();
        assertShown("sub,movie.mp4,");
        activity.onBackPressed();
        assertShown(address + ",");
        // With no folder view open, the home fragment does not consume Back.
        assertFalse(home.handleBackPressed());
        server.stop(0);
    }

    @Test
    public void refusedEntriesAndUnreachableServerAddNothing() throws Exception {
        // An empty library path shows a toast and adds nothing.
        enter("");
        assertShown("");
        home.networkButton.performClick();
        idle();
        // A gopher address and an empty one are both refused, which brings the toast count to
        // three.
        enter("gopher://127.0.0.1/");
        enter("");
        assertEquals(3, ShadowToast.shownToastCount());
        // The address itself is valid and saved, but nothing is expected to listen on port 1, so
        // opening it fails.
        enter("http://127.0.0.1:1/");
        tap(0);
        // Polls until loadRemote's failure toast arrives, then checks that the folder shows no
        // rows.
        for (int i = 0; i < 50 && ShadowToast.shownToastCount() == 3; i++) {
            Thread.sleep(100);
            idle();
        }
        assertEquals(4, ShadowToast.shownToastCount());
        assertShown("");
    }
}
