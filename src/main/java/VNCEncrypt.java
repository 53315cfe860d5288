import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * VNC authentication: the server's challenge DES-encrypted with the password.
 */
public class VNCEncrypt {

    /**
     * Encrypt the 16 byte challenge in place.
     * @param challenge The challenge, replaced by the response.
     * @param password Password; its first 8 bytes are the key.
     * @throws java.lang.Exception DES is not available.
     */
    public static void vncMagic(byte[] challenge, String password) throws Exception {
        byte[] key = new byte[8];
        byte[] pw = password.getBytes();
        for (int i = 0; i < 8 && i < pw.length; i++) {
            // Each key byte is used with its bits in reverse order.
            for (int j = 0; j < 8; j++) {
                key[i] |= ((pw[i] >> j) & 1) << (7 - j);
            }
        }
        Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
        des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
        des.doFinal(challenge, 0, 16, challenge, 0);
    }
}
