/*
 * Encrypts and decrypts byte arrays with a key derived from the device, and adds a checksum so
 * corruption is detected. encrypt appends an 8-byte CRC32 of the data and AES-encrypts the result.
 * If AES setup or encryption throws, it shifts each byte by a device-name byte instead. decrypt
 * tries AES first, falls back to the byte shift, then checks the trailing CRC and returns the
 * payload only if it matches. ByteUtils converts the CRC to and from 8 big-endian bytes through
 * one shared buffer.
 */
package com.evvira.chewman;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.google.android.gms.common.util.ArrayUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

class EncryptUtils {
    private static String deviceKey(Context ctx) {
        String keyString = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        // When ANDROID_ID is missing or "unknown", the key is built from build fields instead, so
        // it stays the same across runs.
        if (keyString == null || keyString.equals("unknown")) {
            keyString = Build.DEVICE + Build.BRAND + Build.MODEL + "Chewman";
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(keyString.getBytes());
            byte[] messageDigest = digest.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte b : messageDigest) {
                // Adding 256 forces three hex digits, and substring(1) keeps the last two, which
                // zero-pads the byte: 0x0A gives 266, then "10a", then "0a". The result is 32 hex
                // characters, which as bytes make a 32-byte AES key.
                hexString.append(Integer.toString((b & 255) + 256, 16).substring(1));
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            // A raw key string whose length is not a valid AES key size makes cipher.init throw,
            // so the byte-shift path is used.
            return keyString;
        }
    }

    static byte[] decrypt(Context ctx, byte[] data) {
        String key = deviceKey(ctx);
        byte[] raw = null;
        try {
            SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes(), "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            raw = cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
        }
        // Also reached when AES decryption fails on data that was written by the byte-shift path.
        if (raw == null) {
            raw = fallbackDecrypt(data);
        }
        // Shorter input cannot hold the 8-byte CRC, so it is rejected.
        if (raw.length < 8) {
            return null;
        }
        // The last 8 bytes hold the CRC32 of the payload before them.
        byte[] crcBytes = Arrays.copyOfRange(raw, raw.length - 8, raw.length);
        byte[] payload = Arrays.copyOfRange(raw, 0, raw.length - 8);
        CRC32 crc32 = new CRC32();
        crc32.update(payload);
        if (crc32.getValue() == ByteUtils.bytesToLong(crcBytes)) {
            return payload;
        }
        return null;
    }

    private static byte[] fallbackDecrypt(byte[] data) {
        byte[] key = Build.DEVICE.getBytes();
        byte[] raw = new byte[data.length];
        int i = 0;
        while (i < data.length) {
            // This undoes fallbackEncrypt, and the byte cast wraps mod 256. At i = 105 the extra
            // offset is 105 % 100 = 5.
            raw[i] = (byte) (data[i] - key[i % key.length] - i % 100);
            i++;
        }
        return raw;
    }

    static byte[] encrypt(Context ctx, byte[] data) {
        String key = deviceKey(ctx);
        CRC32 crc32 = new CRC32();
        crc32.update(data);
        // The CRC is appended as 8 big-endian bytes, which decrypt strips and checks.
        byte[] dataCrc = ArrayUtils.concatByteArrays(data, ByteUtils.longToBytes(crc32.getValue()));
        try {
            SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes(), "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            return cipher.doFinal(dataCrc);
        } catch (GeneralSecurityException e) {
            return fallbackEncrypt(dataCrc);
        }
    }

    private static byte[] fallbackEncrypt(byte[] data) {
        byte[] key = Build.DEVICE.getBytes();
        byte[] raw = new byte[data.length];
        int i = 0;
        while (i < data.length) {
            raw[i] = (byte) (data[i] + key[i % key.length] + i % 100);
            i++;
        }
        return raw;
    }

    static class ByteUtils {
        private static ByteBuffer buffer = ByteBuffer.allocate(8);

        static long bytesToLong(byte[] bytes) {
            ((Buffer) buffer).clear();
            buffer.put(bytes, 0, bytes.length);
            ((Buffer) buffer).flip();
            return buffer.getLong();
        }

        static byte[] longToBytes(long x) {
            // The absolute put leaves the position unchanged, and the same backing array is
            // returned on every call.
            buffer.putLong(0, x);
            return buffer.array();
        }
    }
}
