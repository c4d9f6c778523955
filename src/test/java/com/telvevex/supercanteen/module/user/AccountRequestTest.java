/*
 * Checks the login request against the test backend: a user registered there logs in with the same
 * password and gets back its own id and username, while a wrong password yields no object but the
 * backend's error code and message.
 */
package com.telvevex.supercanteen.module.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.telvevex.supercanteen.TestBackend;
import com.telvevex.supercanteen.common.http.AbstractAsyncRequest.ParseType;
import com.telvevex.supercanteen.module.user.domain.LoginRequest;
import com.telvevex.supercanteen.module.user.domain.RegisterResult;
import com.telvevex.supercanteen.module.user.domain.StudentLoginResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountRequestTest {

    @Test
    public void registeredUserLogsInAndWrongPasswordIsRefused() throws Exception {
        RegisterResult registered = TestBackend.register("13800000001", "secret1");
        assertNotNull(registered.getUserId());

        // SINGLE_OBJECT makes the reply parse its payload into one StudentLoginResult, which is
        // read through login.object.
        TestBackend.Reply<StudentLoginResult> login = TestBackend.send(
                new LoginRequest("13800000001", "secret1"), ParseType.SINGLE_OBJECT);
        assertEquals(registered.getUserId(), login.object.getUser().getUserId());
        assertEquals("13800000001", login.object.getUser().getUsername());

        TestBackend.Reply<StudentLoginResult> refused = TestBackend.send(
                new LoginRequest("13800000001", "wrong"), ParseType.SINGLE_OBJECT);
        // A refused login leaves object null, and the refusal is read from errorCode and
        // errorMessage instead.
        assertNull(refused.object);
        assertEquals(1003, refused.errorCode);
        assertEquals("用户名或密码错误", refused.errorMessage);
    }
}
