// Stand-in for React Native's ReactApplicationContext, which is not served for this build. It
// plays the JS side too: callFromJs runs a module's @ReactMethod as a JS call would, and what
// native code emits to JS is logged and kept in emittedEvents.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactApplicationContext extends ContextWrapper {
    private static final String TAG = "ReactNativeJS";
    private final Map<String, NativeModule> nativeModules = new ConcurrentHashMap<>();
    /** Each call that reached JS: the JS module's method name, then its arguments. */
    public final List<List<Object>> emittedEvents = new CopyOnWriteArrayList<>();

    public ReactApplicationContext(Context base) {
        super(base);
    }

    public void addNativeModule(NativeModule module) {
        // A second module under one name replaces the first here, where React Native refuses it
        // unless overriding is allowed.
        nativeModules.put(module.getName(), module);
    }

    /** The native module that JS finds under this name, or null. */
    public NativeModule getNativeModule(String name) {
        return nativeModules.get(name);
    }

    public <T> T getJSModule(Class<T> jsModule) {
        return jsModule.cast(Proxy.newProxyInstance(jsModule.getClassLoader(), new Class<?>[] {jsModule},
                (proxy, method, args) -> {
                    // Nothing reaches JS: the call is only logged and recorded, where React Native
                    // sends it over the bridge.
                    Log.i(TAG, jsModule.getSimpleName() + "." + method.getName() + Arrays.toString(args));
                    Object[] call = new Object[args.length + 1];
                    call[0] = method.getName();
                    System.arraycopy(args, 0, call, 1, args.length);
                    emittedEvents.add(Arrays.asList(call));
                    return null;
                }));
    }

    /**
     * Calls a module's @ReactMethod as JS does; a method whose last parameter is a Promise gets
     * one, and what it resolves to is returned.
     */
    public Object callFromJs(String moduleName, String methodName, Object... args) throws Exception {
        NativeModule module = nativeModules.get(moduleName);
        if (module == null) {
            throw new IllegalArgumentException("No native module " + moduleName);
        }
        for (Method method : module.getClass().getMethods()) {
            if (!method.getName().equals(methodName) || !method.isAnnotationPresent(ReactMethod.class)) {
                continue;
            }
            Class<?>[] types = method.getParameterTypes();
            if (types.length == args.length) {
                // Runs on the caller's thread, not React Native's native modules thread.
                return method.invoke(module, args);
            }
            if (types.length == args.length + 1 && types[args.length] == Promise.class) {
                Object[] resolved = new Object[1];
                Object[] withPromise = Arrays.copyOf(args, args.length + 1);
                withPromise[args.length] = (Promise) value -> resolved[0] = value;
                method.invoke(module, withPromise);
                return resolved[0];
            }
        }
        throw new IllegalArgumentException("No @ReactMethod " + moduleName + "." + methodName);
    }
}
