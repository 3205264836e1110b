package com.me.bmp.server.extension.crxhandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.json.JSONObject;

/**
 * Packages an extension zip as a CRX (version 2): "Cr24", version, public key length and
 * signature length (uint32 little-endian), the DER public key, the SHA1withRSA signature of the
 * zip, then the zip. The extension id is derived from the public key (CrxHandler.getCrxIdFromCRX).
 */
public class CrxPackager {

    private static final int CRX_VERSION = 2;

    /** Reads {@code zip_path} and writes the signed package to {@code crx_path}. */
    public void createCrxFromZip(JSONObject jsonObject) throws Exception {
        byte[] zip = Files.readAllBytes(new File(jsonObject.getString("zip_path")).toPath());

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();
        byte[] publicKey = keyPair.getPublic().getEncoded();

        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keyPair.getPrivate());
        signer.update(zip);
        byte[] signature = signer.sign();

        ByteBuffer header = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        header.put(new byte[]{'C', 'r', '2', '4'}).putInt(CRX_VERSION).putInt(publicKey.length).putInt(signature.length);
        ByteArrayOutputStream crx = new ByteArrayOutputStream();
        crx.write(header.array());
        crx.write(publicKey);
        crx.write(signature);
        crx.write(zip);

        File crxFile = new File(jsonObject.getString("crx_path"));
        crxFile.getAbsoluteFile().getParentFile().mkdirs();
        Files.write(crxFile.toPath(), crx.toByteArray());
    }
}
