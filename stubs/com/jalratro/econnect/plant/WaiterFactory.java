// Stand-in for the econnect framework's waiter lookup: p.homeintf.XHome or p.intf.X gives p.waiter.XWaiter behind a @TxMode proxy.
package com.jalratro.econnect.plant;

import com.jalratro.econnect.session.Session;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class WaiterFactory {

    public static Object getWaiter(Class<?> c) {
        Object waiter;
        try {
            waiter = Class.forName(waiterName(c)).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("服务[" + c.getName() + "]没有实现:" + e, e);
        }
        return Proxy.newProxyInstance(c.getClassLoader(), new Class<?>[] {c}, (proxy, method, args) -> invoke(waiter, method, args));
    }

    /** p.homeintf.XHome and p.intf.X both name p.waiter.XWaiter. */
    public static String waiterName(Class<?> c) {
        String name = c.getSimpleName();
        String pkg = c.getPackage().getName();
        if (pkg.endsWith(".homeintf") && name.endsWith("Home")) {
            name = name.substring(0, name.length() - 4);
        }
        return pkg.substring(0, pkg.lastIndexOf('.')) + ".waiter." + name + "Waiter";
    }

    private static Object invoke(Object waiter, Method method, Object[] args) throws Throwable {
        if (method.getDeclaringClass() == Object.class) {
            return method.invoke(waiter, args);
        }
        TxMode mode = method.getAnnotation(TxMode.class);
        try {
            return TxUnit.run(mode == null ? 1 : mode.value(), () -> {
                try {
                    return method.invoke(waiter, args);
                } catch (InvocationTargetException e) {
                    if (e.getCause() instanceof Exception) {
                        throw (Exception) e.getCause();
                    }
                    throw e;
                }
            });
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    public static Session getSession() {
        return Session.current();
    }

    public static Object getEnv(String key) {
        return Session.current().getEnv().get(key);
    }

    public static void registerEnv(String key, Object value) {
        Session.current().getEnv().put(key, value);
    }

    public static void deregisterEnv(String key) {
        Session.current().getEnv().remove(key);
    }
}
