/*
 * Tests the drawer's multi-level category menu built from the server's menu data: its top-level
 * rows, expanding and collapsing categories, what each leaf opens, the refresh button shown when
 * the menu fails to load, and MenuTreeBuilder's conversion of parsed MenuItem2 lists into tree
 * nodes. labels() reads the adapter's current flat rows, so it reflects whatever is expanded at
 * that moment; tap() clicks a row by its label and drains the main looper so the result shows.
 * setUp and tearDown save and restore the server's data folder, which one test replaces.
 */
package app.rennevex.app_gain_city.view;

import static app.rennevex.app_gain_city.TestSupport.lastUrl;
import static app.rennevex.app_gain_city.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.webkit.WebView;

import app.rennevex.app_gain_city.AppGlobals;
import app.rennevex.app_gain_city.R;
import app.rennevex.app_gain_city.TestSupport;
import app.rennevex.app_gain_city.network.model.ChildNode;
import app.rennevex.app_gain_city.network.model.MenuItem2;
import app.rennevex.app_gain_city.network.model.TreeNode;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import multilist.MultiLevelListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private File data;
    private MainActivity a;
    private MultiLevelListView list;

    @Before
    public void setUp() throws Exception {
        data = TestSupport.server().dataDir;
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.server().dataDir = data;
    }

    private void start() {
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = (MultiLevelListView) a.findViewById(R.id.lvExp);
    }

    private List<String> labels() {
        List<String> l = new ArrayList<>();
        // Returns every row label in adapter order, separator rows included, and an empty list
        // while no adapter is set.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            l.add(((TreeNode) list.getAdapter().getItem(i)).getLabel());
        }
        return l;
    }

    private void tap(String label) {
        int p = labels().indexOf(label);
        // The label must be present in the current rows; the looper is drained so page loads and
        // expansions land before the caller asserts.
        list.performItemClick(list.getAdapter().getView(p, null, list), p, p);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void drawerMenuExpandsAndOpensPages() throws Exception {
        start();
        DrawerLayout drawer = (DrawerLayout) a.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        waitUntil(() -> labels().size() > 0);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        assertEquals(List.of("Shop by Category", "separator1", "Promotions", "New Arrivals", "separator2",
                "Store Location", "Video Call Shopping", "FAQ"), labels());
        String home = lastUrl(a);

        // A category row expands in place without navigating; Electronics both expands and loads
        // its own page, and tapping the top category again collapses everything below it, so
        // separator1 follows it directly.
        tap("Shop by Category");
        assertEquals(List.of("Shop by Category", "Electronics", "Kitchen Appliances", "Furniture"), labels().subList(0, 4));
        assertEquals(home, lastUrl(a));
        tap("Electronics");
        assertEquals(List.of("Electronics", "Televisions", "Audio", "Kitchen Appliances"), labels().subList(1, 5));
        assertEquals(AppGlobals.buildUrl("electronics.html"), lastUrl(a));
        tap("Shop by Category");
        assertEquals("separator1", labels().get(1));

        ShadowActivity sa = shadowOf(a);
        // A separator row does nothing: the URL is unchanged and no activity starts.
        tap("separator1");
        assertEquals(AppGlobals.buildUrl("electronics.html"), lastUrl(a));
        assertNull(sa.getNextStartedActivity());

        // A leaf loads its page with the loading dialog up; after a second of looper time plus
        // computeScroll the drawer has closed, and finishing the page closes the dialog.
        tap("New Arrivals");
        String page = AppGlobals.buildUrl("new-arrivals.html");
        assertTrue(a.familyCardDialog.isShowing());
        assertEquals(page, lastUrl(a));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        WebView web = TestSupport.web(a).webView;
        web.getWebViewClient().onPageFinished(web, page);
        assertFalse(a.familyCardDialog.isShowing());

        // Store Location starts StoreMapActivity, while Video Call Shopping opens a chooser around
        // an intent for the video-call URL.
        tap("Store Location");
        assertEquals(StoreMapActivity.class.getName(), sa.getNextStartedActivity().getComponent().getClassName());
        tap("Video Call Shopping");
        Intent chooser = sa.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(AppGlobals.buildUrl("/video-call"), view.getDataString());
    }

    @Test
    public void failedMenuShowsRefreshThatReloads() throws Exception {
        // Only three data files are copied, leaving out the menu data, so the menu fails to load,
        // no rows appear and the refresh button shows.
        File dir = tmp.newFolder();
        for (String f : new String[] {"customers.json", "version.json", "locations.json"}) {
            Files.copy(new File(data, f).toPath(), new File(dir, f).toPath());
        }
        TestSupport.server().dataDir = dir;
        start();
        View button = a.findViewById(R.id.refresh_btn);
        waitUntil(() -> button.getVisibility() == View.VISIBLE);
        assertTrue(labels().isEmpty());

        // With the full data restored, a click hides the button at once, the eight rows load, and
        // the button is then removed from the layout.
        TestSupport.server().dataDir = data;
        button.performClick();
        assertEquals(View.GONE, button.getVisibility());
        waitUntil(() -> labels().size() == 8);
        assertNull(a.findViewById(R.id.refresh_btn));
    }

    @Test
    public void convertItemsMakesCategoriesOfItemsWithChildren() {
        // The JSON holds a category with one child and a blank id, an item with an empty children
        // list and "#" as its path, and a plain leaf; only the first becomes a ChildNode category,
        // so an empty children list does not make a category. The leaf keeps its url_path as its
        // URL and its group as its code.
        ArrayList<MenuItem2> items = new Gson().fromJson("[{id:' ',url_path:'c.html',name:'Cat',group:'1',"
                + "children:[{id:'5',url_path:'c/x.html',name:'X',group:'1'}]},"
                + "{id:'',url_path:'#',name:'Empty',group:'2',children:[]},{id:'7',url_path:'l.html',name:'Leaf',group:'3'}]",
                new TypeToken<ArrayList<MenuItem2>>() {}.getType());
        List<TreeNode> nodes = MenuTreeBuilder.convertItems(items);
        assertEquals(3, nodes.size());
        assertTrue(nodes.get(0) instanceof ChildNode);
        assertTrue(MenuTreeBuilder.isCategory(nodes.get(0)));
        assertEquals("X", MenuTreeBuilder.buildNodeChildren(nodes.get(0)).get(0).getLabel());
        assertFalse(MenuTreeBuilder.isCategory(nodes.get(1)));
        assertFalse(MenuTreeBuilder.isCategory(nodes.get(2)));
        TreeNode leaf = nodes.get(2);
        assertEquals("Leaf", leaf.getLabel());
        assertEquals("l.html", leaf.getUrl());
        assertEquals("3", leaf.getCode());
        assertEquals("c.html", nodes.get(0).getUrl());
    }
}
