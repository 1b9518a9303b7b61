/*
 * Base for the module tests: each subclass acts as the page instance, so events the modules fire
 * land in the events list, and Answer records every callback. Before each test the static
 * instances of InitRFID, InitSound and SearchRFID are cleared by reflection, and the shared reader
 * and decoder are freed and emptied, because they are singletons that outlive a test. Answers may
 * come from background threads or the main looper, so tests read them through await, pump or
 * Answer.get, which advance both until the expected answer appears.
 */
package com.quateto.snplugin.snplugin_pda;

import android.content.Context;
import android.media.SoundPool;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.quateto.snplugin.snplugin_pda.module.InitRFID;
import com.quateto.snplugin.snplugin_pda.module.InitSound;
import com.quateto.snplugin.snplugin_pda.module.SearchRFID;
import com.rscja.barcode.BarcodeDecoder;
import com.rscja.barcode.BarcodeFactory;
import com.rscja.deviceapi.RFIDWithUHFUART;

import io.dcloud.feature.uniapp.AbsSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part in the tests: the page instance that the modules fire events through, callbacks
 * that keep what comes back, and the device's world reset before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class UniHost extends AbsSDKInstance {

    /** Each event as "name json". */
    protected final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * The same singleton objects the modules reach, so tests can put tags in range or barcodes in
     * view directly.
     */
    protected final RFIDWithUHFUART reader = RFIDWithUHFUART.getInstance();
    protected final BarcodeDecoder decoder = BarcodeFactory.getInstance().getBarcodeDecoder();

    @Override
    public Context getContext() {
        return RuntimeEnvironment.getApplication();
    }

    @Override
    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
        events.add(eventName + " " + JSONObject.toJSONString(params));
    }

    @Before
    public void resetDevice() throws Exception {
        // Clearing these private static fields makes each helper build a new object on its next
        // getInstance, so nothing opened in one test carries over.
        for (Class<?> c : new Class<?>[]{InitRFID.class, InitSound.class, SearchRFID.class}) {
            java.lang.reflect.Field field = c.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        // free also stops an inventory thread left running; its result is ignored because the
        // reader may never have been initialised.
        reader.free();
        reader.tags.clear();
        // close stops a pending scan before the queue and callback are cleared, so a late decode
        // cannot reach a callback from the previous test.
        decoder.close();
        decoder.inView.clear();
        decoder.setDecodeCallback(null);
    }

    @After
    public void stopThreads() {
        SearchRFID.getInstance().loopFlag = false;
        // free stops the reader's inventory thread, if one is running, so it delivers no tags
        // after the test.
        reader.free();
    }

    protected <T extends UniModule> T module(T module) {
        // Gives the module this host as its instance; call it before using the module.
        module.mUniSDKInstance = this;
        return module;
    }

    /** Calls the module's method by name, as the host does, with a new Answer. */
    protected Answer call(UniModule module, String method, String options) throws Exception {
        Answer answer = new Answer();
        // Only a public method taking exactly a JSONObject and a UniJSCallback is found; a
        // misspelt name throws NoSuchMethodException instead of failing quietly.
        module.getClass().getMethod(method, JSONObject.class, UniJSCallback.class)
                .invoke(module, JSONObject.parseObject(options), answer);
        // Returned at once; answers given later on other threads still arrive in it.
        return answer;
    }

    /** Runs the main looper and lets the background threads work until done, two seconds at most. */
    protected void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            // Each round advances the looper clock 10 ms as well as sleeping, so delayed posts
            // fire in step with the threads.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        // A final idle runs what was posted in the last round, even when done was already true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The events of that name so far, as JSON. */
    protected List<JSONObject> events(String name) {
        List<JSONObject> found = new ArrayList<>();
        for (String event : events) {
            // The trailing space keeps a name from matching a longer event name that begins with
            // it.
            if (event.startsWith(name + " ")) {
                // Skipping the name and its space leaves the params JSON.
                found.add(JSONObject.parseObject(event.substring(name.length() + 1)));
            }
        }
        return found;
    }

    /** How often the tone of that resource has played. */
    protected int played(int resId) {
        try {
            java.lang.reflect.Field field = InitSound.class.getDeclaredField("soundPool");
            // The pool is private, so it is read by reflection; Robolectric's shadow records each
            // play by resource id.
            field.setAccessible(true);
            return shadowOf((SoundPool) field.get(InitSound.getInstance())).getResourcePlaybacks(resId).size();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets the background threads work for that long, then runs the main looper. */
    protected void pump(long ms) throws InterruptedException {
        // Sleeping first gives the threads the whole time; await with an always-true condition
        // then does only the final idle.
        Thread.sleep(ms);
        await(() -> true);
    }

    /** A page callback that keeps each answer as JSON. */
    public class Answer implements UniJSCallback {
        /**
         * A thread-safe list, because callbacks can arrive from background threads while the test
         * reads it.
         */
        public final List<String> all = new CopyOnWriteArrayList<>();

        @Override
        public void invoke(Object data) {
            all.add(JSONObject.toJSONString(data));
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            // Kept-alive answers are recorded the same way, so a callback that answers repeatedly
            // fills all in order.
            invoke(data);
        }

        /** The answer n, counted from 0, once it has come. */
        public JSONObject get(int n) throws InterruptedException {
            // Waits until answer n exists; null if it has not come within the wait.
            await(() -> all.size() > n);
            return all.size() > n ? JSONObject.parseObject(all.get(n)) : null;
        }

        public JSONObject get() throws InterruptedException {
            return get(0);
        }
    }
}
