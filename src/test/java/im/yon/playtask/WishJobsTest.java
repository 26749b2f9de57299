/*
 * Robolectric tests of the Wish tab: creating a tagged wish, filtering the list by that tag,
 * editing and deleting it, redeeming a wish against the user's score, and reordering wishes. setUp
 * launches the main screen from a reset app, switches to the second tab, and keeps the
 * WishFragment and its list view in fields that every helper and test uses. Each test seeds rows
 * through the models' save(), then calls backToMain so the tab reloads before any list position is
 * read. Dialog taps and menu clicks first drain the main looper, so work queued by earlier steps
 * has run before the next one.
 */
package im.yon.playtask;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;

import com.lzy.widget.AlphaIndicator;

import im.yon.playtask.controller.MainActivity;
import im.yon.playtask.controller.task.TagActivity;
import im.yon.playtask.controller.task.TagSelectActivity;
import im.yon.playtask.controller.wish.NewWishActivity;
import im.yon.playtask.controller.wish.WishFragment;
import im.yon.playtask.model.User;
import im.yon.playtask.model.task.Tag;
import im.yon.playtask.model.task.Wish;
import im.yon.playtask.model.task.WishHistory;
import im.yon.playtask.util.UserUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import static im.yon.playtask.AppHost.opened;
import static im.yon.playtask.AppHost.returnResult;
import static im.yon.playtask.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 11-13 on the Wish tab. */
@RunWith(RobolectricTestRunner.class)
public class WishJobsTest {
    ActivityController<MainActivity> controller;
    MainActivity main;
    WishFragment fragment;
    ListView list;

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
        controller = AppHost.launch();
        main = controller.get();
        ((AlphaIndicator) main.findViewById(R.id.alphaIndicator)).getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        // If no WishFragment is found, fragment stays null and the next line fails with a
        // NullPointerException.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof WishFragment) {
                fragment = (WishFragment) f;
            }
        }
        list = (ListView) fragment.getView().findViewById(R.id.list_view);
    }

    /** Back on the main screen: it resumes and the Wish tab reloads. */
    void backToMain(int rows) throws Exception {
        // Pausing then resuming the activity replays a return to the foreground; waiting on the
        // row count then shows that the reload has finished.
        controller.pause().resume();
        waitFor(rows + " wish rows", () -> list.getAdapter().getCount() == rows);
    }

    /**
     * which is either DialogInterface.BUTTON_POSITIVE (-1), which clicks that button, or a list
     * position in the latest dialog, such as 0 for its first item.
     */
    static void tapDialog(int which) {
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (which == DialogInterface.BUTTON_POSITIVE) {
            dialog.getButton(which).performClick();
        } else {
            shadowOf(dialog).clickOnItem(which);
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * Queued main-looper work runs before the item is clicked, so earlier actions have taken
     * effect on the activity.
     */
    void menu(int id) {
        ShadowLooper.idleMainLooper();
        shadowOf(main).clickMenuItem(id);
    }

    void longPress(int position) {
        // Calls the list's long-click listener directly, with a null view and the position
        // doubling as the row id.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
    }

    /**
     * The redeem test passes loop 1 and expects the wish to leave the list after one redeem; the
     * other tests pass 0.
     */
    Wish wish(String title, int score, int loop) {
        Wish wish = new Wish(title, score);
        wish.setLoop(loop);
        wish.save();
        return wish;
    }

    @Test
    public void createWithTagFilterByTagEditAndDelete() throws Exception {
        Tag tag = new Tag();
        tag.setName("娱乐");
        tag.setType(Tag.WISH_TYPE);
        tag.save();
        // A second, untagged wish, so the tag filter has a row to drop: 2 rows before filtering, 1
        // after.
        wish("别的", 1, 0);
        backToMain(1);

        menu(R.id.action_new_wish);
        // Item 0 of the dialog opened by the new-wish menu is expected to open NewWishActivity.
        tapDialog(0);
        NewWishActivity newWish = opened(main, NewWishActivity.class).get();
        ((EditText) newWish.findViewById(R.id.wish_title)).setText("看电影");
        ((EditText) newWish.findViewById(R.id.wish_score)).setText("30");
        newWish.findViewById(R.id.wish_tags).performClick();
        TagSelectActivity select = opened(newWish, TagSelectActivity.class).get();
        ((ListView) select.findViewById(R.id.list_view)).performItemClick(null, 0, 0);
        // The picker is finished, then returnResult hands its result to NewWishActivity; otherwise
        // the wish would be saved without the tag, and the later check for one tag would fail.
        select.finish();
        returnResult(newWish, select);
        ShadowLooper.idleMainLooper();
        newWish.findViewById(R.id.done).performClick();
        assertTrue(newWish.isFinishing());
        backToMain(2);

        fragment.getView().findViewById(R.id.tag_wrapper).performClick();
        TagActivity tags = opened(main, TagActivity.class).get();
        ListView tagList = (ListView) tags.findViewById(R.id.list_view);
        tagList.performItemClick(null, 2, 2);
        returnResult(main, tags);
        backToMain(1);
        assertEquals("看电影", ((Wish) list.getAdapter().getItem(0)).getTitle());
        assertTrue(AppHost.texts(fragment.getView()).contains("娱乐"));

        longPress(0);
        tapDialog(0);
        NewWishActivity edit = opened(main, NewWishActivity.class).get();
        EditText score = (EditText) edit.findViewById(R.id.wish_score);
        // The edit screen fills its fields after it opens, so the test waits for the saved score
        // 30 before writing 40, which the load could otherwise overwrite.
        waitFor("wish loaded", () -> "30".equals(score.getText().toString()));
        score.setText("40");
        edit.findViewById(R.id.done).performClick();
        backToMain(1);
        Wish edited = (Wish) list.getAdapter().getItem(0);
        assertEquals(40, edited.getScore());
        assertEquals(1, edited.getTags().size());

        longPress(0);
        tapDialog(1);
        // 0 rows show because the 娱乐 filter still applies; the untagged 别的 is the one wish left
        // undeleted.
        backToMain(0);
        assertEquals(1, Wish.find(Wish.class, "deleted = 0").size());
    }

    @Test
    public void redeemSpendsScoreAndOnceOnlyWishLeaves() throws Exception {
        User user = UserUtil.getCurrentUser();
        // 50 − 20 = 30: redeeming the 20-point wish must leave 30 points, shown on the tab, plus
        // one history row.
        user.setScore(50);
        user.save();
        wish("咖啡", 20, 1);
        backToMain(1);

        list.performItemClick(null, 0, 0);
        tapDialog(DialogInterface.BUTTON_POSITIVE);

        assertEquals(1, WishHistory.count(WishHistory.class));
        assertEquals(30, UserUtil.getCurrentUser().getScore());
        assertTrue(AppHost.texts(fragment.getView()).contains("30"));
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void reorderSavesRanks() throws Exception {
        wish("甲", 1, 0);
        wish("乙", 2, 0);
        wish("丙", 3, 0);
        backToMain(3);

        menu(R.id.action_new_wish);
        // Item 1 of the new-wish dialog is expected to enter reorder mode.
        tapDialog(1);
        fragment.drop(0, 2); // the list's drop callback when the user drags row 0 to the end
        menu(R.id.action_reorder_done);

        backToMain(3);
        // Read back ordered by rank: dragging 甲 from position 0 to position 2 gives 乙, 丙, 甲.
        List<Wish> wishes = Wish.find(Wish.class, null, null, null, "rank", null);
        assertEquals("乙", wishes.get(0).getTitle());
        assertEquals("丙", wishes.get(1).getTitle());
        assertEquals("甲", wishes.get(2).getTitle());
        assertEquals("甲", ((Wish) list.getAdapter().getItem(2)).getTitle());

        // left while a reload runs: its result must not reach the destroyed page
        controller.pause().resume();
        AppHost.leave(controller);
    }
}
