// Stand-in for the econnect framework's out-parameter holder.
package com.jalratro.econnect.dataformat;

import java.io.Serializable;

public class VariantHolder<T> implements Serializable {
    public T value;

    public VariantHolder() {
    }
}
