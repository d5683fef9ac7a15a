// Stand-in for Capacitor's Plugin base class (Capacitor's Android runtime is not served to Maven). The host
// hands it a Context; permission states are read from the Context's grants for the alias's strings in
// @CapacitorPlugin. No system dialog is drawn: a request runs the named @PermissionCallback method at once,
// and the user's answer is whatever the host granted.
package com.getcapacitor;

import android.content.Context;
import android.content.pm.PackageManager;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Plugin {

    private Context context;

    /** The host's part: Capacitor's bridge hands every plugin its Context before any call. */
    public void setContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public PermissionState getPermissionState(String alias) {
        CapacitorPlugin annotation = getClass().getAnnotation(CapacitorPlugin.class);
        if (annotation == null) throw new IllegalStateException("No @CapacitorPlugin on " + getClass().getName());
        for (Permission permission : annotation.permissions()) {
            if (!permission.alias().equals(alias)) continue;
            for (String name : permission.strings()) {
                if (context.checkSelfPermission(name) != PackageManager.PERMISSION_GRANTED) return PermissionState.DENIED;
            }
            return PermissionState.GRANTED;
        }
        throw new IllegalArgumentException("No permission alias " + alias);
    }

    protected void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
        try {
            Method callback = getClass().getDeclaredMethod(callbackName, PluginCall.class);
            if (!callback.isAnnotationPresent(PermissionCallback.class)) throw new NoSuchMethodException(callbackName);
            callback.setAccessible(true);
            callback.invoke(this, call);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("No @PermissionCallback method " + callbackName, e);
        }
    }
}
