/*
 * Base for SQLite-backed tables that also supplies static AES encryption helpers. Constructing any
 * table runs init, which makes sure a database helper exists, asks the subclass for its columns,
 * and fills the class-wide key once. The key is made by hashing a constant placed around the id
 * from getUniqueId. The record methods here return null, -1 or 0, and subclasses override them
 * with real queries.
 */
package eu.obrarix.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import eu.obrarix.Piano;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Table {
    /**
     * Shared by every Table instance and by the static encrypt and decrypt methods. It stays null
     * until a constructor runs initSecretKey, so a Table must be constructed before encrypt or
     * decrypt is used.
     */
    protected static byte[] secretKey;

    protected SQLiteOpenHelper databaseHelper;
    protected String[] allColumns;
    protected Context context;


    public SQLiteOpenHelper getDatabaseHelper() {
        return databaseHelper;
    }

    public String[] getAllColumns() {
        return allColumns;
    }


    /**
     * Leaves the helper null, so init creates the default PianoDatabaseHelper for this context.
     */
    public Table(Context applicationContext) {
        this.context = applicationContext;
        init();
    }

    /**
     * A non-null helper passed here is kept, because createDatabaseHelper builds one only when the
     * field is still null.
     */
    public Table(Context applicationContext, SQLiteOpenHelper databaseHelper) {
        this.context = applicationContext;
        this.databaseHelper = databaseHelper;
        init();
    }


    /**
     * Encrypts with a Cipher created for plain "AES" and the shared 32-byte key. Any failure is
     * logged and returns null instead of throwing, so callers must check the result for null.
     */
    public static byte[] encrypt(byte[] data) {
        SecretKeySpec secretKeySpec = new SecretKeySpec(secretKey, "AES");

        byte[] encrypted = null;
        try {
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
            encrypted = cipher.doFinal(data);
        } catch (Exception ex) {
            Piano.showSystemOut("Encrypt error: " + ex.getMessage());
        }

        return encrypted;
    }

    /**
     * Reverses encrypt with the same shared key. Bytes made under another key, or corrupted bytes,
     * make doFinal fail, which is logged and returns null.
     */
    public static byte[] decrypt(byte[] data) {
        SecretKeySpec secretKeySpec = new SecretKeySpec(secretKey, "AES");

        byte[] decrypted = null;
        try {
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
            decrypted = cipher.doFinal(data);
        } catch (Exception ex) {
            Piano.showSystemOut("Decrypt error: " + ex.getMessage());
        }

        return decrypted;
    }

    /**
     * Reads the first eight bytes in ByteBuffer's default big-endian order. A shorter array
     * throws, and a longer one has its remaining bytes ignored.
     */
    public static Long convertBytesToLong(byte[] data) {
        return ByteBuffer.wrap(data).getLong();
    }

    /**
     * Long.SIZE / Byte.SIZE is 64 / 8 = 8, so the result is eight big-endian bytes that
     * convertBytesToLong turns back into the same value.
     */
    public static byte[] convertLongToBytes(Long data) {
        return ByteBuffer.allocate(Long.SIZE / Byte.SIZE).putLong(data).array();
    }


    public Object createRecord(ContentValues params) {
        return null;
    }

    public Object getRecord(String[] selection) {
        return null;
    }

    public Object updateRecord(String[] selection, ContentValues newValues) {
        return null;
    }


    /**
     * The order matters: the helper exists before the subclass sets up its columns. initColumns
     * throws unless it is overridden, so constructing a plain Table fails.
     */
    protected void init() {
        createDatabaseHelper();
        initColumns();
        initSecretKey();
    }


    protected void createDatabaseHelper() {
        if (databaseHelper == null) {
            databaseHelper = new PianoDatabaseHelper(context);
        }
    }

    /**
     * Runs on every construction but computes the key only the first time, because the field is
     * static.
     */
    protected void initSecretKey() {
        if (secretKey == null) {
            secretKey = generateSecretKey();
        }
    }

    protected void initColumns() throws UnsupportedOperationException {
        throw new UnsupportedOperationException("Descendants must override this method");
    }

    /**
     * The key depends on the value of getUniqueId, so data encrypted under one id cannot be
     * decrypted under another. If hashing fails, the error is logged and null is returned.
     */
    protected static byte[] generateSecretKey() {
        String staticPart = "8cfNQrxBQrmTuTHbLqr7QHauPnFTByWd";
        String fullKey = staticPart + Piano.getInstance().getUniqueId() + staticPart;

        byte[] secretKey = null;
        try {
            secretKey = toSHA1(fullKey.getBytes());
        } catch (Exception e) {
            Piano.showSystemOut("Get secure key " + e.getMessage());
        }

        return secretKey;
    }

    /**
     * Returns the 32-byte SHA-256 digest of the input, which gives encrypt and decrypt a 256-bit
     * AES key.
     */
    public static byte[] toSHA1(byte[] bytes) {
        MessageDigest sha256 = null;
        try {
            sha256 = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            Piano.showSystemOut("Get secure key " + e.getMessage());
        }

        return sha256.digest(bytes);
    }

    /**
     * Opens or returns the helper's writable database, and SQLite failures propagate to the
     * caller.
     */
    protected SQLiteDatabase getDatabase() throws SQLiteException {
        return databaseHelper.getWritableDatabase();
    }

    protected int findRecordId(String selection, SQLiteDatabase database) {
        return -1;
    }

    protected int deleteRecord(String id, SQLiteDatabase database) {
        return 0;
    }

    protected Object cursorToRecord(Cursor rec) {
        return null;
    }

}
