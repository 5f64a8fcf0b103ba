/*
 * Streams the body of a URL into a named file under a subdirectory of the app's files directory,
 * and returns that file. It returns null when FileUtils reports no mounted SD card. I/O failures
 * propagate to the caller.
 */
package cn.pelnerex.app.msxfapp.download;

import cn.pelnerex.app.msxfapp.AppContext;
import cn.pelnerex.app.msxfapp.common.FileUtils;
import cn.pelnerex.app.msxfapp.common.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/***
 * 下载安装包文件
 *
 */
public class FileDownloader {

    private final AppContext appContext;

    public FileDownloader() {
        this.appContext = AppContext.getInstance();
    }

    /***
     * 下载文件到指定的缓存文件夹下
     *
     * @param urlStr 网络路径
     * @param fileName 文件名
     * @param dirPath 目录路径
     * @return 本地文件
     * @throws IOException 由调用者处理抛出的异常
     */
    public File download(String urlStr, String fileName, String dirPath)
            throws IOException {
        if (!FileUtils.isSdCardMounted()) {
            return null;
        }
        URL url = new URL(urlStr);
        // openConnection does not connect yet; the request goes out when getInputStream is called
        // in the try below, which throws IOException for HTTP error statuses.
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        // Timeouts are in milliseconds: 30 s to connect and 10 minutes for any single read to
        // return.
        c.setConnectTimeout(30000);
        c.setReadTimeout(600000);
        c.setInstanceFollowRedirects(true);

        File appDownloadBaseDir = new File(appContext.getFilesDir(), dirPath);
        if (!appDownloadBaseDir.exists()) {
            appDownloadBaseDir.mkdirs();
        }

        Logger.log("appDownloadBaseDir: " + appDownloadBaseDir);
        Logger.log("fileName: " + fileName);
        File finalFile = new File(appDownloadBaseDir, fileName);
        // Truncates any existing file with the same name. The streams and the connection are
        // closed on every path, a failed download included.
        try (FileOutputStream fos = new FileOutputStream(finalFile);
             InputStream in = c.getInputStream();
             BufferedInputStream bis = new BufferedInputStream(in)) {

            // Copies in 1024-byte chunks until read returns -1 at end of stream.
            byte[] buffer = new byte[1024];
            int len;
            while ((len = bis.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
            }
        } finally {
            c.disconnect();
        }
        return finalFile;
    }
}
