/*
 * Checks that a user with no school picks one and then sees that school's merchants. choose()
 * waits until the main screen asks for a ChooseSchoolsUI result, then searches there by keyword,
 * clicks the single match and hands the result back to main. runSaveUserSchoolService() drains the
 * started services and runs the last SaveUserSchoolService, because Robolectric does not run
 * started services by itself. The test then waits for the school to reach both the backend store
 * and the local user detail, and for a merchant of that school to load.
 */
package com.telvevex.supercanteen.module.school.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.TestBackend;
import com.telvevex.supercanteen.module.main.ui.MainUI;
import com.telvevex.supercanteen.module.merchant.domain.Merchant;
import com.telvevex.supercanteen.module.order.ui.ChooseSchoolsUI;
import com.telvevex.supercanteen.module.user.service.impl.UserServiceImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/** A user without a school chooses one on the merchant list. */
@RunWith(RobolectricTestRunner.class)
public class SchoolChoiceTest {

    /**
     * Returns the merchant names in list order; SchoolRulesTest reuses choose and
     * runSaveUserSchoolService from this class.
     */
    static List<String> merchantNames(ListView list) {
        List<String> names = new ArrayList<String>();
        ListAdapter adapter = list.getAdapter();
        // Only positions between the headers and the footers are read; for example, with 1 header,
        // 3 merchants and 1 footer the count is 5 and positions 1 to 3 are read.
        for (int i = list.getHeaderViewsCount(); i < adapter.getCount() - list.getFooterViewsCount(); i++) {
            String name = ((Merchant) adapter.getItem(i)).getMerchantName();
            // Items without a merchant name are skipped, so they never appear in the list.
            if (name != null) {
                names.add(name);
            }
        }
        return names;
    }

    /** Picks the school the keyword finds on the ChooseSchoolsUI the merchant list opened, once it has. */
    static void choose(MainUI main, String keyword) throws Exception {
        Intent[] choose = new Intent[1];
        TestBackend.idleUntil(() -> {
            // Each poll takes one queued for-result intent; any that are not for ChooseSchoolsUI
            // are dropped.
            ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
            if (started != null && ChooseSchoolsUI.class.getName().equals(started.intent.getComponent().getClassName())) {
                choose[0] = started.intent;
            }
            return choose[0] != null;
        });
        ChooseSchoolsUI chooser = Robolectric.buildActivity(ChooseSchoolsUI.class, choose[0]).setup().get();
        // The chooser is built from the captured intent, so it gets the same extras main sent.
        ListView schools = (ListView) chooser.findViewById(R.id.listview);
        // The screen's own first search drops any typed while it is pending: let it answer first.
        TestBackend.idleUntil(() -> schools.getCount() > 0);
        ((EditText) chooser.findViewById(R.id.keyword)).setText(keyword);
        TestBackend.idleUntil(() -> schools.getCount() == 1);
        // The search leaves exactly one school, so position 0 is the keyword's school.
        shadowOf(schools).performItemClick(0);
        // Gives main the chooser's recorded result code and data, as onActivityResult would
        // receive them.
        shadowOf(main).receiveResult(choose[0], shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
    }

    /** Runs the last SaveUserSchoolService start the app asked for, as the system would. */
    static void runSaveUserSchoolService() {
        Intent intent = null;
        Intent next;
        // Every queued service start is drained and the last SaveUserSchoolService intent wins, so
        // earlier starts are discarded.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (next.getComponent() != null
                    && SaveUserSchoolService.class.getName().equals(next.getComponent().getClassName())) {
                intent = next;
            }
        }
        // The service is created and given a single start command with flags 0 and start id 1.
        Robolectric.buildService(SaveUserSchoolService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void userWithoutASchoolChoosesOneAndSeesItsMerchants() throws Exception {
        TestBackend.register("13933330041", "secret1", 0);
        MainUI main = Robolectric.buildActivity(MainUI.class,
                shadowOf(TestBackend.login("13933330041", "secret1")).getNextStartedActivity()).setup().get();

        // The merchant list finds no school for the user and asks for one.
        choose(main, "南京大学");

        // The choice is saved on the backend and locally, and the school's merchants load.
        runSaveUserSchoolService();
        String userId = TestBackend.userId();
        // The backend store must record a SCHOOL in the user's DETAIL.
        TestBackend.idleUntil(() -> {
            JsonObject detail = TestBackend.server().store.userInfo(TestBackend.server().store.findById(userId))
                    .getAsJsonObject("DETAIL");
            return detail.has("SCHOOL");
        });
        // The school must also appear in the locally loaded user detail.
        TestBackend.idleUntil(() -> new UserServiceImpl(main).loadUserDetail(userId).getSchool() != null);
        // Choosing 南京大学 must store school id 1.
        assertEquals(1L, new UserServiceImpl(main).loadUserDetail(userId).getSchool().getSchoolId());
        ListView merchants = (ListView) main.findViewById(R.id.pull_to_refresh);
        // The main screen's merchant list must come to include 东一面馆 once the school is set.
        TestBackend.idleUntil(() -> merchantNames(merchants).contains("东一面馆"));
    }
}
