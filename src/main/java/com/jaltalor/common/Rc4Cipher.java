/*
 * Implements the RC4 stream cipher with Base64 and charset wrappers. createKeyState builds a
 * 256-byte permutation from the key, and crypt XORs the data with the keystream generated from it.
 * Because XOR undoes itself, crypt serves for both encryption and decryption. encryptToBase64 and
 * decryptToString wrap it with string encoding and Base64.
 */
package com.jaltalor.common;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

public class Rc4Cipher {
    // RC4密钥。
    public static String key = "YOUR_RC4_KEY";

    /**
     * 用RC4算法加密数据。
     * @param data 要加密的数据。
     * @param key  密钥。
     * @param charsetEncode 字符编码。
     * @return 成功后返回Base64编码后的字符串。
     */
    public static String encryptToBase64(String data, String key, String charsetEncode) throws UnsupportedEncodingException {
        if(data == null || key == null) return null;

        // Base64.DEFAULT inserts line breaks in long output, and decryptToString decodes with the
        // same flag, which accepts them.
        return Base64.encodeToString(encrypt(data, key, charsetEncode), Base64.DEFAULT);
    }

    /**
     * 用RC4算法加密数据。
     * @param data 要加密的数据。
     * @param key  密钥。
     * @param charsetEncode 字符编码。如果为空使用平台默认编码。
     * @return 成功后返回byte数组。
     */
    public static byte[] encrypt(String data,String key, String charsetEncode) throws UnsupportedEncodingException {
        if(data == null || key == null) return null;
        // A null or empty charset uses the platform default encoding for the string bytes.
        return charsetEncode == null || charsetEncode.isEmpty() ? crypt(data.getBytes(), key)
                : crypt(data.getBytes(charsetEncode), key);
    }

    /**
     * 用RC4算法解密数据。
     * @param data 要解密的数据。Base64编码。
     * @param key  密钥。
     * @param charsetDecode 字符编码（使用什么编码解码byte数组）。如果为空使用平台默认编码。
     * @return 成功后返回解密的字符串
     */
    public static String decryptToString(String data, String key, String charsetDecode) throws UnsupportedEncodingException {
        if(data == null || key == null) return null;

        // The input must be Base64 text such as encryptToBase64 produces; Base64.decode throws
        // IllegalArgumentException on malformed input.
        byte [] binary = Base64.decode(data,Base64.DEFAULT);
        return charsetDecode == null || charsetDecode.isEmpty() ? new String(crypt(binary, key))
                : new String(crypt(binary, key), charsetDecode);
    }

    /**
     * 由密钥建立数组。
     */
    private static byte[] createKeyState(String key) {
        // The key bytes use the platform default charset, so a non-ASCII key can produce different
        // states on platforms with different defaults.
        byte[] keyBuffer = key.getBytes();
        byte[] state = new byte[256];

        for (int i = 0; i < 256; i++) {
            state[i] = (byte) i;
        }
        // An empty key returns null instead of a state array.
        if(keyBuffer.length == 0) {
            return null;
        }
        int index1 = 0;
        int index2 = 0;

        for (int i = 0; i < 256; i++) {
            // The & 0xff masks turn signed bytes into 0..255 and keep index2 in range; for
            // example, a key byte of -1 counts as 255.
            index2 = (((keyBuffer[index1] & 0xff) + (state[i] & 0xff) + index2) & 0xff);
            byte temp = state[i];
            state[i] = state[index2];
            state[index2] = temp;
            index1++;
            index1 %= keyBuffer.length;
        }
        return state;
    }

    /**
     * 字节序列crypt from RC4算法。
     */
    private static byte[] crypt(byte[] data, String key) {
        // A fresh state is built on each call, so every call starts the keystream from its
        // beginning, and encrypting then decrypting with the same key gives back the input.
        byte[] state = createKeyState(key);
        byte[] out = new byte[data.length];

        int x = 0, y = 0;
        for(int i = 0; i < data.length; i++) {
            // x and y wrap at 256, and the swap keeps state a permutation of 0..255, so index
            // always stays within the array.
            x++;
            x &= 0xff;
            y = ((state[x] & 0xff) + y) & 0xff;
            byte temp = state[x];
            state[x] = state[y];
            state[y] = temp;
            int index = ((state[x] & 0xff) + (state[y] & 0xff)) & 0xff;
            out[i] = (byte)(data[i] ^ state[index]);
        }
        return out;
    }
}
