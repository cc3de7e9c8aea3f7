/*
 * Thin wrapper over java.util.Base64 that adds Java serialization. encodeObject serializes an
 * object and encodes the bytes. decodeToObject decodes text and deserializes it, so the text from
 * one is input for the other.
 */
package cz.seltanex.navigo.helpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Base64 text of bytes and of serialized objects, on the JDK's own codec.
 */
public class Base64 {

    public static byte[] decode(String s) {
        // The MIME decoder skips line breaks and other characters outside the alphabet, and trim
        // removes surrounding whitespace. A null argument throws at trim.
        return java.util.Base64.getMimeDecoder().decode(s.trim());
    }

    public static String encodeBytes(byte[] bytes) {
        // The basic encoder writes padded output without line breaks, which decode reads back.
        return java.util.Base64.getEncoder().encodeToString(bytes);
    }

    public static String encodeObject(Serializable object) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(object);
        // Closing flushes the object stream's buffered block data; without it, toByteArray could
        // miss the tail of the object.
        out.close();
        return encodeBytes(bytes.toByteArray());
    }

    public static Object decodeToObject(String s) throws Exception {
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(decode(s)));
        try {
            return in.readObject();
        } finally {
            in.close();
        }
    }
}
