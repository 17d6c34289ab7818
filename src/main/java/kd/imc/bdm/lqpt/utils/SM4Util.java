/*
 * Encrypts and decrypts LQPT message text with SM4. Both directions pass through process, which
 * builds a fresh padded cipher per call from the key that toKey derives, so no cipher state is
 * shared between threads. Encryption turns UTF-8 bytes into Base64, and decryption reverses it.
 * Bad keys and bad padding both end in IllegalArgumentException.
 */
package kd.imc.bdm.lqpt.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Hex;

/**
 * 乐企报文 SM4 加解密（SM4/ECB/PKCS7 填充，bcprov）。
 * <ul>
 * <li>密钥：乐企密钥（leqisecret）是 32 位十六进制字符串，按十六进制解码为 16 字节 SM4 密钥；
 * 不是 32 位十六进制时抛 IllegalArgumentException。</li>
 * <li>明文按 UTF-8 编码；密文以标准 Base64（java.util.Base64，无换行）文本传输。</li>
 * </ul>
 * 请求体、响应 Data 以及沙箱控制服务都用这一种约定，乐企替身服务（standin.LqptServer）也用本类。
 */
public class SM4Util {

    private static final int KEY_HEX_LENGTH = 32;

    /**
     * 加密：明文（UTF-8）-> Base64 密文
     */
    public static String encryptEcb(String secret, String plainText) {
        // A null plain text throws NullPointerException here, before the key is checked.
        byte[] data = plainText.getBytes(StandardCharsets.UTF_8);
        return Base64.getEncoder().encodeToString(process(true, secret, data));
    }

    /**
     * 解密：Base64 密文 -> 明文（UTF-8）
     */
    public static String decryptEcb(String secret, String cipherText) {
        // Surrounding whitespace is trimmed first, because the basic Base64 decoder rejects it
        // with IllegalArgumentException.
        byte[] data = Base64.getDecoder().decode(cipherText.trim());
        return new String(process(false, secret, data), StandardCharsets.UTF_8);
    }

    private static byte[] process(boolean encrypt, String secret, byte[] data) {
        PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new SM4Engine(), new PKCS7Padding());
        cipher.init(encrypt, new KeyParameter(toKey(secret)));
        // getOutputSize is an upper bound. For example, 5 plain bytes encrypt to one 16-byte
        // block, and 16 plain bytes encrypt to 32 because PKCS7 always adds padding.
        byte[] out = new byte[cipher.getOutputSize(data.length)];
        int len = cipher.processBytes(data, 0, data.length, out, 0);
        try {
            // doFinal writes the last padded block when encrypting, and checks and removes the
            // padding when decrypting. A wrong key or damaged text usually fails that check.
            len += cipher.doFinal(out, len);
        } catch (InvalidCipherTextException e) {
            throw new IllegalArgumentException("SM4 decrypt failed: " + e.getMessage(), e);
        }
        // The result is copied to the exact length because decryption returns fewer bytes than
        // getOutputSize reserved once padding is removed.
        byte[] result = new byte[len];
        System.arraycopy(out, 0, result, 0, len);
        return result;
    }

    private static byte[] toKey(String secret) {
        // The key text must be exactly 32 hex characters, which decode to 16 bytes. A 31-character
        // key or one containing "g" is rejected before any cipher work.
        if (secret == null || secret.length() != KEY_HEX_LENGTH || !secret.matches("[0-9a-fA-F]+")) {
            throw new IllegalArgumentException("SM4 key must be 32 hex characters");
        }
        return Hex.decode(secret);
    }
}
