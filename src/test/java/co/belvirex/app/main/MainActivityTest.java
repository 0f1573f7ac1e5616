/*
 * Drives the launcher activity under Robolectric with the settings loaded at start, checking the
 * tabs built from the settings' multi blocks, their text colors and mode, the block titles on each
 * page, and how the account action switches between the sign-in form and the account screen.
 * launch() builds a fresh activity and idles the main looper each time. A test that changes
 * settings, screen qualifiers or sign-in state therefore relaunches to see the effect.
 * setMultiBlocks() swaps the configuration singleton's settings by reflection, keeping every value
 * but the multi blocks.
 */
package co.belvirex.app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.viewpager.widget.ViewPager;
import co.belvirex.app.ShopRule;
import co.belvirex.app.models.settings.Block;
import co.belvirex.app.models.settings.MultiBlock;
import co.belvirex.app.models.settings.Settings;
import co.belvirex.app.utils.BelvirexConfiguration;
import com.google.android.material.tabs.TabLayout;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public final ShopRule shop = new ShopRule();

    private MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs all queued main-looper work so the tabs and the first page are built before any
        // view is read.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Reads each direct child as a TextView; a child of any other type makes the cast throw, so
     * this only fits containers of text views, as the blocks list is here.
     */
    private static List<String> texts(ViewGroup group) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            texts.add(((TextView) group.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    @Test
    public void launchShowsOneTabPerMultiBlockInColor2WithTheBlocksTitles() {
        MainActivity activity = launch();
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        // One tab per multi block in the loaded settings, three here, of which the first and last
        // are checked by title.
        assertEquals(3, tabs.getTabCount());
        assertEquals("Women", tabs.getTabAt(0).getText().toString());
        assertEquals("Sale", tabs.getTabAt(2).getText().toString());
        assertEquals(TabLayout.MODE_FIXED, tabs.getTabMode());

        int color2 = Color.parseColor("#1E3A5F");
        assertEquals(color2, tabs.getTabTextColors().getColorForState(new int[]{android.R.attr.state_selected}, 0));
        // Unselected tabs use color2 with an alpha of 0x70 in front, so for color2 #1E3A5F the
        // default text color is #701E3A5F.
        assertEquals(Color.parseColor("#701E3A5F"), tabs.getTabTextColors().getDefaultColor());

        ViewGroup firstPage = activity.findViewById(R.id.blocks);
        assertEquals(Arrays.asList("New arrivals", "Dresses", "Shoes"), texts(firstPage));
        ViewPager pager = activity.findViewById(R.id.viewPager);
        // Pages other than the first are not built until the pager moves to them; after moving to
        // item 2 and idling, the test takes the pager's last child as the sale page.
        pager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        View salePage = pager.getChildAt(pager.getChildCount() - 1);
        assertEquals(Collections.singletonList("Last chance"), texts(salePage.findViewById(R.id.blocks)));
    }

    @Test
    @Config(qualifiers = "normal")
    public void tabsScrollOnlyOnSmallOrNormalScreensWithMoreThanThreeAndHideForOne() throws Exception {
        // Four tabs on a normal screen make the tab bar scrollable.
        setMultiBlocks("A", "B", "C", "D");
        assertEquals(TabLayout.MODE_SCROLLABLE, ((TabLayout) launch().findViewById(R.id.tabLayout)).getTabMode());

        // A large screen keeps fixed mode even with four tabs; the new qualifier only applies to
        // activities launched after it, hence the fresh launch.
        RuntimeEnvironment.setQualifiers("large");
        assertEquals(TabLayout.MODE_FIXED, ((TabLayout) launch().findViewById(R.id.tabLayout)).getTabMode());

        // With a single multi block the tab bar is hidden altogether.
        setMultiBlocks("A");
        assertEquals(View.GONE, launch().findViewById(R.id.tabLayout).getVisibility());
    }

    @Test
    public void accountActionShowsTheSignInFormSignedOutAndTheAccountSignedIn() {
        MainActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.actionAccount);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.findViewById(R.id.submit));
        assertEquals("Belvirex", activity.getSupportActionBar().getTitle().toString());

        // Signing in does not change the activity already open, so a new one is launched to read
        // the signed-in state.
        shop.signIn(ShopRule.BEN_EMAIL, ShopRule.BEN_PASSWORD);
        activity = launch();
        shadowOf(activity).clickMenuItem(R.id.actionAccount);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.findViewById(R.id.logout));
        assertEquals("Account", activity.getSupportActionBar().getTitle().toString());

        // Back leaves the account screen and returns to the tabbed dashboard and its title.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.findViewById(R.id.tabLayout));
        assertEquals("Belvirex", activity.getSupportActionBar().getTitle().toString());
    }

    // The settings the app loaded at start, replaced for one test (the next test's start reloads them).
    private static void setMultiBlocks(String... names) throws Exception {
        // Each multi block holds one block named the same as itself.
        List<MultiBlock> blocks = new ArrayList<>();
        for (String name : names) blocks.add(new MultiBlock(name, Collections.singletonList(new Block(name))));
        // settings is a private field of the singleton, so it is read and written by reflection;
        // if the field is renamed, getDeclaredField throws NoSuchFieldException.
        Field field = BelvirexConfiguration.class.getDeclaredField("settings");
        field.setAccessible(true);
        Settings loaded = (Settings) field.get(BelvirexConfiguration.INSTANCE);
        // Settings is rebuilt through its constructor, with every other value copied from the
        // loaded one, so the argument order here must follow the constructor's parameters.
        field.set(BelvirexConfiguration.INSTANCE, new Settings(loaded.getApp(), loaded.getColor2(), blocks,
                loaded.getStorefrontUrl(), loaded.getStorefrontAccessToken(), loaded.getCardVaultUrl(),
                loaded.getSdkAppKey(), loaded.getPickupStores()));
    }
}
