/*
 * A string parameter map for Request, backed by a HashMap, that turns its entries into a
 * form-urlencoded body and an HMAC-SHA256 signature. The body follows HashMap iteration order. The
 * signature is computed over a copy sorted by key, so it does not depend on the order parameters
 * were added. The MAC is keyed with the configured secret and Base64-encoded without line breaks.
 */
package eu.obrarix.net;

import android.util.Base64;

import eu.obrarix.Piano;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class RequestParams implements Map {
    private Map<String, String> entries = new HashMap<String, String>();

    @Override
    public void putAll(Map map) {
        entries.putAll(map);
    }

    /**
     * Chainable put, where an existing key is overwritten.
     */
    public RequestParams add(String key, String value) {
        entries.put(key, value);
        return this;
    }

    public String getParam(Object key) {
        String value = entries.get(key);
        return value;
    }

    public String putParam(String key, String value) {
        String removedValue = entries.put(key, value);
        return removedValue;
    }

    public String removeParam(Object key) {
        String removedValue = entries.remove(key);
        return removedValue;
    }

    /**
     * Keys are appended as given and only values are URL-encoded, and a null value emits the bare
     * key. For example, {a=null, b="x y"} in key order gives "a&b=x+y".
     */
    public String buildQuery(Map<String, String> params) {
        StringBuilder builder = new StringBuilder();
        String value;
        for (String key : params.keySet()) {
            if (builder.length() > 0) {
                builder.append("&");
            }
            builder.append(key);
            value = params.get(key);
            if (value != null) {
                builder.append("=");
                try {
                    builder.append(URLEncoder.encode(value, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
        return builder.toString();
    }

    public String computeSignature() {
        Map<String, String> map = new TreeMap<String, String>();
        map.putAll(entries);
        String queryString = buildQuery(map);
        // URLEncoder writes a space as +, leaves * unencoded and encodes ~, so these replacements
        // produce percent style. For example, "x y*~" encodes to "x+y*%7E" and ends as "x%20y%2A~"
        // before hashing.
        queryString = queryString.replace("+", "%20");
        queryString = queryString.replace("%7E", "~");
        queryString = queryString.replace("*", "%2A");
        byte[] signature = hmacSha256(queryString);
        return Base64.encodeToString(signature, Base64.NO_WRAP);
    }

    /**
     * Builds the body in HashMap iteration order, which can differ from the sorted order that was
     * signed. It returns null only if UTF-8 encoding fails.
     */
    public byte[] getQueryBytes() {
        byte[] queryBytes = null;
        try {
            queryBytes = buildQuery(entries).getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return queryBytes;
    }


    @Override
    public int size() {
        return entries.size();
    }

    @Override
    public boolean isEmpty() {
        return entries.isEmpty();
    }

    @Override
    public boolean containsKey(Object o) {
        return entries.containsKey(o);
    }

    @Override
    public boolean containsValue(Object o) {
        return entries.containsValue(o);
    }

    @Override
    public String get(Object o) {
        return getParam(o);
    }

    @Override
    public Object put(Object o, Object o2) {
        // Keys and values that are not Strings throw ClassCastException.
        return putParam((String) o, (String) o2);
    }

    @Override
    public Object remove(Object o) {
        return removeParam(o);
    }

    @Override
    public void clear() {
        entries.clear();
    }

    @Override
    public Set keySet() {
        return entries.keySet();
    }

    @Override
    public Collection values() {
        return entries.values();
    }

    @Override
    public Set<Entry<String, String>> entrySet() {
        return entries.entrySet();
    }


    /**
     * Keys the MAC with the platform-default bytes of the secret. If the algorithm or the key is
     * rejected, null is returned.
     */
    public byte[] hmacSha256(String value) {
        Key key = new SecretKeySpec((Piano.getInstance().getSecret()).getBytes(), "HmacSHA256");
        byte[] dataBytes = null;
        try {
            Mac mac = Mac.getInstance(key.getAlgorithm());
            mac.init(key);
            dataBytes = mac.doFinal(value.getBytes());
        } catch (NoSuchAlgorithmException e) {
        } catch (InvalidKeyException e) {
        }
        return dataBytes;
    }

}
