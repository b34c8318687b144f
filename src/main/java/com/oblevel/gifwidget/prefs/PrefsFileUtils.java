/*
 * Copies a stream to a file while computing a SHA-1 of the copied bytes, returning the digest as
 * lowercase hex for use in permanent file names. The Uri overload opens the source through the
 * content resolver and delegates. Both streams are closed on return; a failed copy deletes the
 * partial file. Without a SHA-1 implementation the name falls back to a random UUID.
 */
package com.oblevel.gifwidget.prefs;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public final class PrefsFileUtils {

    public static final String PERMANENT_FILE_NAME_TEMPLATE = "saved-%s.gif";

    private PrefsFileUtils() {}

    /**
     * The stream opened here is closed by the delegate in every case.
     */
    public static String saveAndHash(Context context, Uri source, File dest) throws IOException {
        final InputStream stream = context.getContentResolver()
                .openInputStream(source);
        return saveAndHash(stream, dest);
    }

    public static String saveAndHash(InputStream stream, File dest) throws IOException {
        // Stays null if SHA1 is unavailable, which switches the return value to a random UUID.
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA1");
        } catch (NoSuchAlgorithmException e) {
        }
        try {
            // The digest and the file receive exactly the same bytes, count at a time, so the hash
            // matches the written content.
            final byte[] buffer = new byte[1024 * 4];
            OutputStream dst = new FileOutputStream(dest);
            try {
                while (true) {
                    int count = stream.read(buffer);
                    if (count == -1) {
                        break;
                    }
                    if (md != null) {
                        md.update(buffer, 0, count);
                    }
                    dst.write(buffer, 0, count);
                }
            } catch (IOException ioe) {
                // Removes the partial file before rethrowing so callers never see a truncated
                // copy.
                dest.delete();
                throw ioe;
            } finally {
                // Close errors are ignored; the hash is still returned.
                try {
                    dst.close();
                } catch (IOException ioe) {

                }
            }
            if (md != null) {
                String res = bytesToHex(md.digest());
                Log.d("gifwidget", String.format("Sha1 of the file is %s", res));
                return res;
            } else {
                Log.d("gifwidget", "Digest was not available, using random id");
                return UUID.randomUUID().toString();
            }
        } finally {
            // The input stream is closed even when opening the output file or copying fails.
            try {
                stream.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Each byte becomes two hex digits: adding 0x100 forces three digits before dropping the
     * first, so 0x0A gives "10a" then "0a", and -1 gives 255+256 = "1ff" then "ff".
     */
    private static String bytesToHex(byte[] in) {
        String ret = "";
        for (int i = 0; i < in.length; i++) {
            String hex = Integer.toString((in[i] & 0xFF) + 0x100, 16).substring(1);
            ret += hex;
        }
        return ret;
    }

}
