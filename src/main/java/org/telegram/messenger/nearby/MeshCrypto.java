/*
 * Returns this device's EC key pair, reading it from a no-backup file or, on first use, creating
 * and saving a new one. The file holds the X.509 public key and then the PKCS#8 private key, each
 * preceded by a two-byte length. The method is synchronized, so concurrent first callers cannot
 * each generate a different pair.
 */
package org.telegram.messenger.nearby;

import android.content.Context;
import android.util.AtomicFile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

abstract class MeshCrypto {
    static synchronized KeyPair load(Context context) throws IOException,
            InvalidAlgorithmParameterException, NoSuchAlgorithmException,
            InvalidKeySpecException {
        AtomicFile file = new AtomicFile(new File(context.getNoBackupFilesDir(), "nearby-encryption-v2"));
        if (file.getBaseFile().exists()) {
            // Stored as length-prefixed X.509 public key followed by length-prefixed PKCS#8 private key.
            try (DataInputStream input = new DataInputStream(file.openRead())) {
                int publicLength = input.readUnsignedShort();
                // Lengths over 256 are rejected before any allocation, as is a corrupt length
                // prefix.
                if (publicLength > 256) throw new IOException("public key");
                byte[] publicKey = new byte[publicLength];
                input.readFully(publicKey);
                int privateLength = input.readUnsignedShort();
                if (privateLength > 256) throw new IOException("private key");
                byte[] privateKey = new byte[privateLength];
                input.readFully(privateKey);
                KeyFactory factory = KeyFactory.getInstance("EC");
                return new KeyPair(
                        factory.generatePublic(new X509EncodedKeySpec(publicKey)),
                        factory.generatePrivate(new PKCS8EncodedKeySpec(privateKey)));
            }
        }
        // First use: a fresh pair from MeshMessage.newIdentity is saved, then returned.
        KeyPair pair = MeshMessage.newIdentity();
        FileOutputStream output = file.startWrite();
        try {
            DataOutputStream data = new DataOutputStream(output);
            byte[] publicKey = pair.getPublic().getEncoded();
            byte[] privateKey = pair.getPrivate().getEncoded();
            data.writeShort(publicKey.length);
            data.write(publicKey);
            data.writeShort(privateKey.length);
            data.write(privateKey);
            data.flush();
            // AtomicFile commits the whole file at once; on failure failWrite discards the partial
            // write, so no base file exists and the next call generates a new pair.
            file.finishWrite(output);
            return pair;
        } catch (Exception error) {
            file.failWrite(output);
            throw error;
        }
    }
}
