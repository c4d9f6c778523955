/*
 * Robolectric tests drive the dish detail screen that opens from a merchant's dish list.
 * openDetail finds a dish's row in the list adapter, clicks it, and builds the DishDetailUI that
 * the list asked to start. comments polls until the detail's list holds the expected number of
 * comment items. The test logs in and opens a lunch menu, then checks the price text, the comment
 * header and the comments. It adds one bowl and checks that the count reaches the list row through
 * the activity result.
 */
package com.telvevex.supercanteen.module.merchant;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.view.View;
import android.text.style.ImageSpan;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.TestBackend;
import com.telvevex.supercanteen.module.dish.domain.DishComment;
import com.telvevex.supercanteen.module.merchant.ui.DishDetailUI;
import com.telvevex.supercanteen.module.merchant.ui.MerchantDishListUI;
import com.telvevex.supercanteen.module.order.domain.DishPeriod;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DishDetailUITest {

    /** Opens a dish's detail by tapping its row in the dish list. */
    public static DishDetailUI openDetail(MerchantDishListUI ui, String dishName) {
        ListView list = (ListView) ui.findViewById(R.id.pull_to_refresh);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // The adapter can hold items that are not Dish, so each item's type is checked before
            // its name is compared; the break means only the first match is clicked.
            if (adapter.getItem(i) instanceof com.telvevex.supercanteen.module.dish.domain.Dish
                    && dishName.equals(((com.telvevex.supercanteen.module.dish.domain.Dish) adapter.getItem(i)).getName())) {
                // A fresh row view from getView with no convertView stands in for the on-screen
                // row; position and id are both passed as i.
                list.performItemClick(adapter.getView(i, null, list), i, i);
                break;
            }
        }
        // peekNextStartedActivity leaves the intent queued, so the test can later take it with
        // getNextStartedActivity and hand it to receiveResult.
        Intent intent = shadowOf(ui).peekNextStartedActivity();
        return Robolectric.buildActivity(DishDetailUI.class, intent).setup().get();
    }

    /** The comments the detail lists, once there are as many as expected. */
    public static List<DishComment> comments(DishDetailUI detail, int count) throws Exception {
        ListView list = (ListView) detail.findViewById(R.id.pull_to_refresh);
        List<DishComment> comments = new ArrayList<DishComment>();
        // The predicate runs again on every poll, so the list is cleared first; otherwise comments
        // seen on an earlier pass would be counted twice.
        TestBackend.idleUntil(() -> {
            comments.clear();
            ListAdapter adapter = list.getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                Object item = adapter.getItem(i);
                // Items whose comment text is null are skipped, so only real comments count toward
                // the expected total.
                if (item instanceof DishComment && ((DishComment) item).getComment() != null) {
                    comments.add((DishComment) item);
                }
            }
            // Equality, not at-least: the wait holds out for exactly count comments, and the list
            // returned is the one filled by the final pass.
            return comments.size() == count;
        });
        return comments;
    }

    @Test
    public void dishDetailShowsPriceAndCommentsAndChangesTheCart() throws Exception {
        TestBackend.login("13700000201", "secret1");
        // A bare Activity only serves as the launcher whose started intent the dish list is built
        // from.
        MerchantDishListUI dishes = MerchantDishListUITest.openDishList(
                Robolectric.buildActivity(android.app.Activity.class).setup().get(), 101, "东一面馆", DishPeriod.LUNCH);
        DishDetailUI detail = openDetail(dishes, "牛肉面");

        TextView price = (TextView) detail.findViewById(R.id.price);
        Spanned text = (Spanned) price.getText();
        // The first ImageSpan marks where the price ends, so the text before its start must be the
        // bare price.
        ImageSpan icon = text.getSpans(0, text.length(), ImageSpan.class)[0];
        // The money icon stands in for "/萝卜" and leaves the price whole.
        assertEquals("12.00", text.subSequence(0, text.getSpanStart(icon)).toString());
        assertEquals("评论（2）", ((TextView) detail.findViewById(R.id.comment_count)).getText().toString());
        // Comments arrive in this order: the short one first, then the longer one.
        List<DishComment> comments = comments(detail, 2);
        assertEquals("有点咸", comments.get(0).getComment());
        assertEquals("汤很鲜，牛肉给得足", comments.get(1).getComment());

        // One click on add should raise the detail's count from empty to 1.
        detail.findViewById(R.id.add).performClick();
        assertEquals("1", ((TextView) detail.findViewById(R.id.count)).getText().toString());
        detail.finish();
        // Finishing the detail reports result code 2; the next line delivers that result to the
        // list, using the intent openDetail only peeked at.
        assertEquals(2, shadowOf(detail).getResultCode());
        shadowOf(dishes).receiveResult(shadowOf(dishes).getNextStartedActivity(), 2, null);
        // row builds a new view from the adapter after the result, so it shows the cart count the
        // list now holds.
        View row = MerchantDishListUITest.row((ListView) dishes.findViewById(R.id.pull_to_refresh), "牛肉面");
        assertEquals("1", ((TextView) row.findViewById(R.id.count)).getText().toString());
    }
}
