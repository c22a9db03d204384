/*
 * Two checks of core pieces under Robolectric. The first stores a user in DatabaseManagement and
 * reads it back, then shows that a QR code can be inserted once but not twice. The second feeds a
 * MainThreadCallback one successful Retrofit response and one HTTP 500 and records which handler
 * each reached.
 */
package com.dordator.qr.qrbox.oversea.qr_box_os;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dordator.qr.qrbox.oversea.qr_box_os.framework.http.MainThreadCallback;
import com.dordator.qr.qrbox.oversea.qr_box_os.manager.DatabaseManagement;
import com.dordator.qr.qrbox.oversea.qr_box_os.model.Object_QR;
import com.dordator.qr.qrbox.oversea.qr_box_os.model.Object_User;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import retrofit2.Response;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {

    @Test
    public void databaseKeepsUserAndRefusesRepeatScan() {
        DatabaseManagement db = new DatabaseManagement();
        Object_User user = new Object_User();
        user.USERID = "U9";
        user.USERNAME = "enduser";
        assertTrue(db.InsertUserToDevice(user) != -1);
        assertEquals("U9", db.GetCurrentUser().USERID);

        Object_QR qr = new Object_QR();
        qr.USERID = "U9";
        qr.QRCODE = "20000000000000000001";
        // Duplicate_Check is true while the code is not yet stored, so true means the scan may be
        // inserted.
        assertTrue(db.Duplicate_Check(qr.QRCODE));
        assertTrue(db.InsertQR(qr) != -1);
        // The second insert of the same code returns -1, the failure value the earlier checks
        // guard against.
        assertEquals(-1, db.InsertQR(qr));
        assertFalse(db.Duplicate_Check(qr.QRCODE));
    }

    @Test
    public void callbackSplitsSuccessFromErrors() {
        final List<String> seen = new ArrayList<>();
        MainThreadCallback<String> callback = new MainThreadCallback<String>(MyContext.getInstance()) {
            @Override
            public void onSuccess(String body) {
                seen.add("ok " + body);
            }

            @Override
            public void onApiError() {
                seen.add("error");
            }
        };
        // The Call argument is null, so these asserts hold only while the callback reads nothing
        // but the Response.
        callback.onResponse(null, Response.success("body"));
        callback.onResponse(null, Response.<String>error(500, ResponseBody.create(MediaType.parse("text/plain"), "")));
        // The order in the list shows each response reached its own handler, in the order they
        // were given.
        assertEquals("[ok body, error]", seen.toString());
    }
}
