/*
 * A dialog preference that, on a positive answer, starts a background backup or restore, chosen by
 * its key "backup" or "restore". Each job is a DatabaseTask subclass. Before the work it disables
 * the preference and shows a spinner dialog the user can't cancel. The Alarms call then runs off
 * the UI thread, and afterwards the preference is re-enabled and a success or error message is
 * shown based on the integer result. Destroying the activity cancels a running task and dismisses
 * its dialog.
 */
package com.syvanex.alarms;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.preference.DialogPreference;
import android.util.AttributeSet;

public class AlarmsYesNoPreferences extends DialogPreference {
    private BackupTask mBackupTask;
    private RestoreTask mRestoreTask;

    public AlarmsYesNoPreferences(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDialogClosed(final boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            if ("backup".equals(getKey())) {
                // A new task replaces the old one only when there is none or it has finished, so
                // confirming again while a backup is under way is ignored.
                if (mBackupTask == null || mBackupTask.getStatus() == AsyncTask.Status.FINISHED) {
                    // The three ids are the progress message, the success message and the error
                    // message, in the order the DatabaseTask constructor takes them. The cast is
                    // needed because execute returns the task as a plain AsyncTask.
                    mBackupTask = (BackupTask) new BackupTask(this, R.string.settings_backup, R.string.success_backup, R.string.error_backup).execute(new Void[0]);
                }
            } else if ("restore".equals(getKey())) {
                if (mRestoreTask == null || mRestoreTask.getStatus() == AsyncTask.Status.FINISHED) {
                    mRestoreTask = (RestoreTask) new RestoreTask(this, R.string.settings_restoring, R.string.success_restore, R.string.error_restore).execute(new Void[0]);
                }
            }
        }
    }

    @Override
    public void onActivityDestroy() {
        // Runs when the hosting activity is destroyed, so a running job's dialog, built on that
        // activity's context, is dismissed with it.
        super.onActivityDestroy();
        onCancelBackup();
        onCancelRestore();
    }

    private void onCancelBackup() {
        // Only a running task is cancelled and dropped. A pending or finished task keeps its
        // reference. Its progress dialog goes with the activity, not when the work ends.
        if (mBackupTask != null && mBackupTask.getStatus() == AsyncTask.Status.RUNNING) {
            mBackupTask.cancel(true);
            // Called directly so the dialog is dismissed at once. A later call finds mProgress
            // null and does nothing.
            mBackupTask.onCancelled();
            mBackupTask = null;
        }
    }

    /**
     * Same rule as onCancelBackup, applied to the restore task.
     */
    private void onCancelRestore() {
        if (mRestoreTask != null && mRestoreTask.getStatus() == AsyncTask.Status.RUNNING) {
            mRestoreTask.cancel(true);
            mRestoreTask.onCancelled();
            mRestoreTask = null;
        }
    }

    /**
     * Holds the preference and three string ids, and owns the progress dialog from onPreExecute
     * until onPostExecute or onCancelled. Subclasses only supply doInBackground.
     */
    private static class DatabaseTask extends AsyncTask<Void, Void, Integer> {
        private DialogPreference mPreference;
        private int mTitleId;
        private int mSuccessId;
        private int mErrorId;
        private ProgressDialog mProgress;

        public DatabaseTask(final DialogPreference preference, final int titleId, final int successId, final int errorId) {
            mPreference = preference;
            mTitleId = titleId;
            mSuccessId = successId;
            mErrorId = errorId;
        }

        @Override
        public void onPreExecute() {
            final DialogPreference preference = mPreference;
            final Context context = preference.getContext();
            // The preference stays disabled until onPostExecute, so it can't be opened again
            // during the job.
            preference.setEnabled(false);
            final String message = context.getResources().getString(mTitleId);
            mProgress = new ProgressDialog(context);
            mProgress.setMessage(message);
            mProgress.setIndeterminate(true);
            // Not cancelable by the user; only onPostExecute or onCancelled dismiss it.
            mProgress.setCancelable(false);
            mProgress.show();
        }

        @Override
        public void onCancelled() {
            if (mProgress != null) {
                mProgress.dismiss();
                mProgress = null;
            }
        }

        @Override
        protected Integer doInBackground(final Void... params) {
            return null;
        }

        @Override
        public void onPostExecute(final Integer result) {
            // Dismissing and clearing the field first means a later onCancelled has nothing left
            // to dismiss.
            if (mProgress != null) {
                mProgress.dismiss();
                mProgress = null;
            }

            final DialogPreference preference = mPreference;
            if (preference != null) {
                preference.setEnabled(true);
                // A result of 0 counts as failure and any other value as success.
                if (result == 0) {
                    BaseUtils.showMessage(preference.getContext(), mErrorId, true);
                } else {
                    BaseUtils.showMessage(preference.getContext(), mSuccessId, true);
                }
            }
        }

        /**
         * Used by subclasses from doInBackground to reach the preference's context.
         */
        public Context getContext() {
            return mPreference.getContext();
        }
    }

    private static class BackupTask extends DatabaseTask {
        public BackupTask(final DialogPreference preference, final int titleId, final int successId, final int errorId) {
            super(preference, titleId, successId, errorId);
        }

        @Override
        protected Integer doInBackground(final Void... params) {
            return Alarms.backup(getContext());
        }

    }

    private static class RestoreTask extends DatabaseTask {
        public RestoreTask(final DialogPreference preference, final int titleId, final int successId, final int errorId) {
            super(preference, titleId, successId, errorId);
        }

        @Override
        protected Integer doInBackground(final Void... params) {
            return Alarms.Events.restore(getContext().getContentResolver());
        }

    }
}
