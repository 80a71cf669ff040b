/*
 * Runs a background task that unpacks the bundled documents whenever the app version code saved in
 * the "APPVERINFO" preferences differs from the installed package's versionCode. A marker file
 * next to the database path guards the run. doInBackground checks for and writes that marker, then
 * compares versions. On a mismatch it resets history, unpacks through DocumentUpdater and saves
 * the new code; on any successful path it then refreshes local stored information. It always
 * deletes the marker after the unpack step, and the resulting string reaches the callback in
 * onPostExecute. Helper methods copy numbered database parts and test files out of assets.
 */
package garant.ru.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;

import garant.ru.GarantActivity;
import garant.ru.manager.DBManager;
import garant.ru.manager.DocumentUpdater;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import utils.reznic.net.Utils;
import utils.reznic.net.interfaces.IProgressSF;

/**
 * Асинхронный таск для копирования из папки assets БД поиска
 *
 */
public class CopyDBTask extends AsyncTask<Context, Integer, String> {
  /**
   * Monitor around the marker check and the marker write, so one thread does both steps before
   * another starts.
   */
  private final Object lock = new Object();

  /**
   * переменная для обратной связи во Fragments
   */
  private IProgressSF callback;
  int counter = 0;

  /**
   * The callback may be null; every callback use checks for null first.
   */
  public CopyDBTask(IProgressSF callback) {
    this.callback = callback;
  }

  @Override protected void onPreExecute() {
    if (callback != null) {
      callback.onStartLoading();
    }
  }
  /**
   * params[0] must be a GarantActivity. The early "fileislocked" return comes before the try
   * block, so a marker written by another run is left in place.
   */
  @Override protected String doInBackground(Context... params) {

    boolean canDoit = true;
    synchronized (lock) {
      if (!canWriteDB()) {
        return "fileislocked";
      }
      writeLock();
    }

    String error = null;
    try {
      SharedPreferences prefs = ((GarantActivity) params[0]).getSharedPreferences("APPVERINFO", Context.MODE_PRIVATE);
      // Defaults to 0 when nothing is stored, so a fresh install differs from the package code
      // unless that code is itself 0.
      int appVerCode = prefs.getInt("versionCode", 0);
      PackageInfo pInfo = ((GarantActivity) params[0]).getPackageManager().getPackageInfo(((GarantActivity) params[0]).getPackageName(), 0);

      if (appVerCode != pInfo.versionCode) {

        // это "update db" или установка
        if (canDoit) {
                ((GarantActivity) params[0]).resetHistoryInformation();
          Utils.LOG.d(getClass(), "Start unpackDocumentsFromBundle");
          StringBuilder builderErrorMessage = new StringBuilder();
                // On failure the text collected in the builder becomes the exception message,
                // which is caught below and returned as the task result.
                if(!DocumentUpdater.getInstance().unpackDocumentsFromBundle(builderErrorMessage, pInfo.versionCode)){
                    if (builderErrorMessage.toString().length() == 0) {
                        throw new Exception(builderErrorMessage.toString());
                    } else {
                        throw new Exception(builderErrorMessage.toString());
                    }

                }

            // The new code is saved only after a successful unpack, so a failed run retries on the
            // next launch; commit writes synchronously.
            SharedPreferences.Editor edit = prefs.edit();
            edit.putInt("versionCode", pInfo.versionCode);
            edit.commit();
              Utils.LOG.d(getClass(), "Stop unpackDocumentsFromBundle");
          }
      }
      ((GarantActivity) params[0]).updateLocalStoredInformation();
    } catch (Exception e) {
      Utils.LOG.e(getClass(), e, "copyDataBase ");
      // An exception with no message yields null, the same result as success.
      error = e.getMessage();
    } finally {
      Utils.LOG.d(getClass(),"deleteLock()");
      // Removes the marker on both success and failure, once the lock was taken.
      deleteLock();
    }
    return error;
  }

  /**
   * result is null on success, "fileislocked" when the marker existed, or the error message.
   */
  @Override protected void onPostExecute(String result) {
    if (callback != null) {
      callback.onFinishLoading(result);
    }
  }

  /**
   * Копирование базы данных в директорию программы из assets (части db1, db2, ...)
   *
   * @throws IOException
   */
  public void copyDataBase(Context context, int size) throws IOException {
    // size is the expected total byte count and is used only for the logged percentage.
    Utils.LOG.d(getClass(), "copyDataBase...... " + size);
    int index = 1;
    String path = "db" + index;
    OutputStream io = new FileOutputStream(DBManager.DB_PATH);
    byte[] buffer = new byte[1024];
    int length;
    long data_size = 0;
    // Reads db1, db2, ... in order and stops at the first index whose asset cannot be opened, so
    // with db1, db2 and db4 present, db4 is never read.
    while (true) {
      InputStream is = getFile(context, path);
      if (is == null)
        break;
      while ((length = is.read(buffer)) > 0) {
        io.write(buffer, 0, length);
        data_size += length;
      }
      is.close();
      // Integer percent of bytes copied so far, e.g. 500 of size 2000 gives 25.
      Utils.LOG.d(CopyDBTask.class, "readed: " + (data_size * 100) / size + "%");
      index++;
      path = "db" + index;
    }
    io.flush();
    io.close();
  }

  /**
   * Копирование файла из папки test-files в assets в директорию программы. Returns false when the
   * asset is missing or the copy fails.
   */
  public boolean copyFile(Context context, String filename) {
    try {
      OutputStream io = new FileOutputStream(DBManager.APP_PATH + filename);
      byte[] buffer = new byte[1024];
      int length;
      long data_size = 0;
      // A missing asset still leaves an empty output file created, and the method returns false.
      InputStream is = getFile(context, "test-files/" + filename);
      if (is != null)
        while ((length = is.read(buffer)) > 0) {
          io.write(buffer, 0, length);
          data_size += length;
        }
      if (is != null)
        is.close();
      io.flush();
      io.close();
      return is != null;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Stores the current time in milliseconds as text. An IOException is only printed, so
   * doInBackground continues even if no marker was written.
   */
  public void writeLock() {
    Utils.LOG.d(getClass(), "writeLock() " + DBManager.DB_PATH + "_lock");
    final FileOutputStream fo;
    try {
      fo = new FileOutputStream(DBManager.DB_PATH + "_lock");
      fo.write(String.valueOf(System.currentTimeMillis()).getBytes());
      fo.flush();
      fo.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Static, so code without a task instance can clear the marker, as InstallService does.
   */
  public static void deleteLock() {
    File f = new File(DBManager.DB_PATH + "_lock");
    if(f.exists())
      f.delete();
  }

  /**
   * True only when the marker file is absent; it does not create the marker.
   */
  public boolean canWriteDB() {
    boolean result = false;
    File f = new File(DBManager.DB_PATH + "_lock");
    if (f.exists()) {
      Utils.LOG.d(getClass(),"canWriteDB() false");
    } else {
      Utils.LOG.d(getClass(), "canWriteDB() true");
      result = true;
    }

    return result;
  }

  /**
   * Parses the text from the first read of the asset as an int, giving -1 when the asset is
   * missing or the text does not parse.
   */
  private int getFileSize(Context context, String path) throws Exception {
    int result = -1;
    InputStream in = getFile(context, path);
    if (in != null) {
      byte[] buffer = new byte[1024];
      int num = in.read(buffer);
      byte[] data = new byte[num];
      System.arraycopy(buffer, 0, data, 0, data.length);
      result = Utils.stringToInt(new String(data), -1);
      in.close();
    }
    return result;
  }

  /**
   * Returns null instead of throwing when the asset cannot be opened; callers treat null as "not
   * present".
   */
  private InputStream getFile(Context context, String path) {
    InputStream is = null;
    try {
      is = context.getAssets().open(path);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return is;
  }
}
