/*
 * Fetches, checks and hands an app update package to the system installer, driven by calls from
 * the web layer. Each call carries version, build, byte count, SHA-256 and URL. packageFile
 * validates these and maps them to a cache file named by the hash, and verify checks that file's
 * size, hash, identity, version and signers before it is kept or installed. download and install
 * share one single-thread executor, so their file work never overlaps, and activeConnection lets
 * handleOnDestroy cut off an in-flight request.
 */
package love.hsdwc.story;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

@CapacitorPlugin(name = "StoryUpdater")
public class StoryUpdaterPlugin extends Plugin {

    /**
     * 80 MiB, or 83,886,080 bytes; limits both the declared size and the bytes actually streamed.
     */
    private static final long MAX_BYTES = 80L * 1024L * 1024L;
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Set by compareAndSet when a download starts and cleared in its finally block, so only one
     * download runs at a time.
     */
    private final AtomicBoolean downloading = new AtomicBoolean(false);
    /**
     * Volatile because the executor thread writes it and handleOnDestroy reads it from another
     * thread.
     */
    private volatile HttpURLConnection activeConnection;

    /**
     * Rejects the call unless the version has three dotted numbers, the hash is 64 lowercase hex
     * digits, the URL equals the address built from the version, the package id matches, build is
     * positive and bytes lies in 1024..MAX_BYTES. A missing build or bytes defaults to 0 and
     * fails. The path depends only on the hash, so a repeated request finds the earlier file.
     */
    private File packageFile(PluginCall call) throws Exception {
        String version = call.getString("version", "");
        String sha256 = call.getString("sha256", "");
        String url = call.getString("url", "");
        int build = call.getInt("build", 0);
        int bytes = call.getInt("bytes", 0);
        if (
            !version.matches("[0-9]+\\.[0-9]+\\.[0-9]+") ||
            !sha256.matches("[a-f0-9]{64}") ||
            !url.equals("https://app.example/downloads/story-" + version + ".apk") ||
            !"love.hsdwc.story".equals(call.getString("packageId")) ||
            build <= 0 ||
            bytes < 1024 ||
            bytes > MAX_BYTES
        ) throw new Exception("更新信息无效，请重新检查更新。");
        File folder = new File(getContext().getCacheDir(), "app-updates");
        if (!folder.isDirectory() && !folder.mkdirs()) throw new Exception("无法准备更新目录，请检查存储空间。");
        return new File(folder, sha256 + ".apk");
    }

    /**
     * Uses the long version code on API 28 and later, and the int field on older releases.
     */
    private long versionCode(PackageInfo info) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return info.getLongVersionCode();
        }
        return info.versionCode;
    }

    /**
     * On API 28+ prefers the content signers from signingInfo, falling back to the legacy
     * signatures array when they are absent or empty.
     */
    private static Signature[] signers(PackageInfo info) {
        if (info == null) return null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && info.signingInfo != null) {
            Signature[] signers = info.signingInfo.getApkContentsSigners();
            if (signers != null && signers.length > 0) return signers;
        }
        return info.signatures;
    }

    /**
     * Reads the installed package when apk is null and the archive file otherwise. pkcs7 true
     * forces GET_SIGNATURES alone; UpdateSignatures uses it as a second attempt. Null entries are
     * kept so the caller can reject them.
     */
    static byte[][] certificates(
        PackageManager packageManager,
        String packageName,
        File apk,
        boolean pkcs7
    ) throws Exception {
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && !pkcs7
            ? PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES
            : PackageManager.GET_SIGNATURES;
        PackageInfo info = apk == null
            ? packageManager.getPackageInfo(packageName, flags)
            : packageManager.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
        Signature[] signatures = signers(info);
        if (signatures == null) return null;
        byte[][] certificates = new byte[signatures.length][];
        for (int i = 0; i < signatures.length; i += 1) {
            certificates[i] = signatures[i] == null ? null : signatures[i].toByteArray();
        }
        return certificates;
    }

    private void verify(File file, PluginCall call) throws Exception {
        // The length must equal the declared size exactly before any hashing.
        if (!file.isFile() || file.length() != call.getInt("bytes", 0)) {
            throw new Exception("安装包不完整，请重新下载。");
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            for (int bytes; (bytes = input.read(buffer)) != -1;) digest.update(buffer, 0, bytes);
        }
        StringBuilder hash = new StringBuilder();
        // Masking gives 0..255 as two lowercase hex digits, so byte -1 becomes "ff", matching the
        // lowercase hash packageFile accepts.
        for (byte value : digest.digest()) hash.append(String.format("%02x", value & 255));
        if (!hash.toString().equals(call.getString("sha256"))) {
            throw new Exception("安装包校验失败，请重新下载。");
        }
        PackageManager packageManager = getContext().getPackageManager();
        PackageInfo current = packageManager.getPackageInfo(getContext().getPackageName(), 0);
        PackageInfo archive = packageManager.getPackageArchiveInfo(file.getAbsolutePath(), 0);
        // The archive must parse, share the running app's package name, carry exactly the declared
        // build and version name, and have a strictly higher version code, so reinstalls and
        // downgrades are refused.
        if (
            archive == null ||
            !current.packageName.equals(archive.packageName) ||
            versionCode(archive) != call.getInt("build", 0) ||
            !call.getString("version").equals(archive.versionName) ||
            versionCode(archive) <= versionCode(current)
        ) throw new Exception("安装包版本不匹配，请重新检查更新。");
        // The readers run lazily, so UpdateSignatures can retry each side with pkcs7 true.
        UpdateSignatures.verify(
            pkcs7 -> certificates(packageManager, current.packageName, null, pkcs7),
            pkcs7 -> certificates(packageManager, current.packageName, file, pkcs7)
        );
    }

    @PluginMethod
    public void download(PluginCall call) {
        if (!downloading.compareAndSet(false, true)) {
            call.reject("正在下载，请稍候。");
            return;
        }
        io.execute(() -> {
            File target = null;
            File temp = null;
            HttpURLConnection connection = null;
            try {
                target = packageFile(call);
                // A cached file that still passes verify resolves without network access; a
                // failing one is deleted and fetched again.
                if (target.isFile()) {
                    try {
                        verify(target, call);
                        call.resolve();
                        return;
                    } catch (Exception ignored) {
                        target.delete();
                    }
                }
                // Data goes to a temp name and is renamed to target only after verify, so target
                // never holds an unchecked file.
                temp = new File(target.getParentFile(), target.getName() + ".download.apk");
                connection = (HttpURLConnection) new URL(call.getString("url")).openConnection();
                activeConnection = connection;
                // Redirects are not followed, so a 3xx response fails the HTTP 200 check.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(20000);
                connection.setReadTimeout(30000);
                // Identity encoding keeps the body byte-for-byte the package, so its length and
                // hash match the declared values.
                connection.setRequestProperty("Accept-Encoding", "identity");
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new Exception("下载暂时不可用，请稍后重试。");
                }
                long expected = call.getInt("bytes", 0);
                long advertised = connection.getContentLengthLong();
                // An unknown length of -1 is allowed; only a known, different length fails.
                if (advertised > 0 && advertised != expected) {
                    throw new Exception("安装包大小不匹配，请重新检查更新。");
                }
                long total = 0;
                int percent = -1;
                try (
                    InputStream input = connection.getInputStream();
                    FileOutputStream output = new FileOutputStream(temp)
                ) {
                    byte[] buffer = new byte[65536];
                    for (int bytes; (bytes = input.read(buffer)) != -1;) {
                        total += bytes;
                        if (total > expected || total > MAX_BYTES) {
                            throw new Exception("安装包大小异常，已停止下载。");
                        }
                        output.write(buffer, 0, bytes);
                        // expected is at least 1024, so the division is safe; 512,000 of 2,048,000
                        // bytes gives 25. Events fire only when the whole percent changes.
                        int next = (int) (total * 100 / expected);
                        if (next != percent) {
                            percent = next;
                            JSObject progress = new JSObject();
                            progress.put("percent", percent);
                            notifyListeners("downloadProgress", progress);
                        }
                    }
                    output.getFD().sync();
                }
                verify(temp, call);
                if (!temp.renameTo(target)) throw new Exception("保存更新失败，请检查存储空间。");
                File folder = target.getParentFile();
                File[] children = folder.listFiles();
                // After the rename every other file in the folder, including older packages, is
                // removed.
                if (children != null) for (File child : children) {
                    if (!child.equals(target)) child.delete();
                }
                call.resolve();
            } catch (Exception error) {
                // IOExceptions get a generic network or storage message; other exceptions carry
                // their own message.
                if (temp != null) temp.delete();
                call.reject(
                    error instanceof IOException
                        ? "下载中断，请检查网络或存储空间后重试。"
                        : error.getMessage()
                );
            } finally {
                // Runs on every path, including the cached-file return, so the flag is always
                // released.
                if (connection != null) connection.disconnect();
                activeConnection = null;
                downloading.set(false);
            }
        });
    }

    @PluginMethod
    public void install(PluginCall call) {
        // Shares download's executor, so it waits for a running download before verifying.
        io.execute(() -> {
            try {
                File file = packageFile(call);
                verify(file, call);
                // On API 26+ missing install permission resolves with status "permission", letting
                // the web layer call openInstallSettings.
                if (
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                    !getContext().getPackageManager().canRequestPackageInstalls()
                ) {
                    JSObject permission = new JSObject();
                    permission.put("status", "permission");
                    call.resolve(permission);
                    return;
                }
                // The content URI and read grant let the installer read a file in private cache;
                // the authority must match the app's declared FileProvider.
                Uri uri = FileProvider.getUriForFile(
                    getContext(),
                    getContext().getPackageName() + ".fileprovider",
                    file
                );
                // Resolves with status "installer" once the intent is started, not when
                // installation ends.
                getActivity().runOnUiThread(() -> {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(uri, "application/vnd.android.package-archive");
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        getActivity().startActivity(intent);
                        JSObject opened = new JSObject();
                        opened.put("status", "installer");
                        call.resolve(opened);
                    } catch (Exception error) {
                        call.reject("无法打开系统安装器，请稍后重试。");
                    }
                });
            } catch (Exception error) {
                call.reject(error.getMessage());
            }
        });
    }

    @PluginMethod
    public void openInstallSettings(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            try {
                // Below API 26 there is no per-app setting, so the call just resolves.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Intent intent = new Intent(
                        android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + getContext().getPackageName())
                    );
                    getActivity().startActivity(intent);
                }
                call.resolve();
            } catch (Exception error) {
                call.reject("无法打开安装设置。");
            }
        });
    }

    @Override
    protected void handleOnDestroy() {
        // Disconnecting aborts a blocked read, so shutdownNow can stop the worker.
        if (activeConnection != null) activeConnection.disconnect();
        io.shutdownNow();
    }
}
