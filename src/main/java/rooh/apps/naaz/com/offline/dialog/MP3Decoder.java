/*
 * Decrypts MP3 assets bundled with the app and hands the plain audio to callers in one of three
 * forms: a saved file, a file descriptor to a temporary copy, or a Base64 string. Each public
 * decode method first calls generateKey, then readFile loads the asset bytes, and the private
 * decodeFile decrypts them with AES. The key is derived once from a string resource and cached in
 * a static field that encodeFile also relies on. getFD keeps at most one temporary copy between
 * calls by tracking its path in lastPath.
 */
package rooh.apps.naaz.com.offline.dialog;

import android.content.Context;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import rooh.apps.quran.mishary.yaseen.R;

public final class MP3Decoder {

    private static String algorithm = "AES";
    /**
     * Cached key shared by every method, set once by generateKey and reused for the rest of the
     * process.
     */
    private static SecretKey secretKey;
    /**
     * Path of the temp file getFD wrote last, so the next call can delete it before writing a new
     * one.
     */
    private static String lastPath;

    /**
     * For fileName "intro", this reads asset mp3/intro.mp3 and writes filesDir/intro.mp3. Any
     * exception in key setup, reading or decryption makes it return null.
     */
    public static File decodeAndSaveFile(String fileName, Context context) {
        try {
            generateKey(context);
            byte[] decodedData = decodeFile(secretKey, readFile("mp3/" + fileName + ".mp3", context));
            return save(decodedData, fileName, context);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Unlike decodeAndSaveFile, path is used as the full asset path, and the result points at a
     * temporary cache copy. It returns null on failure.
     */
    public static FileDescriptor decodeFile(String path, Context context) {
        try {
            generateKey(context);
            byte[] decodedData = decodeFile(secretKey, readFile(path, context));
            return getFD(decodedData, context);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The IV is a freshly allocated block-sized array, the same construction encodeFile uses, so
     * data encrypted there decrypts here with the same key. Wrong key or corrupt data makes
     * doFinal throw, and the public callers turn that into null.
     */
    private static byte[] decodeFile(SecretKey key, byte[] fileData)
            throws InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance(algorithm);
        int blockSize = cipher.getBlockSize();
        byte[] ivByte = new byte[blockSize];
        IvParameterSpec ivParamsSpec = new IvParameterSpec(ivByte);
        cipher.init(Cipher.DECRYPT_MODE, key, ivParamsSpec);
        byte[] decryptedBytes = cipher.doFinal(fileData);
        return decryptedBytes;
    }

    /**
     * The whole decoded file is held in memory twice, as bytes and as text. Base64.DEFAULT inserts
     * line breaks into the output.
     */
    public static String decodeFileBase64(String path, Context context) {
        try {
            generateKey(context);
            byte[] decodedData = decodeFile(secretKey, readFile(path, context));
            return Base64.encodeToString(decodedData, Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static byte[] encodeFile(byte[] fileData)
            throws InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {

        // secretKey must already be set by an earlier decode call, because this method never calls
        // generateKey itself.
        byte[] key = secretKey.getEncoded();
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, 0, key.length, algorithm);
        Cipher cipher = Cipher.getInstance(algorithm);
        int blockSize = cipher.getBlockSize();
        byte[] ivByte = new byte[blockSize];
        IvParameterSpec ivParamsSpec = new IvParameterSpec(ivByte);
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParamsSpec);
        byte[] encryptedBytes = cipher.doFinal(fileData);
        return encryptedBytes;
    }

    // The key is the first 16 bytes of the SHA-1 digest of a string resource.
    private static void generateKey(Context context) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        // Once a key exists, later calls return early, even with a different context.
        if (secretKey != null)
            return;
        MessageDigest sha = MessageDigest.getInstance("SHA-1");
        byte[] key = sha.digest(context.getString(R.string.cancel_msg).getBytes("UTF-8"));
        // Truncating the 20-byte SHA-1 digest to 16 bytes gives a valid AES-128 key length.
        key = Arrays.copyOf(key, 16);
        secretKey = new SecretKeySpec(key, algorithm);
    }

    // Writes the data to a temp file in the cache dir, replacing the previous one, and returns its descriptor.
    private static FileDescriptor getFD(byte[] fileData, Context context) {
        try {
            try{
                // Deletion errors are swallowed so that a stale file cannot block writing the new
                // one.
                if (lastPath != null && new File(lastPath).exists())
                    new File(lastPath).delete();
            }catch (Exception ex){}
            // A random number such as 7 becomes "0007" plus a line separator. This meets
            // createTempFile's three-character prefix minimum, and createTempFile adds its own
            // unique part to the name.
            File outputFile = File.createTempFile(String.format("%04d%n", new Random().nextInt(100)), String.format("%04d%n", new Random().nextInt(100)), context.getCacheDir());
            lastPath = outputFile.getAbsolutePath();
            // Fallback removal at VM exit, for the last file, which no later call deletes.
            outputFile.deleteOnExit();
            FileOutputStream fos = new FileOutputStream(outputFile);
            fos.write(fileData);
            fos.close();
            // The stream is left open because closing it would invalidate the returned descriptor.
            FileInputStream fis = new FileInputStream(outputFile);
            return fis.getFD();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static byte[] readFile(String path, Context context) throws IOException {
        byte[] fileData = null;
        try {
            InputStream is = context.getAssets().open(path);
            // The buffer is sized from available() and filled by a single read. A missing asset
            // returns null, which makes decryption fail in the caller.
            fileData = new byte[is.available()];
            BufferedInputStream bufferedInput = new BufferedInputStream(is);
            try {
                bufferedInput.read(fileData);
                bufferedInput.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return fileData;
    }

    private static File save(byte[] bytes, String fileName, Context context) {
        // Any existing copy is removed first. The path is returned even if the write below fails.
        File filePath = new File(context.getFilesDir(), fileName + ".mp3");
        try{
            if (filePath.exists())
                filePath.delete();
        }catch (Exception ex){}
        try {
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(filePath));
            bos.write(bytes);
            bos.flush();
            bos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return filePath;
    }
}
