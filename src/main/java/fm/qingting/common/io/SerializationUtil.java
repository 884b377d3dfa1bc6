/*
 * Converts objects to byte arrays and back in two independent ways: Android Parcel marshalling for
 * Parcelable values, and Java object streams for Serializable values, with a Base64 string form on
 * top of the stream way. toBlob(Parcelable) pairs with toParcelable, while toBlob(Serializable)
 * and toString pair with the two toObject overloads. Each Parcel obtained is recycled in a finally
 * block, so callers never hold one. Stream failures are printed and reported as null, whereas the
 * Parcel methods let errors reach the caller.
 */
package fm.qingting.common.io;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class SerializationUtil {
    public static byte[] toBlob(@NonNull Parcelable p) {
        Parcel parcel = Parcel.obtain();
        try {
            // writeParcelable records the object's class along with its fields, which is what lets
            // toParcelable rebuild it through readParcelable without a separate type tag.
            parcel.writeParcelable(p, 0);
            return parcel.marshall();
        }finally {
            parcel.recycle();
        }
    }
    /**
     * Convert an object to its byte representation.
     * @param obj Must implement Serializable interface.
     * @return null, if the object cannot be written
     */
    public static byte[] toBlob(Serializable obj) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = null;
        try {
            oos = new ObjectOutputStream(baos);
            oos.writeObject(obj);
            // flush pushes the stream's buffered block data into baos so the later toByteArray
            // call sees the complete stream.
            oos.flush();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Closing oos also closes the wrapped baos; baos is closed on its own only when the
            // ObjectOutputStream constructor failed and oos stayed null.
            if (oos != null) {
                try {
                    oos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    baos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return baos.toByteArray();
    }

    /**
     * Convert an object to its String representation.
     * @return null, if the object cannot be written
     */
    public static String toString(Serializable obj) {
        byte[] bytes = toBlob(obj);
        // These flags must match the ones toObject(String) decodes with; NO_PADDING drops trailing
        // '=' characters and NO_WRAP keeps the result on one line.
        return bytes == null ? null : Base64.encodeToString(bytes, Base64.NO_WRAP | Base64.NO_PADDING);
    }

    public static <T extends Parcelable> T toParcelable(@NonNull byte[] data,Class<T> cls){
        Parcel parcel = Parcel.obtain();
        T ret;
        try
        {
            parcel.unmarshall(data, 0, data.length);
            // unmarshall leaves the read position at the end of the data, so it must be rewound to
            // 0 or readParcelable would find nothing.
            parcel.setDataPosition(0);
            Object object = parcel.readParcelable(cls.getClassLoader());
            // A null result or an object of another type fails isInstance, so the caller gets
            // IllegalArgumentException rather than null.
            if (cls.isInstance(object))
                ret = cls.cast(object);
            else{
                throw new IllegalArgumentException("Class does not match.");
            }
        }
        finally {
            parcel.recycle();
        }
        return ret;
    }

    /**
     * Parse a byte array as an Object instance.
     * @return null, if the data cannot be read
     */
    public static Serializable toObject(@NonNull byte[] data) {
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        ObjectInputStream ois = null;
        try {
            ois = new ObjectInputStream(bais);
            // An IOException or ClassNotFoundException is only printed, and control falls through
            // to the final return null after the streams are closed.
            return (Serializable) ois.readObject();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (ois != null) {
                try {
                    ois.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    bais.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Parse a String as an Object instance.
     * @return null, if <code>obj == null</code>
     */
    public static Serializable toObject(String obj) {
        Serializable ret = null;
        if (obj != null) {
            // Decoding uses the same flags as toString, so only strings produced there are
            // expected to round-trip.
            byte[] bytes = Base64.decode(obj, Base64.NO_WRAP | Base64.NO_PADDING);
            ret = toObject(bytes);
        }

        return ret;
    }
}
