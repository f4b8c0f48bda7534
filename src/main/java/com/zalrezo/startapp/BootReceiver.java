/*
 * On each broadcast it hands the work to a single background thread that waits until a su shell
 * exits with status 0 and, if storage read or write permission is missing, grants both to this app
 * through a root shell. It then waits for a file under external storage. Only for a boot-completed
 * action does it launch the comma-separated packages named in that file, poll a local HTTP service
 * on port 9434 until it answers 200, and ask it to run a script. The fields hold the root shell
 * and grant flag between steps, so the shell must be opened before commands are written and ended
 * with exit before it is destroyed.
 */
package com.zalrezo.startapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BootReceiver extends BroadcastReceiver {
    Process process = null;
    DataOutputStream outputStream = null;
    boolean permissionRequested = false;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Log.e("BOOTReceiver", "=====onReceive: " + intent.getAction());

        // 使用线程池执行所有耗时任务
        ExecutorService executor = Executors.newFixedThreadPool(1);
        // onReceive runs on the main thread, so the blocking loops go to the executor; shutdown
        // still lets the submitted task run, and the thread ends when it finishes.
        executor.submit(() -> runBootTask(context, intent));
        executor.shutdown();
    }

    private void runBootTask(Context context, Intent intent) {
        // 1. 判断是否有ROOT权限
        while (!isRootAvailable()) {
            SystemClock.sleep(3000);
        }

        try {
            process = Runtime.getRuntime().exec("su");
        } catch (IOException e) {
            e.printStackTrace();
        }
        outputStream = new DataOutputStream(process.getOutputStream());

        // 2. 导入文件权限
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Recording that grants were sent makes the wait loop below run only in that case.
            permissionRequested = true;
            Log.i("BOOTReceiver", "权限授权 ");
            try {
                outputStream.writeBytes("pm grant com.zalrezo.startapp android.permission.READ_EXTERNAL_STORAGE\n");
                outputStream.flush();
                outputStream.writeBytes("pm grant com.zalrezo.startapp android.permission.WRITE_EXTERNAL_STORAGE\n");
                outputStream.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (permissionRequested) {
            // The output of the grant commands is never read, so this polls every 500 ms, with no
            // limit, until both permissions report granted.
            while (ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                SystemClock.sleep(500);
            }
        }

        try {
            // Writing exit and closing the stream ends the shell, so waitFor can return before the
            // process is destroyed.
            outputStream.writeBytes("exit\n");
            outputStream.close();
            process.waitFor();
        } catch (Exception e) {
            e.printStackTrace();
        }
        process.destroy();

        File rebootFile = new File(Environment.getExternalStorageDirectory() + "/elf_uuid/elfinReboot");
        // This wait happens for every action and has no time limit. It finishes only once the file
        // exists.
        while (!rebootFile.exists()) {
            SystemClock.sleep(500);
        }

        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            String packages = readStringFromFile(rebootFile, null);
            launchPackages(context, packages);
        }
    }

    /**
     * It starts a separate su process that only exits, and it counts root as available only for
     * exit status 0. Any exception, such as su not being found, yields false.
     */
    public boolean isRootAvailable() {
        Process process;
        DataOutputStream os;
        try {
            process = Runtime.getRuntime().exec("su");
            os = new DataOutputStream(process.getOutputStream());
            os.writeBytes("exit\n");
            os.flush();
            process.waitFor();
            return process.exitValue() == 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 启动所有指定的应用包
     * @param packages 包名，多个包名用逗号分隔
     */
    public void launchPackages(Context context, String packages) {
        Log.d("BOOTReceiver", "packages:" + packages);
        // An empty string splits into one empty element, so the emptiness check below is what
        // catches it; "a,b" gives ["a", "b"].
        String[] packageNames = packages.split(",");

        if (TextUtils.isEmpty(packages) || packageNames == null || packageNames.length == 0) {
            Log.d("BOOTReceiver", "包没找到");
            return;
        }

        Log.d("BOOTReceiver", "开启自己启动");

        // 启动所有指定的应用
        for (String pkg : packageNames) {
            try {
                // Packages without a launch activity give null and are only logged. Exceptions are
                // caught per package, so the loop goes on to the rest.
                Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(pkg);
                Log.d("BOOTReceiver", "启动项目=" + pkg + " intent=" + launchIntent);

                if (launchIntent != null) {
                    launchIntent.putExtra("type", "PowerBoot");
                    // A new task flag is needed to start an activity from a non-Activity context;
                    // setFlags replaces any flags already on the intent.
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(launchIntent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        SystemClock.sleep(7000);

        Log.d("BOOTReceiver", "结束自己启动");
        Log.d("BOOTReceiver", "开始循环检查服务状态");

        boolean serverAvailable = false;
        int maxAttempts = 20;

        // There are at most 20 attempts. A 200 stops early, other codes wait 1 s, and exceptions
        // wait 2 s. With 3 s connect and read timeouts, one attempt can take about 8 s.
        for (int i = 0; i < maxAttempts; i++) {
            try {
                URL url = new URL("http://127.0.0.1:9434/native/script/state");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(3000);
                conn.setReadTimeout(3000);
                int responseCode = conn.getResponseCode();
                Log.d("BOOTReceiver", "状态检查 #" + (i+1) + "，响应码: " + responseCode);
                conn.disconnect();

                if (responseCode == 200) {
                    serverAvailable = true;
                    break;
                }
            } catch (Exception e) {
                Log.e("BOOTReceiver", "状态检查失败", e);
                SystemClock.sleep(2000);
                continue;
            }

            SystemClock.sleep(1000);
        }

        // Either outcome falls through to the run request. The flag only changes the log message.
        if (!serverAvailable) {
            Log.d("BOOTReceiver", "达到最大尝试次数，继续执行");
        } else {
            Log.d("BOOTReceiver", "服务已准备就绪，继续执行");
        }

        // 请求本地服务运行脚本
        try {
            // This is a single request with no retry, and its response code is only logged.
            URL url = new URL("http://127.0.0.1:9434/native/script/run");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);

            int responseCode = conn.getResponseCode();
            Log.d("BOOTReceiver", "HTTP请求完成，响应码: " + responseCode);
            conn.disconnect();
        } catch (Exception e) {
            Log.e("BOOTReceiver", "HTTP请求失败", e);
        }
    }

    public static String readStringFromFile(File file, String charsetName) {
        Log.e("BOOTReceiver", "readStringFromFile: " + file.getPath());
        // A null or empty charset name falls back to UTF-8.
        charsetName = TextUtils.isEmpty(charsetName) ? "utf-8" : charsetName;
        StringBuilder sb = new StringBuilder();
        try (InputStreamReader inputStreamReader = new InputStreamReader(new FileInputStream(file), charsetName)) {
            int read;
            while ((read = inputStreamReader.read()) != -1) {
                sb.append((char) read);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Ends are trimmed first and then all inner newlines are removed, so "a,b\nc\n" becomes
        // "a,bc".
        return sb.toString().trim().replaceAll("\n","");
    }
}
