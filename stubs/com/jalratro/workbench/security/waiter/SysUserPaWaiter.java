// Stand-in for the workbench's operator passkey service: a flag in the thread's session.
package com.jalratro.workbench.security.waiter;

import com.jalratro.econnect.session.Session;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

public class SysUserPaWaiter implements SysUserPaHome {
    private static final String PASSKEY = "SYS_USER_PASSKEY";

    @Override
    public boolean hasPasskey() {
        return Boolean.TRUE.equals(Session.current().getEnv().get(PASSKEY));
    }

    @Override
    public void grantPasskey() {
        Session.current().getEnv().put(PASSKEY, Boolean.TRUE);
    }

    @Override
    public void revokePasskey() {
        Session.current().getEnv().remove(PASSKEY);
    }
}
