// Stand-in for the workbench's client-side system parameters: the server's SysParameterHome.
package com.jalratro.workbench.config.client;

import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;

public class SysParameterHelper {

    /** The parameter's value, "" when it is set to nothing; an unknown code is an error. */
    public static String getValue(String code) {
        try {
            return ((SysParameterHome) new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SysParameterHome.class)).getValue(code);
        } catch (Exception e) {
            throw new IllegalStateException(ExceptionFormat.format(e), e);
        }
    }
}
