/*
 * Saves one object by Java serialization into an app-private file and reads it back by the same
 * name; the object's classes must be serializable when written and loadable when read.
 */
package garant.ru.utils;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class LocalPersistence {

    public static void witeObjectToFile(Context context, Object object, String filename) {
        ObjectOutputStream objectOut = null;
        try {
            // MODE_PRIVATE replaces any earlier file of that name rather than appending to it.
            FileOutputStream fileOut = context.openFileOutput(filename, Context.MODE_PRIVATE);
            objectOut = new ObjectOutputStream(fileOut);
            objectOut.writeObject(object);
            fileOut.getFD().sync();

        } catch (IOException e) {
            // Errors are only printed; the caller gets no sign that the write failed.
            e.printStackTrace();
        } finally {
            if(objectOut != null) {
                try {
                    objectOut.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public static Object readObjectFromFile(Context context, String filename) {
        ObjectInputStream objectIn = null;
        FileInputStream fileIn = null;
        Object object = null;
        try {
            fileIn = context.getApplicationContext().openFileInput(filename);
            objectIn = new ObjectInputStream(fileIn);
            object = objectIn.readObject();

        } catch (FileNotFoundException e) {
            //Do nothing
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } finally {
            if(objectIn != null) {
                try {
                    // Closing the object stream also closes the file stream under it, so fileIn is
                    // closed directly only when building the object stream failed.
                    objectIn.close();
                } catch (IOException e) {
                }
            } else if (fileIn != null) {
                try {
                    fileIn.close();
                } catch (IOException e) {
                }
            }
        }

        // Stays null when the file is missing or reading fails, which the caller cannot tell apart
        // from a stored null.
        return object;
    }

}
