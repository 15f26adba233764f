/*
 * Drives the app's native modules by hand inside a Robolectric test. start builds MainActivity,
 * whose setup must leave a React context in ReactInstance, prints the module names, then feeds
 * each non-blank line of the calls property to call. call splits a line into module, method and
 * JSON arguments, picks the module's annotated method by name, builds its parameters through
 * convert with a Promise that records the resolved value, and renders that value as JSON after
 * running the main looper's queued work. A missing module or method, or an exception thrown by the
 * method, comes back as text starting with "error:", and the remaining lines still run.
 */
package com.belnofen.speakify.example;

import android.os.Looper;

import com.belnofen.speakify.MainActivity;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.react.ReactInstance;
import app.ui.ViewFinder;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app on Robolectric's phone and then does the JS side's part: each line of -Dcalls
 * (a file, or the calls themselves) is "Module.method [JSON arguments]"; it prints what the
 * method's Promise resolves, or the error the method throws.
 *
 * mvn -q test -Dtest=AppStart -Dcalls=example/calls.txt
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    @Test
    public void start() throws Exception {
        // setup() takes the activity through create, start and resume, so the React context has to
        // be in place once it returns; getContext reads it right after.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ReactContext context = ReactInstance.getContext();
        List<String> modules = new ArrayList<>();
        for (NativeModule module : context.getNativeModules()) {
            modules.add(module.getName());
        }
        System.out.println("Started " + activity.getClass().getName() + " showing component \""
                + ViewFinder.findTopView().getJSModuleName() + "\"; native modules: " + modules);

        // Without the property the value is empty, which names no file and splits into one blank
        // line, so no call runs.
        String calls = System.getProperty("calls", "");
        // A value naming an existing file is replaced by that file's contents; any other value is
        // taken as the calls text itself.
        if (new File(calls).isFile()) {
            calls = new String(Files.readAllBytes(new File(calls).toPath()));
        }
        // Lines are split on \n only; the trim below also drops the \r of CRLF line ends.
        for (String line : calls.split("\n")) {
            if (!line.trim().isEmpty()) {
                System.out.println(line.trim() + " -> " + call(context, line.trim()));
            }
        }
    }

    private String call(ReactContext context, String line) throws IllegalAccessException {
        // Everything before the first space is Module.method and the rest must be a JSON array.
        // For "A.b [2, "x"]" the target is {"A", "b"} and Gson gives the list [2.0, "x"], since it
        // reads untyped JSON numbers as Double. Without a space the method gets no JSON arguments.
        int space = line.indexOf(' ');
        String[] target = (space < 0 ? line : line.substring(0, space)).split("\\.");
        List<?> args = space < 0 ? new ArrayList<>() : gson.fromJson(line.substring(space + 1), List.class);
        NativeModule module = context.getNativeModule(target[0]);
        if (module == null) {
            return "error: no native module " + target[0];
        }
        // getMethods lists public methods, inherited ones included; only the first whose name
        // matches and that carries @ReactMethod is invoked.
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(target[1]) && method.isAnnotationPresent(ReactMethod.class)) {
                // A one-element array lets the Promise lambda store a value. It keeps "(no value)"
                // when the method never resolves, which then prints as "(no value)" in JSON
                // quotes.
                final Object[] resolved = {"(no value)"};
                Class<?>[] types = method.getParameterTypes();
                Object[] params = new Object[types.length];
                int next = 0;
                // Promise parameters take no JSON argument, so next counts only the others. For
                // (String, int, Promise) with ["x", 2] the parameters become "x", 2 and the
                // recording Promise. Parameters left over once the JSON arguments run out get
                // null.
                for (int i = 0; i < types.length; i++) {
                    params[i] = types[i] == Promise.class
                            ? (Promise) value -> resolved[0] = value
                            : convert(next < args.size() ? args.get(next++) : null, types[i]);
                }
                try {
                    method.invoke(module, params);
                } catch (InvocationTargetException e) {
                    // Only exceptions the method itself throws are reported here; the cause's
                    // toString gives its class and message.
                    return "error: " + e.getCause();
                }
                // Runs the tasks the method posted to the main looper, so a value resolved from
                // such a task is in place before it is read.
                shadowOf(Looper.getMainLooper()).idle();
                String json = gson.toJson(resolved[0]);
                // Longer output is cut at 300 characters: a 1000-character result shows its first
                // 300 followed by "... (1000 characters)".
                return json.length() > 300 ? json.substring(0, 300) + "... (" + json.length() + " characters)" : json;
            }
        }
        return "error: " + target[0] + " has no method " + target[1];
    }

    // JSON values as the bridge hands them to Java: numbers to the parameter's type, arrays and
    // objects to ReadableArray and ReadableMap.
    private Object convert(Object value, Class<?> type) {
        // Only a primitive int parameter turns the Double into an int, e.g. 2.0 to 2 and 2.9 to 2;
        // other parameter types get the Double as it is.
        if (value instanceof Double && type == int.class) {
            return ((Double) value).intValue();
        }
        // Items and map values are converted with Object.class, so nested numbers stay Double.
        if (value instanceof List) {
            WritableNativeArray array = new WritableNativeArray();
            for (Object item : (List<?>) value) {
                array.add(convert(item, Object.class));
            }
            return array;
        }
        if (value instanceof Map) {
            WritableNativeMap map = new WritableNativeMap();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // The keys come from JSON object names, so the String cast holds.
                map.put((String) entry.getKey(), convert(entry.getValue(), Object.class));
            }
            return map;
        }
        return value;
    }
}
