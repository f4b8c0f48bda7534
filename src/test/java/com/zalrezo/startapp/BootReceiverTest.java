package com.zalrezo.startapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private ScriptService service;

    @After
    public void stopService() {
        // The last two tests create no service, hence the null check.
        if (service != null) service.stop();
    }

    @Test
    public void bootLaunchesListedAppsThenRunsScript() throws Exception {
        service = new ScriptService();
        installLauncher("com.example.one");
        installLauncher("com.example.two");
        // The unknown package has no launcher activity, so only the two installed packages may be
        // started.
        writeList("com.example.one,com.example.unknown,com.example.two\n");
        grantStorage();
        boot();
        awaitLog("HTTP请求完成，响应码: 200");
        for (String pkg : new String[] {"com.example.two", "com.example.one"}) { // latest first
            Intent started = shadowOf(context).getNextStartedActivity();
            assertEquals(pkg, started.getComponent().getPackageName());
            assertEquals("PowerBoot", started.getStringExtra("type"));
            // The flags must equal NEW_TASK exactly; any extra flag fails this check.
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
        }
        assertNull(shadowOf(context).getNextStartedActivity());
        // The state check must come before the run request, and each must be sent once.
        assertEquals(List.of("GET /native/script/state", "GET /native/script/run"), service.requests);
        List<String> log = ShadowLog.getLogs().stream().map(item -> item.msg).toList();
        int launched = log.indexOf("结束自己启动");
        // The launch log line must come before the first status check, so apps are started before
        // the script service is polled.
        assertTrue(launched >= 0 && launched < log.indexOf("状态检查 #1，响应码: 200"));
        // The registered receiver instance is fetched to inspect its process field after the run.
        BootReceiver receiver = (BootReceiver) shadowOf(context).getReceiversForIntent(new Intent(Intent.ACTION_BOOT_COMPLETED)).get(0);
        assertFalse("root shell left running", receiver.process.isAlive());
    }

    @Test
    public void bootWaitsForStorageGrantAndEmptyListLaunchesNothing() throws Exception {
        service = new ScriptService();
        writeList("");
        boot();
        awaitLog("权限授权");
        // This gives the background work time to read the list early; the next assert proves it
        // waited for the grant.
        Thread.sleep(300);
        assertFalse(logged("readStringFromFile"));
        grantStorage();
        awaitLog("包没找到");
        assertNull(shadowOf(context).getNextStartedActivity());
        assertTrue(service.requests.isEmpty());
    }

    @Test
    public void unreachableScriptServiceStillGetsRunRequest() {
        // No server is listening here, and the call returns only after all retries.
        new BootReceiver().launchPackages(context, "com.example.unknown");
        // Twenty failed status checks are expected before the receiver gives up and still sends
        // the run request.
        assertEquals(20, ShadowLog.getLogs().stream().filter(item -> item.msg.equals("状态检查失败")).count());
        assertTrue(logged("达到最大尝试次数，继续执行"));
        assertTrue(logged("HTTP请求失败"));
    }

    @Test
    public void readStringFromFileJoinsLinesInItsCharset() throws Exception {
        File file = new File(context.getCacheDir(), "list");
        // Each line is trimmed and the lines are joined without separators: " 启动," + "a," + "b"
        // gives "启动,a,b".
        Files.write(file.toPath(), " 启动,\na,\nb \n".getBytes(StandardCharsets.UTF_8));
        assertEquals("启动,a,b", BootReceiver.readStringFromFile(file, null));
        Files.write(file.toPath(), "启动\n".getBytes(StandardCharsets.UTF_16));
        assertEquals("启动", BootReceiver.readStringFromFile(file, "UTF-16"));
        // A missing file yields an empty string rather than an exception.
        assertEquals("", BootReceiver.readStringFromFile(new File(file, "missing"), null));
    }

    private void installLauncher(String pkg) throws Exception {
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(main);
        // The activity needs a MAIN/LAUNCHER filter, or a launcher lookup for the package finds
        // nothing.
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    private static void writeList(String packages) throws Exception {
        File list = new File(Environment.getExternalStorageDirectory(), "elf_uuid/elfinReboot");
        list.getParentFile().mkdirs();
        Files.write(list.toPath(), packages.getBytes(StandardCharsets.UTF_8));
    }

    private void grantStorage() {
        shadowOf(context).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private void boot() {
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper delivers the broadcast; later work happens on other threads.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void awaitLog(String text) throws InterruptedException {
        // This waits up to 600 × 50 ms, which is 30 seconds.
        for (int i = 0; i < 600 && !logged(text); i++) {
            Thread.sleep(50);
        }
        assertTrue("no log: " + text, logged(text));
    }

    private static boolean logged(String text) {
        // A prefix match lets a log line with appended details, such as a response code, still
        // count.
        return ShadowLog.getLogs().stream().anyMatch(item -> item.msg.startsWith(text));
    }
}
