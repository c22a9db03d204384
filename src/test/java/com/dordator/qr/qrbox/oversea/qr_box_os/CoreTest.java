package com.dordator.qr.qrbox.oversea.qr_box_os;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dordator.qr.qrbox.oversea.qr_box_os.framework.http.MainThreadCallback;
import com.dordator.qr.qrbox.oversea.qr_box_os.framework.model.User;
import com.dordator.qr.qrbox.oversea.qr_box_os.manager.DatabaseManagement;
import com.dordator.qr.qrbox.oversea.qr_box_os.model.Object_QR;
import com.dordator.qr.qrbox.oversea.qr_box_os.model.Object_User;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import retrofit2.Response;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {

    @Test
    public void userIsKeptUntilLogout() throws Exception {
        User user = new User();
        user.setUSERID("U1");
        QRBox.getInstance().setUser(user);
        // A new QRBox, as after a restart, reads it back.
        Field instance = QRBox.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        assertEquals("U1", QRBox.getInstance().getUser().getUSERID());
        QRBox.getInstance().logout();
        assertNull(QRBox.getInstance().getUser());
    }

    @Test
    public void readNotificationsAndWaitingCodesPersist() {
        Set<String> ids = QRBox.getInstance().getReadedNotification();
        ids.add("7");
        QRBox.getInstance().setReadedNotification(ids);
        Set<String> again = QRBox.getInstance().getReadedNotification();
        again.add("8");
        QRBox.getInstance().setReadedNotification(again);
        assertEquals(2, QRBox.getInstance().getReadedNotification().size());

        QRBox.getInstance().addQRWaitingList("{\"code\":\"a\"}");
        QRBox.getInstance().addQRWaitingList("{\"code\":\"b\"}");
        assertEquals(2, QRBox.getInstance().getQRWaitingList().size());
    }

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
        assertTrue(db.Duplicate_Check(qr.QRCODE));
        assertTrue(db.InsertQR(qr) != -1);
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
        callback.onResponse(null, Response.success("body"));
        callback.onResponse(null, Response.<String>error(401, ResponseBody.create(MediaType.parse("text/plain"), "")));
        callback.onResponse(null, Response.<String>error(500, ResponseBody.create(MediaType.parse("text/plain"), "")));
        assertEquals("[ok body, error, error]", seen.toString());
    }
}
