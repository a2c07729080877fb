/*
 * Launches the app as the launcher would and waits for the drawer menu to fill from the stub
 * server. It then prints the loaded page, whether the sign-in form is showing, and every menu
 * label, and finally stops the server.
 */
package app.rennevex.app_gain_city;

import android.view.View;
import android.widget.ListAdapter;

import app.rennevex.app_gain_city.network.model.TreeNode;
import app.rennevex.app_gain_city.view.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import multilist.MultiLevelListView;

/**
 * README's start: runs MainActivity as the launcher starts it, against the stub store server, and prints what the
 * screen shows. Run by name (mvn test -Dtest=AppStart); the test suite leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        System.out.println("Store server: " + TestSupport.server().url());
        final MainActivity activity = TestSupport.launch();
        final MultiLevelListView menu = (MultiLevelListView) activity.findViewById(R.id.lvExp);
        // The menu arrives asynchronously, so this polls the main looper for up to about 10 s.
        TestSupport.waitUntil(() -> menu.getAdapter() != null && menu.getAdapter().getCount() > 0);
        System.out.println("Page: " + TestSupport.lastUrl(activity));
        System.out.println("Drawer shows the sign-in form: "
                + (activity.findViewById(R.id.menu_login_layout).getVisibility() == View.VISIBLE
                && activity.findViewById(R.id.menu_login_layout).getParent() != null));
        ListAdapter entries = menu.getAdapter();
        StringBuilder names = new StringBuilder("Menu:");
        for (int i = 0; i < entries.getCount(); i++) {
            names.append(i == 0 ? " " : " | ").append(((TreeNode) entries.getItem(i)).getLabel());
        }
        System.out.println(names);
        // The field stays set, so the server remains stopped for the rest of this JVM.
        TestSupport.server.stop();
    }
}
