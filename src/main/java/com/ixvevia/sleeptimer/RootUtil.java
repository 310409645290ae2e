/*
 * Root access through su: hasRoot runs `su -c id` with a time limit and caches the answer until
 * resetCache; exec runs a command as root and returns its output, which TimerEngine uses to find
 * and force-stop the foreground app.
 */
package com.ixvevia.sleeptimer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

/** Root 检测与执行 */
public final class RootUtil {

    /** su 等待授权弹窗时最多等这么久 */
    private static final long TIMEOUT_SEC = 5;

    private static volatile Boolean cached;

    private RootUtil() {
    }

    /** 是否已获取 Root：输出含 uid=0 才算 */
    public static boolean hasRoot() {
        Boolean c = cached;
        if (c == null) {
            c = exec("id").contains("uid=0");
            cached = c;
        }
        return c;
    }

    public static void resetCache() {
        cached = null;
    }

    /** 以 Root 执行命令，返回输出；失败或超时返回空串 */
    public static String exec(String cmd) {
        try {
            Process p = new ProcessBuilder("su", "-c", cmd).redirectErrorStream(true).start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Read on a helper thread so a su that never ends cannot block past the time limit.
            Thread reader = new Thread(() -> {
                try (InputStream in = p.getInputStream()) {
                    in.transferTo(out);
                } catch (Exception ignored) {
                }
            }, "su-reader");
            reader.start();
            if (!p.waitFor(TIMEOUT_SEC, TimeUnit.SECONDS)) {
                p.destroyForcibly();
                return "";
            }
            reader.join(1000);
            return p.exitValue() == 0 ? out.toString() : "";
        } catch (Exception e) {
            return "";
        }
    }
}
