/*
 * Lists the non-empty .txt files found under external storage and returns the chosen file's text
 * to the caller as an activity result. onCreate calls startBackgroundSearchThread, which shows a
 * cancellable progress dialog and runs fileScan on a worker thread that fills mImportTextList.
 * When the scan ends, a message to SearchHandler on the main thread makes initData bind the list
 * to the ListView, and the dialog is removed. Pressing back in the dialog sets mIsCancel, which
 * makes the filter reject every entry, and closes the activity. Clicking a row reads that file as
 * UTF-8 up to about 4000 characters, puts the text under MainActivity.SELECTED_TEXT and finishes
 * with RESULT_OK.
 */
package com.rallelix.selvytts.mini.ttsengine.demo.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.analytics.Tracker;
import com.rallelix.selvytts.mini.ttsengine.Constant;
import com.rallelix.selvytts.mini.ttsengine.R;
import com.rallelix.selvytts.mini.ttsengine.demo.SelvyTTSApp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class LoadTextPopupActivity extends Activity {
  private static final String TAG = "LoadTextItemPopup";

  /**
   * Id passed to showDialog and removeDialog; onCreateDialog builds the progress dialog for it.
   */
  private static final int DIALOG_SEARCHING = 0;

  private ArrayList<File> mImportTextList;
  private LoadTextItemArrayAdapter mImportTextListAdapter;
  private Context mContext;
  private ListView mTextListView;
  /**
   * Kept as a field so the finally block of the row click can close it after a read that failed
   * partway.
   */
  private InputStream mInputStream = null;
  /**
   * True while the worker scan runs; handleMessage binds the list only once it is false again.
   */
  private boolean mIsBackgroundSearch = false;
  /**
   * Set by the dialog's back key on the main thread and read by fileScan's filter and loop on the
   * worker thread.
   */
  private boolean mIsCancel = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.popup_load_text);
    // Dim the area outside the popup.
    getWindow().setBackgroundDrawable(new ColorDrawable(0x7f000000));

    mContext = getApplicationContext();

    mImportTextList = new ArrayList<File>();

    initAnalytics();

    initView();

    // Files Loading.
    startBackgroundSearchThread();
  }

  @Override
  protected void onStart() {
    super.onStart();
    GoogleAnalytics.getInstance(mContext).reportActivityStart(this);
  }

  @Override
  protected void onStop() {
    super.onStop();
    GoogleAnalytics.getInstance(mContext).reportActivityStop(this);
  }

  @Override
  protected void onDestroy() {

    super.onDestroy();

    if (Constant.DEBUG)
      Log.d(TAG, "onDestroy");
  }

  private void initAnalytics() {
    boolean mIsAgree = PreferenceManager
        .getDefaultSharedPreferences(getApplicationContext())
        .getBoolean("mIsAgree", false);
    if (mIsAgree) {
      Tracker t = ((SelvyTTSApp) getApplication()).getTracker(SelvyTTSApp.TrackerName.APP_TRACKER);
      t.setScreenName("LoadTextPopupActivity");
      t.send(new HitBuilders.ScreenViewBuilder().build());
    }
  }

  private void initView() {
    mTextListView = (ListView) findViewById(R.id.loadFile_list);
  }

  /**
   * Binds the found files to the list view and installs the row click handler; a null list leaves
   * the view untouched, while an empty list still binds an empty adapter.
   */
  private void initData() {

    if (mImportTextList == null) {
      if (Constant.DEBUG)
        Log.d(TAG, "initData...1");
      return;
    } else if (mImportTextList.size() < 1) {
      if (Constant.DEBUG)
        Log.d(TAG, "initData...2");
    } else {
      if (Constant.DEBUG)
        Log.d(TAG, "initData...3");
    }

    // Created only once; setData then makes the adapter share mImportTextList instead of the copy
    // made by its constructor.
    if (mImportTextListAdapter == null) {
      mImportTextListAdapter = new LoadTextItemArrayAdapter(getApplicationContext(), 0, mImportTextList);
      mImportTextListAdapter.setData(mImportTextList);
    }

    mTextListView.setAdapter(mImportTextListAdapter);
    mTextListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> mTextList, View view, int position, long id) {

        StringBuilder buf = new StringBuilder();

        try {
          mInputStream = new FileInputStream(mImportTextList.get(position));
          InputStreamReader inputStreamReader = new InputStreamReader(mInputStream, "utf-8");
          BufferedReader reader = new BufferedReader(inputStreamReader);

          String line;
          while ((line = reader.readLine()) != null) {
            // The check runs before appending, so the line that would pass the limit is dropped
            // whole. For example, with 3990 characters buffered, a 20-character line gives 4010 >
            // 4000, the toast shows and 3990 characters are kept. The newline added after each
            // kept line is not part of the check, so a 10-character line at 3990 is kept and the
            // buffer ends at 4001.
            if ((buf.length() + line.length()) > 4000) {
              // Text longer than 4000 characters is cut off.
              String cautionMsg = LoadTextPopupActivity.this.getString(R.string.dialog_msg_caution_text_limit);
              showToast(cautionMsg);
              break;
            }
            buf.append(line);
            buf.append("\n");
          }
          reader.close();
          inputStreamReader.close();
          mInputStream.close();
        } catch (FileNotFoundException e) {
          boolean mIsAgree = PreferenceManager
              .getDefaultSharedPreferences(getApplicationContext())
              .getBoolean("mIsAgree", false);
          if (mIsAgree) {
            Tracker t = ((SelvyTTSApp) getApplication()).getTracker(SelvyTTSApp.TrackerName.APP_TRACKER);
            t.send(new HitBuilders.ExceptionBuilder()
                .setDescription(
                    new StandardExceptionParser(LoadTextPopupActivity.this.mContext, null)
                        .getDescription(Thread.currentThread().getName(), e))
                .setFatal(false)
                .build()
            );
          }

          e.printStackTrace();
        } catch (IOException e) {

          boolean mIsAgree = PreferenceManager
              .getDefaultSharedPreferences(getApplicationContext())
              .getBoolean("mIsAgree", false);
          if (mIsAgree) {
            Tracker t = ((SelvyTTSApp) getApplication()).getTracker(SelvyTTSApp.TrackerName.APP_TRACKER);
            t.send(new HitBuilders.ExceptionBuilder()
                .setDescription(
                    new StandardExceptionParser(LoadTextPopupActivity.this.mContext, null)
                        .getDescription(Thread.currentThread().getName(), e))
                .setFatal(false)
                .build()
            );
          }

          e.printStackTrace();
        } finally {
          if (Constant.DEBUG) {
            Log.e(TAG, "read failed");
          }
          // Closes the file also when a read failed before the close calls above.
          try {
            if (mInputStream != null)
              mInputStream.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }

        // The result is returned even after a failed read, carrying whatever text was read,
        // possibly none.
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.putExtra(MainActivity.SELECTED_TEXT, buf.toString());

        try {
          LoadTextPopupActivity.this.setResult(RESULT_OK, i);
          finish();
        } catch (ActivityNotFoundException e) {
          boolean mIsAgree = PreferenceManager
              .getDefaultSharedPreferences(getApplicationContext())
              .getBoolean("mIsAgree", false);
          if (mIsAgree) {
            Tracker t = ((SelvyTTSApp) getApplication()).getTracker(SelvyTTSApp.TrackerName.APP_TRACKER);
            t.send(new HitBuilders.ExceptionBuilder()
                .setDescription(
                    new StandardExceptionParser(LoadTextPopupActivity.this.mContext, null)
                        .getDescription(Thread.currentThread().getName(), e))
                .setFatal(false)
                .build()
            );
          }

          e.printStackTrace();
        }
      }
    });
  }

  /**
   * Recursive walk in which each listing passes through the filter below, subdirectories are
   * descended into, and each accepted non-empty file is appended to mImportTextList.
   */
  private void fileScan(File f) {


    if (f.isDirectory()) {

      FileFilter filter = new FileFilter() {

        @Override
        public boolean accept(File pathname) {

          boolean result = false;
          String rootPath = Constant.SDCARD_PATH;
          String ttsTextPath = Constant.FILE_SAVE_PATH;
          String filename = pathname.getName();
          // Once cancelled, every entry is rejected, so further listings come back empty and the
          // walk winds down.
          if (!mIsCancel) {
            File parentFile = pathname.getParentFile();
            if (parentFile != null) {
              String parentFilePath = parentFile.getPath();
              // Entries are kept only when their parent directory's path equals
              // Constant.SDCARD_PATH or Constant.FILE_SAVE_PATH, so descending into any other
              // directory yields nothing; the empty branch just falls through to the type checks.
              if (rootPath.equals(parentFilePath) || ttsTextPath.equals(parentFilePath)) {
              } else {
                return false;
              }

              if (pathname.isDirectory()) {
                result = true;
              } else {
                // Directories that reach this point always pass, and files pass only with a
                // lowercase ".txt" ending because endsWith is case-sensitive.
                if (filename.endsWith(".txt")) {
                  result = true;
                }
              }
            }
          }

          return result;
        }

      };


      // listFiles gives null when the directory cannot be listed, and that case adds nothing.
      File fileList[] = f.listFiles(filter);

      if (fileList != null) {
        for (File file : fileList) {
          if (file.isDirectory()) {
            fileScan(file);
          } else {
            // On cancel, the first file met posts initData to the main thread through a
            // short-lived thread and returns from this level only; an enclosing call that next
            // meets a file posts again.
            if (mIsCancel) {
              // Show the files found so far.
              Thread th = new Thread(new Runnable() {
                public void run() {
                  LoadTextPopupActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                      LoadTextPopupActivity.this.initData();
                    }
                  });
                }
              });

              th.start();

              return;
            }

            try {
              if (Constant.DEBUG)
                Log.d(TAG, "fileList, " + file.toString());

              // Zero-length files are left out of the list.
              if (file.length() > 0) {
                mImportTextList.add(file);
              }
            } catch (NullPointerException e) {

              boolean mIsAgree = PreferenceManager
                  .getDefaultSharedPreferences(getApplicationContext())
                  .getBoolean("mIsAgree", false);
              if (mIsAgree) {
                Tracker t = ((SelvyTTSApp) getApplication()).getTracker(SelvyTTSApp.TrackerName.APP_TRACKER);
                t.send(new HitBuilders.ExceptionBuilder()
                    .setDescription(
                        new StandardExceptionParser(LoadTextPopupActivity.this.mContext, null)
                            .getDescription(Thread.currentThread().getName(), e))
                    .setFatal(false)
                    .build()
                );
              }

              e.printStackTrace();
            }
          }
        }
      }
    }
  }

  /**
   * Shows a short toast built from the custom toast_layout, with the message placed in its message
   * view.
   */
  private void showToast(String message) {
    Toast toast =
        new Toast(this);
    View toastView =
        getLayoutInflater().inflate(R.layout.toast_layout,
            null);
    TextView toastText = (TextView) toastView.findViewById(R.id.message);
    toastText.setText(message);
    toast.setView(toastView);
    toast.setDuration(Toast.LENGTH_SHORT);
    toast.show();
  }

  @Override
  protected Dialog onCreateDialog(int id, Bundle args) {
    Dialog retDialog = null;

    switch (id) {
      case DIALOG_SEARCHING:
        // Indeterminate and cancelable, but touching outside the dialog does not cancel it.
        retDialog = ProgressDialog.show(LoadTextPopupActivity.this, null, getString(R.string.popup_msg_loading), true, true, null);
        retDialog.setCanceledOnTouchOutside(false);
        retDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

          @Override
          public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // Returns true for every key-down, so those events are consumed here, and back
            // additionally sets mIsCancel before finishing; other actions return false and are
            // left to the dialog.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
              if (Constant.DEBUG) {
                Log.d(TAG, "ProgressDialog ACTION_DOWN...");
              }

              if (keyCode == KeyEvent.KEYCODE_BACK) {
                mIsCancel = true;
                finish();
              }

            } else {
              return false;
            }

            return true;
          }
        });

        break;
      default:
        break;
    }
    // Null for any id other than DIALOG_SEARCHING.
    return retDialog;
  }

  /**
   * Runs from onCreate on the main thread, which matters because the handler binds to the current
   * thread's looper and showDialog touches the UI; the return value is always 0.
   */
  public int startBackgroundSearchThread() {

    final SearchHandler handler = new SearchHandler(this);
    synchronized (this) {
      mIsBackgroundSearch = true;
    }
    showDialog(DIALOG_SEARCHING);

    Thread thread = new Thread(new Runnable() {
      public void run() {

        fileScan(Environment.getExternalStorageDirectory());

        // Cleared before the message is sent, so that handleMessage on the main thread sees the
        // scan as finished.
        mIsBackgroundSearch = false;
        // Create and send a message to a handler.
        handler.sendEmptyMessage(0);
      }
    });

    thread.start();

    return 0;
  }

  /**
   * Holds the activity weakly so a pending message does not keep it alive; if the activity has
   * been collected, the message is dropped.
   */
  private static class SearchHandler extends Handler {
    private final WeakReference<LoadTextPopupActivity> mActivity;

    SearchHandler(LoadTextPopupActivity activity) {
      mActivity = new WeakReference<>(activity);
    }

    @Override
    public void handleMessage(Message msg) {
      LoadTextPopupActivity activity = mActivity.get();
      if (activity != null) {
        activity.handleMessage(msg);
      }
    }
  }

  /**
   * Handles the scan-finished message on the main thread; the flag check skips the update while a
   * scan is still marked as running.
   */
  private void handleMessage(Message msg) {
    Log.i(TAG, String.format("msg: %d", msg.what));

    if (!mIsBackgroundSearch) {
      // Update data and configure the user interface.
      initData();
      removeDialog(DIALOG_SEARCHING);
    }
  }
}
