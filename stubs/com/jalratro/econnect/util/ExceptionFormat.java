// Stand-in for the econnect framework's exception text: the message of the underlying cause.
package com.jalratro.econnect.util;

import com.jalratro.econnect.dataformat.VariantHolder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;

public class ExceptionFormat {

    public static String format(Throwable e) {
        while ((e instanceof InvocationTargetException || e instanceof UndeclaredThrowableException) && e.getCause() != null) {
            e = e.getCause();
        }
        String message = e.getMessage();
        return message == null || message.isEmpty() ? e.getClass().getName() : message;
    }

    public static void format(Throwable e, VariantHolder<String> holder) {
        holder.value = format(e);
    }
}
