/*
 * Shows a dialog where the user picks a reason for reporting a Parse object, then sends the report
 * through CloudManager.invokeReport. The three radio-button listeners record the chosen type in
 * mCurrentReportType, which the OK handler and the snackbar dismissal both read. On OK the report
 * is sent at once, or, after useUndoSnackbar, only once the confirmation snackbar is dismissed
 * without Undo being tapped. With useCustomReport(true), OK only fires the dialog callback and
 * sends nothing. The activity and view are held weakly, and the setters return this so they can be
 * chained before startReportOptionDialog is called.
 */
package com.quaratec.utility;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.RadioButton;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.internal.MDButton;
import com.quaratec.R;
import com.quaratec.cloud.CloudManager;
import com.parse.FunctionCallback;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.lang.ref.WeakReference;

public class ReportDialogBuilder {

    public static final boolean DEBUG_METHOD_CALLS = false;
    public static final boolean DEBUG_THIS = false;
    public static final String CLASS_NAME = ReportDialogBuilder.class.getSimpleName();
    /**
     * Sentinel for "no reason chosen yet". It is an instance field rather than a compile-time
     * constant, so it is compared with != and cannot be a switch case label.
     */
    public final int NO_REPORT_TYPE = -1;
    /**
     * Shared between the snackbar callbacks: reset to false in onShown, set to true by the Undo
     * action, and read in onDismissed to decide whether to send.
     */
    private boolean mUndoReport;

    /**
     * Written only by the radio-button click listeners. A later click overwrites an earlier one,
     * so the last reason tapped is the one sent.
     */
    private int mCurrentReportType = NO_REPORT_TYPE;
    private ParseObject mReportObject;
    private FunctionCallback<Object> mReportDialogCallback;
    private FunctionCallback<Object> mReportFinishedCallback;
    /**
     * Weak references keep the builder from holding the activity or view alive, so every get() may
     * return null once they are collected.
     */
    private WeakReference<Activity> mActivity;
    private WeakReference<View> mView;

    private boolean mUseUndoSnackbar = false;
    private boolean mUseCustomReport = false;

    /**
     * Only the activity and the target object are needed. The view stays unset until
     * useUndoSnackbar, so by default the report is sent directly on OK.
     */
    public ReportDialogBuilder(@NonNull Activity activity, @NonNull ParseObject reportObject) {
        mActivity = new WeakReference<>(activity);
        mReportObject = reportObject;
    }
    ///////////////////
    // Getter/Setter
    ///////////////////
    public Activity getReportActivity() {
        // Returns null both when no reference exists and when the activity has been collected.
        if (mActivity != null && mActivity.get() != null) {
            return mActivity.get();
        }
        return null;
    }

    public View getReportView() {
        if (mView != null && mView.get() != null) {
            return mView.get();
        }
        return null;
    }

    public ParseObject getReportObject() {
        if (mReportObject != null) return mReportObject;
        return null;
    }

    /**
     * Returns -1 (NO_REPORT_TYPE) until one of the dialog's options has been clicked.
     */
    public int getReportType() {
        return mCurrentReportType;
    }

    ///////////////////
    // Others
    ///////////////////

    public ReportDialogBuilder setReportDialogCallback(@NonNull FunctionCallback<Object> mReportDialogCallback) {
        // Fired on OK before any sending, with the anonymous button callback as its first argument
        // and null as its second. This happens in custom-report mode too.
        this.mReportDialogCallback = mReportDialogCallback;
        return this;
    }

    /**
     * Passed unchanged to CloudManager.invokeReport. A null value is accepted here.
     */
    public ReportDialogBuilder setReportFinishedCallback(@Nullable FunctionCallback<Object> mReportFinishedCallback) {
        this.mReportFinishedCallback = mReportFinishedCallback;
        return this;
    }

    /**
     * The view is needed because Snackbar.make anchors to it. Without this call, OK sends the
     * report immediately.
     */
    public ReportDialogBuilder useUndoSnackbar(@NonNull View view) {
        mView = new WeakReference<>(view);
        mUseUndoSnackbar = true;
        return this;
    }

    /**
     * Takes a boxed Boolean that is unboxed on assignment, so passing null throws a
     * NullPointerException.
     */
    public ReportDialogBuilder useCustomReport(@NonNull Boolean customReport) {
        this.mUseCustomReport = customReport;
        return this;
    }

    public void startReportOptionDialog() {
        // If the activity has already been collected, no dialog is shown and only a debug line is
        // logged.
        Dlog.d(CLASS_NAME + ".startReportOptionDialog()", "startReportOptionDialog", DEBUG_METHOD_CALLS);

        if (mActivity.get() != null) {
            // The layout's radio buttons are wired up after show(). The OK handler below only runs
            // once one of them has re-enabled the button.
            MaterialDialog.Builder reportOptionDialogBuilder = new MaterialDialog.Builder(mActivity.get())
                    .title(R.string.report_options_dialog_header)
                    .positiveText(R.string.ok)
                    .negativeText(R.string.cancel)
                    .customView(R.layout.report_options_dialog, false)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            View dialogView = dialog.getCustomView();
                            // If the dialog has no custom view, OK does nothing: no callback and
                            // no report.
                            if (dialogView != null) {
                                if (mReportDialogCallback != null) {
                                    mReportDialogCallback.done(this, null);
                                }

                                // In custom-report mode, sending is left to whoever handles
                                // mReportDialogCallback.
                                if (!mUseCustomReport) {
                                    if (mUseUndoSnackbar) {
                                        reportUndoSnackbar();
                                    } else {
                                        Dlog.d(CLASS_NAME + ".startReportOptionDialog()", "ReportDialogBuilder sent", DEBUG_THIS);
                                        CloudManager.invokeReport(mReportObject, mCurrentReportType, mReportFinishedCallback);
                                    }
                                }
                            }
                        }
                    });

            // The dialog is built rather than shown directly so the cancel listener can be
            // attached first.
            MaterialDialog reportOptionDialog = reportOptionDialogBuilder.build();

            // send ga when the dialog is cancelled: by Cancel, back or a touch outside (OK only
            // dismisses it)
            reportOptionDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Tracks the cancellation as an analytics event; a confirmed report is tracked
                    // only in the snackbar path.
                    Utils.trackThisEventWithGA(mActivity.get(), mActivity.get().getClass().getName(),
                            mActivity.get().getString(R.string.ga_action_report),
                            mActivity.get().getString(R.string.ga_label_report_canceled));
                }
            });
            // show dialog
            reportOptionDialog.show();
            // disable the ok action button until an option is selected
            final MDButton positiveActionButton = reportOptionDialog.getActionButton(DialogAction.POSITIVE);
            // OK stays disabled until a reason is clicked, so OK can never send NO_REPORT_TYPE.
            positiveActionButton.setEnabled(false);

            // init option listeners
            if (reportOptionDialog.getCustomView() != null) {
                View customView = reportOptionDialog.getCustomView();
                RadioButton graphicOrVulgarRadioButton = (RadioButton) customView.findViewById(R.id.report_options_dialog_rb_option_graphic_or_vulgar);
                RadioButton spamRadioButton = (RadioButton) customView.findViewById(R.id.report_options_dialog_rb_option_spam);
                RadioButton uninterestedRadioButton = (RadioButton) customView.findViewById(R.id.report_options_dialog_rb_option_non_interesting);

                // set options for reporting a user
                if (mReportObject instanceof ParseUser) {
                    Dlog.d(CLASS_NAME + ".startReportOptionDialog()", "reporting user", DEBUG_THIS);
                    customView.findViewById(R.id.report_options_dialog_tv_report_user_warning).setVisibility(View.VISIBLE);
                    graphicOrVulgarRadioButton.setText(R.string.report_user_reason_graphic_or_vulgar);
                    spamRadioButton.setText(R.string.report_user_reason_spam);
                    uninterestedRadioButton.setText(R.string.report_user_reason_non_interesting);
                }

                // vulgar
                graphicOrVulgarRadioButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Dlog.d(CLASS_NAME + ".startReportOptionDialog()", "report Type set vulgar/inappropriate", DEBUG_THIS);
                        Utils.trackThisEventWithGA(mActivity.get(), mActivity.get().getClass().getName(),
                                mActivity.get().getString(R.string.ga_action_report_option_selected),
                                mActivity.get().getString(R.string.ga_label_report_type_vulgar_inappropriate));
                        // Each listener does the same three things for its own reason: track the
                        // selection, store its report type, and enable OK.
                        mCurrentReportType = CloudManager.REPORT_TYPE_VULGAR_INAPPROPRIATE;
                        positiveActionButton.setEnabled(true);
                    }
                });

                // spam
                spamRadioButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Dlog.d(CLASS_NAME + ".startReportOptionDialog()", "report Type set spam", DEBUG_THIS);
                        Utils.trackThisEventWithGA(mActivity.get(), mActivity.get().getClass().getName(),
                                mActivity.get().getString(R.string.ga_action_report_option_selected),
                                mActivity.get().getString(R.string.ga_label_report_type_spam));
                        mCurrentReportType = CloudManager.REPORT_TYPE_SPAM;
                        positiveActionButton.setEnabled(true);
                    }
                });

                // uninterested
                uninterestedRadioButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Dlog.d(CLASS_NAME + ".startReportOptionDialog()", "report Type set uninterested", DEBUG_THIS);
                        Utils.trackThisEventWithGA(mActivity.get(), mActivity.get().getClass().getName(),
                                mActivity.get().getString(R.string.ga_action_report_option_selected),
                                mActivity.get().getString(R.string.ga_label_report_type_uninterested));
                        mCurrentReportType = CloudManager.REPORT_TYPE_NOT_INTERESTED;
                        positiveActionButton.setEnabled(true);
                    }
                });
            }
        } else {
            Dlog.d(CLASS_NAME + " .startReportOptionDialog()", "Missing Activity", DEBUG_THIS);
        }
    }

    /**
     * Defers sending until the snackbar is dismissed, which gives the user a LENGTH_LONG window to
     * tap Undo. If the view has been collected, nothing is shown and no report is sent from this
     * path.
     */
    private void reportUndoSnackbar() {
        Dlog.d(CLASS_NAME + ".reportUndoSnackbar()", "reportUndoSnackbar", DEBUG_METHOD_CALLS);
        if (mView != null && mView.get() != null) {
            Snackbar
                    .make(mView.get(), R.string.report_confirmed_text, Snackbar.LENGTH_LONG)
                    .setCallback(new Snackbar.Callback() {
                        @Override
                        public void onDismissed(Snackbar snackbar, int event) {
                            super.onDismissed(snackbar, event);
                            // For example, if the user picks spam, presses OK and lets the
                            // snackbar time out, mUndoReport is still false and the type is set,
                            // so a spam report is tracked and sent. If Undo is tapped first, the
                            // flag is true and nothing is sent.
                            if (!mUndoReport && mCurrentReportType != NO_REPORT_TYPE) {
                                Dlog.d(CLASS_NAME + ".reportUndoSnackbar()", "ReportDialogBuilder sent", DEBUG_THIS);
                                // Tracks the confirmed reason. The vulgar case is last, so it
                                // leaves the switch without a break.
                                switch (mCurrentReportType) {
                                    // uninterested
                                    case CloudManager.REPORT_TYPE_NOT_INTERESTED:
                                        Utils.trackThisEventWithGA(mActivity.get(), mActivity.get().getClass().getName(),
                                                mActivity.get().getString(R.string.ga_action_report),
                                                mActivity.get().getString(R.string.ga_label_report_type_uninterested));
                                        break;
                                    // spam
                                    case CloudManager.REPORT_TYPE_SPAM:
                                        Utils.trackThisEventWithGA(mActivity.get(), mActivity.get().getClass().getName(),
                                                mActivity.get().getString(R.string.ga_action_report),
                                                mActivity.get().getString(R.string.ga_label_report_type_spam));
                                        break;
                                    // vulgar
                                    case CloudManager.REPORT_TYPE_VULGAR_INAPPROPRIATE:
                                        Utils.trackThisEventWithGA(mActivity.get(), mActivity.get().getClass().getName(),
                                                mActivity.get().getString(R.string.ga_action_report),
                                                mActivity.get().getString(R.string.ga_label_report_type_vulgar_inappropriate));
                                }

                                // Runs once per dismissal, with the type that was stored when the
                                // dialog was confirmed.
                                CloudManager.invokeReport(mReportObject, mCurrentReportType, mReportFinishedCallback);
                            }
                        }

                        @Override
                        public void onShown(Snackbar snackbar) {
                            super.onShown(snackbar);
                            // Resets the flag each time the snackbar appears, so an Undo tapped on
                            // an earlier snackbar cannot cancel this one.
                            mUndoReport = false;
                        }
                    })
                    .setAction(R.string.undo_action, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Dlog.d(CLASS_NAME + ".reportUndoSnackbar()", "ReportDialogBuilder undone", DEBUG_THIS);
                            // Only sets the flag; the send is skipped later in onDismissed.
                            mUndoReport = true;
                        }
                    })
                    .show();
        } else {
            Dlog.d(CLASS_NAME + ".reportUndoSnackbar()", "Missing View", DEBUG_THIS);
        }
    }
}
