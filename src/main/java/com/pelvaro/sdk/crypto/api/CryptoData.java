package com.pelvaro.sdk.crypto.api;

/**
 * Encrypted bytes together with the IV they were encrypted with.
 */
public class CryptoData {
    /**
     * The setters keep the arrays as given, without copying. Both must be set before decryptAES is
     * called.
     */
    private byte[] bytes;
    private byte[] iv;

    public byte[] getBytes() {
        return bytes;
    }

    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getIv() {
        return iv;
    }

    public void setIv(byte[] iv) {
        this.iv = iv;
    }
}
