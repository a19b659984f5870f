/*
 * Robolectric tests for the two sources of getDeviceId. With ANDROID_ID cleared, eight threads
 * asking at once must all get one non-empty generated id, and later calls keep returning it. With
 * ANDROID_ID set, that value comes back unchanged.
 */
package com.melvonix.game.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RMDeviceInfoUtilTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void withoutAndroidIdAKeptIdIsGivenOnEveryCall() throws Exception {
        // Clearing ANDROID_ID forces the path that generates and saves an id.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        // 各上报线程同时第一次取id时也只能得到同一个id
        Set<String> ids = ConcurrentHashMap.newKeySet();
        List<Thread> threads = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            threads.add(new Thread(() -> ids.add(RMDeviceInfoUtil.getDeviceId(context))));
        }
        for (Thread thread : threads) {
            thread.start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
        // A set of size one means every thread received the same value.
        assertEquals(1, ids.size());
        String id = ids.iterator().next();
        assertFalse(id.isEmpty());
        // A later call returns the saved id rather than generating another.
        assertEquals(id, RMDeviceInfoUtil.getDeviceId(context));
    }

    @Test
    public void androidIdIsTheDeviceId() {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        assertEquals("9774d56d682e549c", RMDeviceInfoUtil.getDeviceId(context));
    }
}
