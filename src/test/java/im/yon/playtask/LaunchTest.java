/*
 * Launches MainActivity through AppHost and runs the main looper's queued work. It then walks the
 * window's view tree with collectTexts to gather the visible, non-empty texts. From these it
 * checks that the three bottom-tab labels appear anywhere, and that the pager tab strip holds
 * exactly four titles in a fixed order.
 */
package im.yon.playtask;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;

import im.yon.playtask.controller.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertTrue;

/**
 * Job 1: the launcher starts and shows its bottom tabs and the task page's tabs. Also the start
 * command (README): starts the replacement server and the launcher, and prints what the screen
 * shows.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherShowsBottomTabsAndTaskPages() {
        MainActivity activity = AppHost.launch().get();
        System.out.println("Replacement server: " + AppHost.server.baseUrl());
        // Runs posted main-thread work so that views set up after creation, such as pager titles,
        // exist before the tree is read.
        ShadowLooper.idleMainLooper();

        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        System.out.println("Screen shows: " + texts);

        // contains only checks that each label is present somewhere on screen, not where it sits.
        for (String tab : new String[]{"任务", "愿望", "更多"}) {
            assertTrue(tab + " in " + texts, texts.contains(tab));
        }
        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) activity.findViewById(R.id.tabs);
        List<String> pages = new ArrayList<>();
        collectTexts(tabs, pages);
        // The first three titles must match exactly, while the fourth is checked only by its
        // prefix.
        assertTrue(pages.toString(), pages.size() == 4 && pages.get(0).equals("每日")
                && pages.get(1).equals("每周") && pages.get(2).equals("普通") && pages.get(3).startsWith("副本"));
    }

    /**
     * Depth-first walk that adds a parent's text before its children's, in child index order,
     * which the ordered title check relies on. A view that is INVISIBLE or GONE is skipped
     * together with its whole subtree, and a TextView with empty text adds nothing.
     */
    static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
