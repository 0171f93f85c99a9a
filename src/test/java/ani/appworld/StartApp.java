/*
 * Starts the launcher screen, Root, under Robolectric with a local site server and prints the
 * visible view tree as indented text. With the lang system property set, it also taps the matching
 * source row and starts the screen that row opens. It then waits for that screen's list to fill,
 * opens any drawer, and prints that screen too. The site server's URL is placed in the static
 * AppUtils.siteServerUrl for the whole run and cleared afterwards, so nothing else in the same JVM
 * sees a dead URL.
 */
package ani.appworld;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import site.SiteServer;

/**
 * The README's start command: starts Root as a user would and prints what the screen shows; with
 * -Dlang=XX it picks that source's row and prints the Main it opens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebViewStandIn.class)
public class StartApp
{
    @Test
    public void start() throws Exception
    {
        // Each run gets its own server; the app finds it only through AppUtils.siteServerUrl, so
        // that field is set before any activity is built.
        SiteServer site = new SiteServer().start(0);
        AppUtils.siteServerUrl = site.url();
        try
        {
            run();
        }
        finally
        {
            // Runs even when run() throws, so the server and the static URL never outlive this
            // test.
            site.stop();
            AppUtils.siteServerUrl = null;
        }
    }

    private void run() throws InterruptedException
    {
        // The permission is granted before Root is built, since Root is created and set up in a
        // single step on the next line.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Root root = Robolectric.buildActivity(Root.class).setup().get();
        print("Root", root);
        String lang = System.getProperty("lang", "").trim();
        // With no property, or a value that still begins with "$", only Root is printed. A lang
        // that is present but empty never reaches the loop, so it can't match the "" that codeOf
        // returns.
        if (lang.isEmpty() || lang.startsWith("$"))
        {
            return;
        }
        ListView list = root.findViewById(R.id.lstAnime);
        // Rows and codes are matched by position, so row i is tried against CODES[i],
        // case-insensitively: -Dlang=th picks row 9.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            if (codeOf(i).equalsIgnoreCase(lang))
            {
                list.performItemClick(RootTest.row(list, i), i, 0);
                // A null result means the click started nothing; that case is reported instead of
                // failing.
                Intent next = RootTest.waitForNextActivity(root);
                if (next == null)
                {
                    System.out.println("(no screen opened)");
                    return;
                }
                // The activity class is read from the started intent, so whichever screen the row
                // opens is built with that intent's extras.
                Activity main = Robolectric.buildActivity(activityClass(next), next).setup().get();
                // Main opens its first screen once the source's remote config is read.
                IndonesianSourceTest.waitUntil(() -> !(main instanceof MainDrawerActivity)
                        || ((MainDrawerActivity) main).getSupportFragmentManager().findFragmentById(R.id.container) != null);
                RecyclerView found = main.findViewById(R.id.recyclerView);
                // Falls back to anime_list_view when the screen has no recyclerView; if it has
                // neither, printing goes ahead without waiting for titles.
                RecyclerView shown = found != null ? found : main.findViewById(R.id.anime_list_view);
                if (shown != null)
                {
                    IndonesianSourceTest.waitUntil(() -> IndonesianSourceTest.titles(shown).size() > 0);
                }
                DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
                if (drawer != null)
                {
                    // Opened without animation so the drawer's rows are laid out and visible when
                    // print walks the tree.
                    drawer.openDrawer(GravityCompat.START, false);
                }
                print(next.getComponent().getShortClassName(), main);
                return;
            }
        }
        System.out.println("no source " + lang);
    }

    /**
     * Order matters: index i is the code of the Root list's row i, and rows past the last entry
     * get "".
     */
    private static final String[] CODES = {"AR", "DE", "EN", "ES", "FR", "ID", "IT", "PL", "PT", "TH", "TR", "RU", "VI", "ZH"};

    private static String codeOf(int row)
    {
        return row < CODES.length ? CODES[row] : "";
    }

    /**
     * The unchecked cast holds only if the intent names an Activity subclass; a missing class
     * becomes an IllegalStateException that fails the run.
     */
    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent)
    {
        try
        {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        }
        catch (ClassNotFoundException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Measures and lays out the content view at exactly 720 by 1280 before walking it, so sizes
     * and child positions exist even when nothing has drawn yet.
     */
    private static void print(String name, Activity activity)
    {
        View content = activity.findViewById(android.R.id.content);
        content.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        content.layout(0, 0, 720, 1280);
        System.out.println("==== " + name + " — title: " + activity.getTitle());
        print(content, "  ");
    }

    /**
     * Walks the tree depth first, two spaces deeper per level, and skips any view that isn't
     * VISIBLE together with its whole subtree.
     */
    private static void print(View view, String indent)
    {
        if (view.getVisibility() != View.VISIBLE)
        {
            return;
        }
        if (view instanceof ListView)
        {
            ListView list = (ListView) view;
            // A ListView prints every adapter row, each built fresh through getView with no
            // recycled view, so rows past the screen show up as well.
            System.out.println(indent + "[list, " + list.getAdapter().getCount() + " rows]");
            for (int i = 0; i < list.getAdapter().getCount(); i++)
            {
                System.out.println(indent + "  " + texts(list.getAdapter().getView(i, null, list)));
            }
            return;
        }
        if (view instanceof RecyclerView && ((RecyclerView) view).getAdapter() != null)
        {
            RecyclerView list = (RecyclerView) view;
            // The count is the adapter's total, but only children already laid out are printed, so
            // the printed rows can be fewer than the count.
            System.out.println(indent + "[list, " + list.getAdapter().getItemCount() + " rows]");
            for (int i = 0; i < list.getChildCount(); i++)
            {
                System.out.println(indent + "  " + texts(list.getChildAt(i)));
            }
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
        {
            System.out.println(indent + ((TextView) view).getText());
        }
        // AdapterViews other than ListView are not walked, because their children come from an
        // adapter.
        if (view instanceof ViewGroup && !(view instanceof AdapterView))
        {
            ViewGroup group = (ViewGroup) view;
            // The id name is shown only for groups that have an id, as a <name> line before their
            // children.
            String name = view.getResources() != null && view.getId() != View.NO_ID ? idName(view) : null;
            if (name != null)
            {
                System.out.println(indent + "<" + name + ">");
            }
            for (int i = 0; i < group.getChildCount(); i++)
            {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }

    /**
     * Returns null when the id has no entry in the resources, for example an id made at runtime,
     * and the lookup throws.
     */
    private static String idName(View view)
    {
        try
        {
            return view.getResources().getResourceEntryName(view.getId());
        }
        catch (RuntimeException e)
        {
            return null;
        }
    }

    /**
     * Joins every non-empty text under row, depth first, with " | ", for example a title and a
     * count as "Title | 3".
     */
    private static String texts(View row)
    {
        StringBuilder out = new StringBuilder();
        if (row instanceof TextView)
        {
            out.append(((TextView) row).getText());
        }
        if (row instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup) row;
            for (int i = 0; i < group.getChildCount(); i++)
            {
                String t = texts(group.getChildAt(i));
                if (!t.isEmpty())
                {
                    out.append(out.length() > 0 ? " | " : "").append(t);
                }
            }
        }
        return out.toString();
    }
}
