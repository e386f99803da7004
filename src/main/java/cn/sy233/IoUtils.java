/*
 * Reads whole streams into byte arrays or strings, writes strings with a chosen charset, copies
 * streams to streams or to a RandomAccessFile, deletes file trees, and closes resources while
 * tolerating null. The read and copy helpers wrap plain streams in buffered ones. Ownership
 * differs by method: copyStreamBuffered closes both streams, copyToFile closes only its input, and
 * readAllBytes, readString and copyStream leave the caller's streams open. closeQuietly discards
 * every Throwable, while the other close helpers print the IOException.
 */
package cn.sy233;

import android.database.Cursor;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.io.Writer;
import java.nio.channels.FileChannel;

/**
 * 用于IO操作的实用方法。
 */
public class IoUtils {

    /**
     * The private constructor stops instances from being created; every member is static.
     */
    private IoUtils() {
    }

    /**
     * Closes 'closeable', ignoring any checked exceptions. Does nothing if
     * 'closeable' is null.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Closes 'cursor', ignoring any checked exceptions. Does nothing if
     * 'cursor' is null.
     */
    public static void closeQuietly(Cursor cursor) {
        if (cursor != null) {
            try {
                cursor.close();
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Returns the contents of 'stream' as a new byte[].
     */
    public static byte[] readAllBytes(InputStream stream) throws IOException {
        // The buffered wrapper is never closed, so the caller's stream stays open after reading to
        // its end.
        if (!(stream instanceof BufferedInputStream)) {
            stream = new BufferedInputStream(stream);
        }

        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();

            byte[] buffer = new byte[1024];
            int l;
            while ((l = stream.read(buffer)) != -1) {
                baos.write(buffer, 0, l);
            }

            return baos.toByteArray();
        } finally {
            // Closing a ByteArrayOutputStream does not affect the array already returned by
            // toByteArray.
            closeQuietly(baos);
        }
    }

    /**
     * 从InputStream跳过字节，然后读取。对于对流进行分区很有用。
     *
     * @param readLimit 要读取的字节数，流结束后读到的 -1 也会被写入结果。
     */
    public static byte[] readBytesSkipping(InputStream in, long skip, long readLimit) throws IOException {
        // 尽量利用流自身的 skip 跳过字节
        if (skip > 0) {
            // skip may move fewer bytes than requested, so it is repeated. A return of 0 or less
            // stops the loop, and reading then starts wherever the stream stands.
            while (skip > 0) {
                long skipped = in.skip(skip);
                if (skipped > 0) {
                    skip -= skipped;
                } else {
                    break;
                }
            }
        }

        ByteArrayOutputStream baos = null;

        try {
            baos = new ByteArrayOutputStream();

            // Reads one byte per iteration for exactly readLimit iterations, so a positive
            // readLimit gives a result of that length. write(-1) stores its low byte, 0xFF.
            for (int i = 0; i < readLimit; i++) {
                int result = in.read();
                baos.write(result);
            }
            return baos.toByteArray();
        } finally {
            closeQuietly(baos);
        }

    }


    /**
     * Returns the contents of 'stream' as a new UTF-8 string.
     */
    public static String readUtf8String(InputStream stream) throws IOException {
        return readString(stream, "UTF-8");
    }

    /**
     * 将字符串按照encoding读取，返回内容,如:UTF-8
     *
     * @param in       输入流
     * @param encoding 编码
     */
    public static String readString(InputStream in, String encoding) throws IOException {
        // A null or empty encoding falls back to UTF-8. An unknown name makes InputStreamReader
        // throw UnsupportedEncodingException, which is an IOException.
        encoding = TextUtils.isEmpty(encoding) ? "UTF-8" : encoding;
        if (!(in instanceof BufferedInputStream)) {
            in = new BufferedInputStream(in);
        }
        Reader reader = new InputStreamReader(in, encoding);
        StringBuilder outputBuilder = new StringBuilder();
        char[] buffer = new char[1024];
        int length = 0;
        while ((length = reader.read(buffer)) >= 0) {
            outputBuilder.append(buffer, 0, length);
        }
        // trim drops leading and trailing whitespace, so the result can be shorter than the
        // decoded text. The input stream is left open.
        return outputBuilder.toString().trim();
    }

    /**
     * 字符串输出,UTF-8
     */
    public static void writeString(OutputStream out, String data)
            throws IOException {
        writeStringWithCharset(out, data, "UTF-8");
    }


    /**
     * 字符串输出
     */
    public static void writeStringWithCharset(OutputStream out, String data,
                                              String charset) throws IOException {
        charset = TextUtils.isEmpty(charset) ? "UTF-8" : charset;

        // The writer is flushed but never closed, so out stays open for further writes.
        Writer writer = new OutputStreamWriter(out, charset);
        writer.write(data);
        writer.flush();
    }

    /**
     * 将输入流 内容传给输出流 转换成二进制数据
     */
    public static void copyStream(InputStream inStream, OutputStream outStream)
            throws IOException {
        // Both ends are buffered and copied in 1024-byte chunks. The final flush pushes out the
        // bytes still held by the output wrapper, and neither stream is closed.
        if (!(inStream instanceof BufferedInputStream)) {
            inStream = new BufferedInputStream(inStream);
        }
        if (!(outStream instanceof BufferedOutputStream)) {
            outStream = new BufferedOutputStream(outStream);
        }

        int len;
        byte buff[] = new byte[1024];
        while ((len = inStream.read(buff)) != -1) {
            outStream.write(buff, 0, len);
        }
        outStream.flush();

    }

    /**
     * 删除某一path
     */
    public static boolean deleteRecursively(File path) {
        // A null or missing path counts as already deleted.
        if (path == null || !path.exists()) {
            return true;
        }

        if (path.isFile()) {
            return path.delete();
        }

        // listFiles returns null for an unreadable directory, and the children are then skipped.
        // Only the top-level delete result is returned, so a child that fails shows up as this
        // directory failing to delete.
        File[] children = path.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        return path.delete();
    }

    /**
     * 复制输入流数据到输出流
     */
    public static void copyStreamBuffered(InputStream inStream,
                                          OutputStream outStream) throws IOException {
        BufferedInputStream bi = null;
        BufferedOutputStream bo = null;
        try {
            bi = new BufferedInputStream(inStream);
            bo = new BufferedOutputStream(outStream);

            byte buff[] = new byte[4096];
            int len;

            while ((len = bi.read(buff)) != -1) {
                bo.write(buff, 0, len);
            }
            bo.flush();

        } finally {
            // Closing the buffered wrappers also closes inStream and outStream, so the caller
            // loses both streams here, even after an exception.
            closeStream(bi);
            closeStream(bo);
        }

    }

    /**
     * 将输入流的数据复制到文件中
     */
    public static void copyToFile(InputStream in, RandomAccessFile out)
            throws IOException {
        // Writes at the file's current pointer. The input stream is closed, but out is left open.
        BufferedInputStream bufferedInputStream = null;
        try {

            bufferedInputStream = new BufferedInputStream(in);

            byte[] buff = new byte[4096];
            int len;

            while ((len = bufferedInputStream.read(buff)) != -1) {
                out.write(buff, 0, len);
            }

        } finally {
            closeStream(bufferedInputStream);
        }

    }

    /**
     * Unlike closeQuietly, this overload and the closeFile and closeChannel helpers print the
     * IOException's stack trace.
     */
    public static void closeStream(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void closeStream(OutputStream out) {
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void closeFile(RandomAccessFile file) {
        if (file != null) {
            try {
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void closeChannel(FileChannel channel) {
        if (channel != null) {
            try {
                channel.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
