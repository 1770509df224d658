/*
 * Runs batches of file or folder renames in a started and bindable Android service. Each start
 * intent carries one task bundle, which is appended to a shared queue; mProgressCount counts
 * queued tasks and mProgressCurrent counts finished ones. A single AsyncTask worker drains the
 * queue in order. For each file it applies the chosen policy for existing files, renames the file,
 * tells the media scanner and records an HTML log line. A foreground notification tracks progress,
 * and when the worker ends, a summary notification opens the combined log. The service then stops,
 * or starts a new worker if tasks arrived late.
 */
package com.galviro.bulkrenamewizard.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.Toast;

import com.galviro.bulkrenamewizard.MainActivity;
import com.galviro.bulkrenamewizard.R;
import com.galviro.bulkrenamewizard.RenameLogActivity;
import com.galviro.bulkrenamewizard.util.C;
import com.galviro.bulkrenamewizard.util.FileModel;
import com.galviro.bulkrenamewizard.util.MediaScannerHelper;
import com.galviro.bulkrenamewizard.util.RenameCriteriaResolver;
import com.galviro.bulkrenamewizard.util.RenameTaskModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class RenameService extends Service {
    public static final String TAG = "tag_rename_service";

    /*Notification code*/
    public static final int CODE_PROCESSING = 100;
    /**
     * Id of the summary notification posted by sendFinalNotification; it stays after
     * stopForeground removes the processing one.
     */
    public static final int CODE_FINISHED = 101;

    /*Extra*/
    public static final String EXTRA_RENAME_TASK_MODEL_BUNDLE =
            "extra_rename_task_model_bundle";
    public static final String EXTRA_CODE = "extra_code";

    // Filled on the main thread and read by the worker thread.
    private List<RenameTaskModel> mRenameTaskModels;
    /**
     * Non-null exactly while a worker is active. It is cleared in sendFinalNotification so that
     * startAsyncWorker can build a new one, because an AsyncTask instance can execute only once.
     */
    private MyAsyncWorker mAsyncWorker;
    /**
     * Recreated in each worker's onPreExecute, so the final log covers only the tasks that worker
     * processed.
     */
    private List<LogBuilder> mLogBuilders;

    /**
     * One builder is shared by the first foreground post, the progress updates and the final
     * notification, so settings such as the small icon carry over.
     */
    private NotificationCompat.Builder mNBuilder;
    private NotificationManager mNManager;

    /**
     * Bound clients reach the running service through ServiceBinder.getInstance.
     */
    private IBinder mBinder = new ServiceBinder();

    // Progress count
    private volatile int mProgressCount = 0;
    /**
     * Index of the next task in mRenameTaskModels, written only by the worker. Tasks are never
     * removed from the list, so this count is also a valid list index.
     */
    private int mProgressCurrent = 0;

    // File count
    private int mTotalFileCount = 0;
    /**
     * Both file counters accumulate across all tasks and workers for the life of the service
     * instance. For example, tasks of 3 and 5 files with 7 renamed report "7 of 8".
     */
    private int mRenamedFileCount = 0;

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mNManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no task, so the service stops itself.
        if (intent == null) {
            stopSelf();
        } else {
            if (intent.hasExtra(EXTRA_RENAME_TASK_MODEL_BUNDLE)) {
                // The list is synchronized because the main thread appends to it while the worker
                // thread reads it by index.
                if (mRenameTaskModels == null) {
                    mRenameTaskModels = Collections.synchronizedList(new ArrayList<RenameTaskModel>());
                }

                RenameTaskModel taskModel = new RenameTaskModel(intent.getBundleExtra(EXTRA_RENAME_TASK_MODEL_BUNDLE));
                mRenameTaskModels.add(taskModel);
                // The count rises only after the add, so whenever the worker's loop sees the new
                // count, the task is already in the list.
                ++mProgressCount;
                startAsyncWorker();
            }
        }

        // Asks the system to restart the service and redeliver the intent if the process is killed
        // before the service stops.
        return START_REDELIVER_INTENT;
    }

    private void startAsyncWorker() {
        // Only one worker runs at a time; later start commands only enqueue a task and raise
        // mProgressCount. A finished worker is dropped, so a later task starts a new one.
        if (mAsyncWorker == null) {
            mAsyncWorker = new MyAsyncWorker();
            mAsyncWorker.execute();
        }
    }

    /**
     * Accumulates one task's options, start and end times and per-file results, then renders them
     * as an HTML fragment. It is an inner class so that it can call the service's getString.
     */
    public final class LogBuilder {
        private String mRenameTo;
        private String mIfFileExists;

        private String mStartTime;
        private String mEndTime;

        private int mFileCount = 0;
        private int mSuccessCount = 0;

        private List<String> mRenamedFiles;

        {
            mRenamedFiles = new ArrayList<>();
        }


        /**
         * Maps the option constants to localized labels and uses "-" for unknown values.
         * mFileCount is the number of requested paths, not the number of resolved files, and
         * toString later derives the fail count from it.
         */
        public void setRenameOptions(RenameTaskModel model) {
            switch (model.getRenameTo()) {
                case RenameTaskModel.RENAME_TO_ORIGINAL: {
                    mRenameTo = getString(R.string.Original_location);
                    break;
                }

                case RenameTaskModel.RENAME_TO_OTHER: {
                    mRenameTo = getString(R.string.Custom_location) + " ("
                            + model.getRenameToPath() + ")";
                    break;
                }

                default:
                    mRenameTo = "-";
            }


            switch (model.getIfFileExists()) {
                case RenameTaskModel.EXISTS_SKIP: {
                    mIfFileExists = getString(R.string.Skip);
                    break;
                }

                case RenameTaskModel.EXISTS_REPLACE: {
                    mIfFileExists = getString(R.string.Replace);
                    break;
                }

                case RenameTaskModel.EXISTS_APPEND_EXISTING_FILE: {
                    mIfFileExists = getString(R.string.Append_name_to_existing_file);
                    break;
                }

                default:
                    mIfFileExists = "-";
            }

            mFileCount = model.getFilePaths().size();
        }

        public void setStartTime() {
            // Start and end use the same 12-hour pattern with seconds and an AM/PM marker.
            mStartTime = C.getReadableDateTime(new Date(), "MMM dd, yyyy hh:mm:ss aa");
        }

        public void setEndTime() {
            mEndTime = C.getReadableDateTime(new Date(), "MMM dd, yyyy hh:mm:ss aa");
        }


        /**
         * The path and new name are HTML-encoded so that characters such as < or & in file names
         * cannot break the markup. A non-empty status is added in parentheses. Only isSucceed
         * raises mSuccessCount, so skipped files, which are logged as succeeded, count as
         * successes.
         */
        public void addRenamedFile(FileModel model, String status, boolean isSucceed) {
            StringBuilder renamedFile = new StringBuilder();
            renamedFile.append("<b>" + getString(R.string.log_original_path) + "</b>"
                    + TextUtils.htmlEncode(model.getPath()) + "<br>\n")
                    .append("<b>" + getString(R.string.log_new_name) + "</b>"
                            + TextUtils.htmlEncode(model.getName(true)) + "<br>\n")
                    .append("<b>" + getString(R.string.log_status) + "</b>")
                    .append(isSucceed ? "<font color=\"" + "#009933" + "\">" + getString(R.string.log_status_succeed)
                            : "<font color=\"" + "red" + "\">" + getString(R.string.log_status_failed))
                    .append(TextUtils.isEmpty(status) ? "" : " (" + status + ")")
                    .append("</font><br><br>\n");


            mRenamedFiles.add(renamedFile.toString());

            if (isSucceed) {
                ++mSuccessCount;
            }
        }


        /**
         * The fail count is derived rather than counted. For example, 10 requested paths with 7
         * successes (skips included) shows 3 failed, which also covers paths the resolver never
         * returned.
         */
        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();

            builder.append("<u><b><big>" + getString(R.string.log_rename_options)
                    + "</big></b></u><br>\n")
                    .append("<b>" + getString(R.string.log_rename_to) + "</b>" + mRenameTo + "<br>\n")
                    .append("<b>" + getString(R.string.log_if_file_exists) + "</b>" + mIfFileExists + "<br>\n")
                    .append("<b>" + getString(R.string.log_start_at) + "</b>" + mStartTime + "<br>\n")
                    .append("<b>" + getString(R.string.log_end_at) + "</b>" + mEndTime + "<br>\n")
                    .append("<b>" + getString(R.string.log_files_count) + "</b>" + mFileCount + "<br>\n")
                    .append("<b>" + getString(R.string.log_success_count) + "</b>" + mSuccessCount + "<br>\n")
                    .append("<b>" + getString(R.string.log_fail_count)
                            + "</b>" + (mFileCount - mSuccessCount) + "<br>\n")
                    .append("<br><u><b><big>" + getString(R.string.log_renamed_files)
                            + "</big></b></u><br>\n");

            for (String file : mRenamedFiles) {
                builder.append(file);
            }

            builder.append("<br>");
            return builder.toString();
        }

    }


    public class ServiceBinder extends Binder {
        public RenameService getInstance() {
            return RenameService.this;
        }
    }

    /**
     * onPreExecute, the progress updates and the completion callbacks run on the main thread; only
     * doInBackground runs on the worker thread.
     */
    private class MyAsyncWorker extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Clears the previous run's summary, so only the current run's notification remains.
            mNManager.cancel(CODE_FINISHED);
            mNManager.cancel(CODE_PROCESSING);

            mNBuilder = new NotificationCompat.Builder(getApplicationContext())
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.Renaming))
                    .setProgress(mProgressCount, mProgressCurrent, false)
                    .setOnlyAlertOnce(true)
                    .setAutoCancel(false);

            mLogBuilders = new ArrayList<>();

            // Pending intent
            Intent intent = new Intent(RenameService.this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Tapping the ongoing notification reopens MainActivity, clearing the activities above
            // it.
            PendingIntent pIntent = PendingIntent.getActivity(RenameService.this, 0, intent, 0);
            mNBuilder.setContentIntent(pIntent);

            // Foreground status ties the service to the visible notification while files are
            // renamed.
            startForeground(CODE_PROCESSING, mNBuilder.build());
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            MediaScannerHelper mediaScannerHelper = new MediaScannerHelper(getApplicationContext());

            // mProgressCount is volatile and re-read on every pass, so tasks queued during the run
            // are handled by this same worker.
            while (mProgressCurrent < mProgressCount) {
                RenameTaskModel taskModel = mRenameTaskModels.get(mProgressCurrent);
                LogBuilder logBuilder = new LogBuilder();

                final boolean isRenameToCustom = taskModel.getRenameTo()
                        == RenameTaskModel.RENAME_TO_OTHER;

                // This stays null for original-location tasks; it is then set for each file to
                // that file's parent folder.
                File outFolder = null;

                // Set rename option
                logBuilder.setRenameOptions(taskModel);

                // Set start time
                logBuilder.setStartTime();

                // The custom folder is created once per task. The mkdirs result is not checked; if
                // creation fails, each later renameTo fails and is logged as "cannot rename".
                if (isRenameToCustom) {
                    outFolder = new File(taskModel.getRenameToPath());
                    if (!outFolder.exists()) {
                        outFolder.mkdirs();
                    }
                }

                final File[] files = getFilesToRename(taskModel.getFilePaths());

                final RenameCriteriaResolver criteriaResolver =
                        new RenameCriteriaResolver(taskModel.getRenameCriteriaModels(), files);

                // Each returned FileModel pairs the source path (getPath) with the computed new
                // name (getName(true)).
                final List<FileModel> renamedFiles = criteriaResolver.getRenamedStrings();

                // List to store paths
                List<String> outOldPaths = new ArrayList<>();
                List<String> outNewPaths = new ArrayList<>();
                int pathSize = 0;

                final int ifFileExistsOpt = taskModel.getIfFileExists();

                // The total grows by the whole task before any rename, so the bar's maximum is
                // known up front.
                mTotalFileCount += renamedFiles.size();

                for (FileModel fileModel : renamedFiles) {
                    // Progress is published before each file, so the bar shows files renamed so
                    // far, not counting the current one.
                    publishProgress();

                    String oldFilePath = fileModel.getPath();
                    String newFileName = fileModel.getName(true);

                    final File oldFile = new File(oldFilePath);

                    // A source that vanished since queueing is logged as missing and not renamed.
                    if (oldFile.exists()) {

                        // Get output directory
                        if (!isRenameToCustom) {
                            outFolder = oldFile.getParentFile();
                        }

                        final File newFile = new File(outFolder, newFileName);

                        // If new file name already exists
                        if (newFile.exists()
                                && !newFile.getAbsolutePath().equals(oldFile.getAbsolutePath())) {

                            // Append name to existing file if option is selected
                            if (ifFileExistsOpt == RenameTaskModel.EXISTS_APPEND_EXISTING_FILE) {
                                // Moves the occupying file aside. Each pass inserts one more
                                // ".old" before the extension until the name is free, so a second
                                // clash yields name.old.old plus the extension.
                                final File existingfile = new File(newFile.getAbsolutePath());
                                File appendedFile;
                                String appendedName = fileModel.getName();

                                do {
                                    appendedName += ".old";
                                    appendedFile = new File(outFolder, appendedName
                                            + fileModel.getExtension());
                                } while (appendedFile.exists());


                                final boolean appendResult = existingfile.renameTo(appendedFile);

                                if (appendResult) {
                                    // The media scanner learns of the moved existing file before
                                    // the new file takes its place.
                                    mediaScannerHelper.updateFile(existingfile.getAbsolutePath(),
                                            appendedFile.getAbsolutePath());
                                } else {
                                    logBuilder.addRenamedFile(fileModel, getString(R.string
                                            .log_status_cannot_append_x_at_existing_file, ".old"), false);
                                    continue;
                                }
                            } else if (ifFileExistsOpt != RenameTaskModel.EXISTS_REPLACE) {
                                logBuilder.addRenamedFile(fileModel,
                                        getString(R.string.log_status_skipped), true);
                                continue;
                            } else {
                                // Replace deletes the existing target first; if the delete fails,
                                // the source is left untouched.
                                if (!new File(newFile.getAbsolutePath()).delete()) {
                                    logBuilder.addRenamedFile(fileModel,
                                            getString(R.string.log_status_cannot_replace_existing_file),
                                            false);
                                    continue;
                                }
                            }
                        }


                        // Only successful renames are collected for the batch media update after
                        // the loop.
                        boolean isRenamed = oldFile.renameTo(newFile);

                        if (isRenamed) {
                            outOldPaths.add(oldFilePath);
                            outNewPaths.add(newFile.getAbsolutePath());
                            ++pathSize;
                            ++mRenamedFileCount;

                            logBuilder.addRenamedFile(fileModel, null, true);
                        } else {
                            logBuilder.addRenamedFile(fileModel,
                                    getString(R.string.log_status_cannot_rename_file), false);
                        }
                    } else {
                        logBuilder.addRenamedFile(fileModel,
                                getString(R.string.log_status_source_file_missing), false);
                    }
                }

                // Media scan helper
                if (taskModel.getTaskType() == RenameTaskModel.TASK_TYPE_RENAME_FOLDERS) {
                    // pathSize always equals the list sizes, so the arrays are filled exactly.
                    mediaScannerHelper.updateFolder(outOldPaths.toArray(new String[pathSize]),
                            outNewPaths.toArray(new String[pathSize]));
                } else {
                    mediaScannerHelper.updateFile(outOldPaths.toArray(new String[pathSize]),
                            outNewPaths.toArray(new String[pathSize]));
                }

                // The count rises only after the whole task, so the loop condition then checks for
                // a next queued task.
                ++mProgressCurrent;

                // Set end time
                logBuilder.setEndTime();

                // Add to list
                mLogBuilders.add(logBuilder);
            }

            // The result is always true; both completion paths run the same finishing code.
            return true;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);

            // Update notification
            startForeground(CODE_PROCESSING,
                    mNBuilder.setProgress(mTotalFileCount, mRenamedFileCount, false)
                            .build());
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            sendFinalNotification();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            sendFinalNotification();
        }


        /**
         * Converts the task's paths to File objects in the same order for the resolver.
         */
        private File[] getFilesToRename(ArrayList<String> paths) {
            final ArrayList<File> files = new ArrayList<>();
            for (String path : paths) {
                files.add(new File(path));
            }

            return files.toArray(new File[files.size()]);
        }

        /**
         * Runs on the main thread after the loop ends. The summary text uses the service-wide
         * counters, while the log joins this worker's tasks in the order processed.
         */
        private void sendFinalNotification() {
            Toast.makeText(RenameService.this, R.string.Rename_completed, Toast.LENGTH_SHORT).show();

            // Update notification
            mNBuilder.setProgress(0, 0, false)
                    .setOngoing(false)
                    .setAutoCancel(true)
                    .setContentText(getString(R.string.Rename_completed_x_of_x_renamed,
                            mRenamedFileCount, mTotalFileCount));

            // create rename log
            final StringBuilder renameLog = new StringBuilder();
            for (LogBuilder builder : mLogBuilders) {
                renameLog.append(builder.toString());
            }

            // Pending intent
            Intent pIntentLogActivity = new Intent(RenameService.this, RenameLogActivity.class);
            // The whole HTML log travels as the intent's text extra to RenameLogActivity.
            pIntentLogActivity.putExtra(Intent.EXTRA_TEXT, renameLog.toString());
            // FLAG_UPDATE_CURRENT replaces the extras of a matching existing PendingIntent, so
            // tapping always shows the newest log.
            PendingIntent pIntent = PendingIntent.getActivity(RenameService.this, 0,
                    pIntentLogActivity, PendingIntent.FLAG_UPDATE_CURRENT);
            mNBuilder.setContentIntent(pIntent);

            // The summary is posted under its own id, so stopForeground(true), which removes the
            // processing notification, leaves it in place.
            mNManager.notify(CODE_FINISHED, mNBuilder.build());

            // Stop service, unless a task was queued after the worker's loop ended
            stopForeground(true);
            mAsyncWorker = null;
            // A task can be queued after the loop's last check but before this point; such a task
            // starts a fresh worker instead of being lost when the service stops.
            if (mProgressCurrent < mProgressCount) {
                startAsyncWorker();
            } else {
                stopSelf();
            }
        }
    }
}
