/*
 * Reads a script file line by line and uses it to drive the plugin's modules, the Database class
 * and the in-memory reader and decoder. Every callback, event and result is printed to standard
 * output. Module objects are made by reflection on first use and cached by name, with this host
 * set as their instance. The tag list and the barcode queue are the very objects the devices read,
 * so script lines that change them take effect on the next inventory round or scan. Only wait
 * lines give background threads and the main looper time to deliver answers; without them, later
 * lines run before earlier callbacks arrive.
 */
package com.quateto.snplugin.snplugin_pda;

import android.content.Context;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ba.sqlite.db.Database;
import com.rscja.barcode.BarcodeDecoder;
import com.rscja.barcode.BarcodeFactory;
import com.rscja.deviceapi.RFIDWithUHFUART;
import com.rscja.deviceapi.entity.UHFTAGInfo;

import io.dcloud.feature.uniapp.AbsSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The example host: does the uni-app host's part for a script, under Robolectric, on the stand-in
 * device of stubs/. Run it with
 * mvn -q test -Dtest=PdaHost -Dscript=example/session.txt
 * Each line of the script is one of:
 * RFIDApi|ScanApi method json; Database method json-array-of-arguments;
 * tag EPC TID USER RSSI (- for an empty TID or USER); untag EPC; barcode [data]; wait ms.
 */
@RunWith(RobolectricTestRunner.class)
public class PdaHost extends AbsSDKInstance {

    /**
     * One module object per name, so state left by one call, such as an open reader or scanner, is
     * seen by the next line that names the same module.
     */
    private final Map<String, UniModule> modules = new HashMap<>();
    /**
     * The reader singleton's own live list, so adding or removing here changes what its next
     * inventory round sees.
     */
    private final List<UHFTAGInfo> tags = RFIDWithUHFUART.getInstance().tags;
    private final BarcodeDecoder decoder = BarcodeFactory.getInstance().getBarcodeDecoder();

    @Override
    public Context getContext() {
        return RuntimeEnvironment.getApplication();
    }

    @Override
    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
        System.out.println("event " + eventName + " " + JSON.toJSONString(params));
    }

    @Test
    public void run() throws Exception {
        // Falls back to the sample script when -Dscript is not given; a relative path is resolved
        // against the working directory.
        String script = System.getProperty("script", "example/session.txt");
        for (String line : Files.readAllLines(Paths.get(script), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // At most three parts: the keyword, a method or first argument, and the rest kept
            // whole so JSON with spaces survives; for example "RFIDApi cyclicScan {isFilter:
            // true}" gives words[2] "{isFilter: true}".
            String[] words = line.split("\\s+", 3);
            switch (words[0]) {
                case "RFIDApi":
                case "ScanApi":
                    callModule(words[0], words[1], words.length > 2 ? words[2] : "{}");
                    break;
                case "Database":
                    callDatabase(words[1], words.length > 2 ? words[2] : "[]");
                    break;
                case "tag":
                    // Split again without a limit because a tag line has five fields, which the
                    // three-way split would merge.
                    putTag(line.split("\\s+"));
                    break;
                case "untag":
                    // Removes every tag with that EPC; an EPC not in range changes nothing.
                    tags.removeIf(tag -> tag.getEPC().equals(words[1]));
                    break;
                case "barcode":
                    // Locked on the same list that the decoder's scan thread polls under, so this
                    // add cannot interleave with a poll.
                    synchronized (decoder.inView) {
                        // substring(8) drops "barcode" and the one whitespace after it, so the
                        // rest of the line, inner spaces included, is the barcode; a bare
                        // "barcode" queues null, an unreadable scan.
                        decoder.inView.add(words.length > 1 ? line.substring(8).trim() : null);
                    }
                    break;
                case "wait":
                    // Time passes only here, so callbacks from background threads and posts to the
                    // main looper show up during a wait.
                    pump(Long.parseLong(words[1]));
                    break;
                default:
                    System.out.println("unknown line: " + line);
            }
        }
    }

    private void callModule(String name, String method, String json) throws Exception {
        UniModule module = modules.get(name);
        if (module == null) {
            // Loaded from the api package by the script's name, which needs a public no-argument
            // constructor.
            module = (UniModule) Class.forName("com.quateto.snplugin.snplugin_pda.api." + name)
                    .getDeclaredConstructor().newInstance();
            // Gives the module this host as its instance, the object whose getContext and
            // fireGlobalEventCallback are overridden above.
            module.mUniSDKInstance = this;
            modules.put(name, module);
        }
        String label = name + "." + method;
        UniJSCallback callback = new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                System.out.println("callback " + label + " " + JSON.toJSONString(data));
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                System.out.println("callback " + label + " (kept alive) " + JSON.toJSONString(data));
            }
        };
        // Overloads are not told apart: the first public method with that name and @UniJSMethod
        // that getMethods lists is called with the parsed options and the printing callback.
        for (Method m : module.getClass().getMethods()) {
            if (m.getName().equals(method) && m.isAnnotationPresent(UniJSMethod.class)) {
                m.invoke(module, JSON.parseObject(json), callback);
                return;
            }
        }
        System.out.println("no method " + label);
    }

    private void callDatabase(String method, String json) throws Exception {
        JSONArray args = JSON.parseArray(json);
        for (Method m : Database.class.getMethods()) {
            // Picks the overload by argument count only, then converts each JSON value to that
            // parameter's generic type; for example 'rawQuery ["select code from goods", null]'
            // picks the two-parameter rawQuery with a String and a null String[].
            if (m.getName().equals(method) && m.getParameterCount() == args.size()) {
                Type[] types = m.getGenericParameterTypes();
                Object[] values = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    values[i] = args.getObject(i, types[i]);
                }
                // The shared Database instance for the Robolectric application, so tables made by
                // earlier lines are still there.
                Object result = m.invoke(Database.getInstance(getContext()), values);
                System.out.println("result Database." + method + " " + JSON.toJSONString(result));
                return;
            }
        }
        System.out.println("no method Database." + method);
    }

    private void putTag(String[] words) {
        // "-" stands for an empty TID or USER; EPC and RSSI are taken as written.
        UHFTAGInfo tag = new UHFTAGInfo(words[1], words[2].equals("-") ? "" : words[2],
                words[3].equals("-") ? "" : words[3], words[4]);
        // A tag whose EPC is already in range is replaced at its position, so a script can change
        // its RSSI or banks without adding a duplicate.
        for (int i = 0; i < tags.size(); i++) {
            if (tags.get(i).getEPC().equals(tag.getEPC())) {
                tags.set(i, tag);
                return;
            }
        }
        tags.add(tag);
    }

    /** Lets the background threads work and runs the main looper for that long. */
    private void pump(long ms) throws InterruptedException {
        // Sleeps in 10 ms steps while moving the looper's clock by the same amount, so delayed
        // posts and background threads keep pace with real time.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        // A last idle runs whatever the threads posted during the final step.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
