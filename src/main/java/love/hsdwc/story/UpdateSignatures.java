/*
 * Decides whether an update package is signed by the same certificates as the installed app by
 * comparing raw certificate bytes from two Reader callbacks. Each side is read first with pkcs7
 * false, then true, and the two sets must match one-for-one in any order.
 */
package love.hsdwc.story;

import java.util.Arrays;

final class UpdateSignatures {
    interface Reader {
        byte[][] read(boolean pkcs7) throws Exception;
    }

    /**
     * A set counts only when it is non-empty and no entry is null or empty.
     */
    private static boolean present(byte[][] certificates) {
        if (certificates == null || certificates.length == 0) return false;
        for (byte[] certificate : certificates) {
            if (certificate == null || certificate.length == 0) return false;
        }
        return true;
    }

    /**
     * Read errors are swallowed so the second attempt runs; the label appears only when both fail.
     */
    private static byte[][] read(Reader reader, String label) throws Exception {
        byte[][] signatures = null;
        try {
            signatures = reader.read(false);
        } catch (Exception ignored) {}
        if (present(signatures)) return signatures;
        try {
            signatures = reader.read(true);
        } catch (Exception ignored) {}
        if (!present(signatures)) {
            throw new Exception("无法读取" + label + "的签名，请用浏览器下载新版后覆盖安装。");
        }
        return signatures;
    }

    static void verify(Reader current, Reader archive) throws Exception {
        byte[][] installed = read(current, "当前 App");
        byte[][] update = read(archive, "安装包");
        // used stops one update entry from matching twice, so {A,A} against {A,B} fails despite
        // equal lengths.
        boolean[] used = new boolean[update.length];
        if (installed.length != update.length) {
            throw new Exception("安装包签名不匹配，已停止更新。");
        }
        for (byte[] signature : installed) {
            boolean found = false;
            for (int i = 0; i < update.length; i += 1) {
                if (!used[i] && Arrays.equals(signature, update[i])) {
                    used[i] = true;
                    found = true;
                    break;
                }
            }
            if (!found) throw new Exception("安装包签名不匹配，已停止更新。");
        }
    }
}
