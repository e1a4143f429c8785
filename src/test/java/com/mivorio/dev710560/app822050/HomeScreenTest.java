/*
 * Checks the home screen under Robolectric: its list matches the title and target arrays, the
 * store entry opens a market, web or Amazon link depending on what the shadow package manager can
 * resolve and on the device maker, Up from a child screen returns home, and the manifest's Glide
 * module sets the decode format. The helpers work as a chain: start builds and sets up the home
 * activity, canOpen registers a viewer for one exact link, and openedBy clicks an entry by its
 * title and returns the link of the activity started next, or null when none was started.
 */
package com.mivorio.dev710560.app822050;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.widget.ListView;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;
import java.lang.reflect.Field;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    private static final String SUBLINK = "details?id=com.mivorio.dev710560.app822050";

    private Activity000 start() {
        return Robolectric.buildActivity(Activity000.class).setup().get();
    }

    /**
     * Registers a resolver for a VIEW intent on exactly this link, so the app's check for an
     * activity that can open it succeeds; any link not registered here resolves to nothing.
     */
    private void canOpen(String link) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "some.viewer";
        info.activityInfo.name = "Viewer";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), info);
    }

    private Uri openedBy(Activity000 home, String title) {
        ListView list = (ListView) home.findViewById(R.id.list);
        String[] titles = home.getResources().getStringArray(R.array.activity_000_titles);
        // indexOf gives -1 for an unknown title, so callers must pass a title taken from the
        // array; the same position serves as the child view index, the position and the id of the
        // click.
        int position = java.util.Arrays.asList(titles).indexOf(title);
        list.performItemClick(list.getChildAt(position), position, position);
        // getNextStartedActivity removes the intent it returns, so each click's result can be read
        // only once.
        Intent next = shadowOf(home).getNextStartedActivity();
        return next == null ? null : next.getData();
    }

    @Test
    public void homeListsItsEntriesAndTheStoreEntryOpensTheStore() {
        Activity000 home = start();
        ListView list = (ListView) home.findViewById(R.id.list);
        String[] titles = home.getResources().getStringArray(R.array.activity_000_titles);
        // The adapter must show one row per title, and titles and targets must pair up one to one.
        assertEquals(titles.length, list.getAdapter().getCount());
        assertEquals(home.getResources().getStringArray(R.array.activity_000_targets).length, titles.length);

        // Installing a package under PLAY_STORE_PACKAGE makes the store app count as present;
        // together with canOpen on the market link, the entry then opens that link.
        PackageInfo store = new PackageInfo();
        store.packageName = IntentHelper.PLAY_STORE_PACKAGE;
        shadowOf(home.getPackageManager()).installPackage(store);
        canOpen("market://" + SUBLINK);
        assertEquals(Uri.parse("market://" + SUBLINK), openedBy(home, home.getString(R.string.Market260093_title)));
    }

    @Test
    public void storeLinkFallsBackToTheWebAndToastsWhenNothingOpens() {
        Activity000 home = start();
        String title = home.getString(R.string.Market260093_title);
        // With no store package installed and no viewer registered, the click starts nothing and a
        // toast reports that no app was found.
        assertNull(openedBy(home, title));
        assertEquals(home.getString(R.string.no_app_found_to_open_market_link), ShadowToast.getTextOfLatestToast());

        // Once a viewer for the web store link is registered, the same entry falls back to that
        // http link.
        canOpen("http://play.google.com/store/apps/" + SUBLINK);
        assertEquals(Uri.parse("http://play.google.com/store/apps/" + SUBLINK), openedBy(home, title));
    }

    @Test
    public void amazonDevicesGetTheAmazonLinkOrAToastWithoutAnId() {
        // The maker is set before the activity starts, so the store entry builds the amzn link
        // instead of the market one.
        ShadowBuild.setManufacturer("Amazon");
        Activity000 home = start();
        canOpen("amzn://apps/android?p=com.mivorio.dev710560.app822050");
        assertEquals(Uri.parse("amzn://apps/android?p=com.mivorio.dev710560.app822050"),
                openedBy(home, home.getString(R.string.Market260093_title)));

        // Resources that return a developer sublink for Market260093_sublink and pass every other
        // id to the real resources; with it the Amazon path is expected to show a toast and start
        // no activity.
        final Resources real = home.getResources();
        @SuppressWarnings("deprecation")
        final Resources developerLink = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.Market260093_sublink ? "developer?id=Someone" : real.getString(id);
            }
        };
        // getApplicationContext returns the wrapper itself, so code that switches to the
        // application context still sees the altered resources.
        Context context = new ContextWrapper(home) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public Resources getResources() {
                return developerLink;
            }
        };
        new Market260093().runIntent(context);
        assertEquals(home.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void upFromAScreenReturnsToTheHomeScreen() {
        Activity000 home = start();
        ListView list = (ListView) home.findViewById(R.id.list);
        // Position 1 is expected to open Website612516, which the next lines build from the
        // started intent.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent opened = shadowOf(home).getNextStartedActivity();
        Website612516 screen = Robolectric.buildActivity(Website612516.class, opened).setup().get();
        // The child screen must show the Up arrow in its action bar.
        assertTrue((screen.getSupportActionBar().getDisplayOptions() & android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);

        // Selecting android.R.id.home must be handled, start Activity000 and finish the child
        // screen.
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(Activity000.class.getName(), up.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void glideModuleFromTheManifestSetsTheDecodeFormat() throws Exception {
        // ManifestParser reads the GlideModule entries from the application's manifest metadata;
        // exactly one is expected.
        List<GlideModule> modules = new ManifestParser(RuntimeEnvironment.getApplication()).parse();
        assertEquals(1, modules.size());
        GlideBuilder builder = new GlideBuilder(RuntimeEnvironment.getApplication());
        modules.get(0).applyOptions(RuntimeEnvironment.getApplication(), builder);
        // GlideBuilder offers no getter for the decode format, so its private field is read by
        // reflection; the field name must match the Glide library on the classpath.
        Field format = GlideBuilder.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(builder));
    }
}
