package com.telvevex.supercanteen.module.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.telvevex.supercanteen.TestBackend;
import com.telvevex.supercanteen.common.http.AbstractAsyncRequest.ParseType;
import com.telvevex.supercanteen.module.user.domain.LoginRequest;
import com.telvevex.supercanteen.module.user.domain.ObtainVerifyCodeRequest;
import com.telvevex.supercanteen.module.user.domain.RegisterRequest;
import com.telvevex.supercanteen.module.user.domain.RegisterResult;
import com.telvevex.supercanteen.module.user.domain.StudentLoginResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountRequestTest {

    static RegisterResult register(String msisdn, String password, String random) throws Exception {
        ObtainVerifyCodeRequest codeRequest = new ObtainVerifyCodeRequest();
        codeRequest.setMsisdn(msisdn);
        codeRequest.setRandom(random);
        assertEquals(0, TestBackend.send(codeRequest, ParseType.PRIMITIVE).errorCode);
        RegisterRequest request = new RegisterRequest();
        request.setUsername(msisdn);
        request.setPassword(password);
        request.setMsisdn(msisdn);
        request.setRandom(random);
        request.setVerifyCode(TestBackend.server().store.lastVerifyCode(msisdn));
        TestBackend.Reply<RegisterResult> reply = TestBackend.send(request, ParseType.SINGLE_OBJECT);
        assertNull(reply.errorMessage, reply.errorMessage);
        return reply.object;
    }

    @Test
    public void registeredUserLogsInAndWrongPasswordIsRefused() throws Exception {
        RegisterResult registered = register("13800000001", "secret1", "device-a");
        assertNotNull(registered.getUserId());

        TestBackend.Reply<StudentLoginResult> login = TestBackend.send(
                new LoginRequest("13800000001", "secret1"), ParseType.SINGLE_OBJECT);
        assertEquals(registered.getUserId(), login.object.getUser().getUserId());
        assertEquals("13800000001", login.object.getUser().getUsername());

        TestBackend.Reply<StudentLoginResult> refused = TestBackend.send(
                new LoginRequest("13800000001", "wrong"), ParseType.SINGLE_OBJECT);
        assertNull(refused.object);
        assertEquals(1003, refused.errorCode);
        assertEquals("用户名或密码错误", refused.errorMessage);
    }
}
